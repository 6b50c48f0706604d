/*
 * Converts text typed into an input field into a normalized output through AccentUtils.normalize,
 * keeps the last input across visits, and shows a bottom banner ad. Every edit of the input reruns
 * the conversion, so the output always follows the input. On open, any saved input is restored. On
 * close or back, the input is saved again, or the saved entry is deleted when the input is blank.
 * Copy puts the output on the clipboard and posts a toast event.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AccentUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.StringUtils;

public class VietnameseRemoveAccentActivity extends NoInternetBarActivity {
    private BookRelatedViewModel viewModel;

    private Activity activity;

    private View root;

    private TextView txtTitle;

    private FloatingActionButton btnClose;

    private TextInputLayout textInputContent;

    private TextInputLayout textOutputContent;

    private LinearLayout layoutClear;
    private LinearLayout layoutCopy;

    private AlertDialog progressDialog;

    private ClipboardManager clipboard;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before init, because init looks up every view with
        // findViewById.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_remove_accent);

        activity = this;
        // Fetched before init so the copy listener always has a clipboard to write to.
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        init(activity, savedInstanceState);
    }

    /**
     * Wires every view in a fixed order: ads, view lookups, close button, restore of saved input,
     * then the input listeners.
     */
    private void init(final Activity activity, final Bundle savedInstanceState) {
        loadAds(activity);

        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        textInputContent = activity.findViewById(R.id.textInputContent);
        textOutputContent = activity.findViewById(R.id.textOutputContent);
        layoutClear = activity.findViewById(R.id.layoutClear);
        layoutCopy = activity.findViewById(R.id.layoutCopy);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                saveLastContent();

                finish();
            }
        });

        // Runs before the TextWatcher below is attached, so the restored setText does not fire
        // afterTextChanged; that is why getLastContent calls convert itself.
        getLastContent();

        // Stops the parent view from taking over the gesture while a finger is on the input field,
        // so the field can scroll its own text. Returning false still lets the field handle the
        // event normally.
        textInputContent.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (view.getId() == R.id.textInputEditTextContent) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // Masking drops the pointer-index bits, so ACTION_UP is matched for
                    // multi-touch events as well; lifting the finger hands interception back to
                    // the parent.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });

        textInputContent.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence,
                                          final int i,
                                          final int i1,
                                          final int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence,
                                      final int i,
                                      final int i1,
                                      final int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Rebuilds the whole output on every change, including deletions, so the output
                // never falls out of step with the input.
                convert();
            }
        });

        // Gives the output field the same gesture handling as the input field.
        textOutputContent.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (view.getId() == R.id.textOutputEditTextContent) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });

        layoutClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clearing the input fires the watcher, which runs convert again. The output
                    // is then cleared directly, so it ends up empty whatever normalize returns for
                    // empty text.
                    textInputContent.getEditText().getText().clear();
                    textOutputContent.getEditText().getText().clear();
                } catch(Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // isBlank treats empty and whitespace-only text as blank, so nothing is copied
                    // and no toast is shown in that case.
                    if(!StringUtils.isBlank(textOutputContent.getEditText().getText().toString())){
                        ClipData clip = ClipData.newPlainText("content", textOutputContent.getEditText().getText().toString());
                        clipboard.setPrimaryClip(clip);

                        // The toast text is two localized strings joined by a space, looked up
                        // through MainActivity.mainActivityInstance.
                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_remove_accent_result") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                    }
                } catch(Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        doOnChangeHomeCover();
    }

    /**
     * Loads the input saved under LAST_REMOVE_ACCENT_CONTENT, if present, into the input field and
     * converts it at once. Any failure is only logged, so the screen still opens empty.
     */
    private void getLastContent() {
        try {
            //get state
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            if(stateRepository.isExists("LAST_REMOVE_ACCENT_CONTENT")) {
                textInputContent.getEditText().setText(stateRepository.getValueById("LAST_REMOVE_ACCENT_CONTENT"));

                convert();
            }
        } catch(Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Called from both the close button and the back press, so either way out keeps the current
     * input for the next visit.
     */
    private void saveLastContent() {
        try {
            //get state
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            if(StringUtils.isNotBlank(textInputContent.getEditText().getText().toString())) {
                stateRepository.save(new RealmState("LAST_REMOVE_ACCENT_CONTENT", textInputContent.getEditText().getText().toString()));
            } else {
                // Deleting the entry on blank input means the next visit starts empty rather than
                // showing old text.
                stateRepository.delete("LAST_REMOVE_ACCENT_CONTENT");
            }
        } catch(Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the input as a string and replaces the output with AccentUtils.normalize of it. Errors
     * are logged and the output is left unchanged.
     */
    private void convert() {
        try {
            String textInput = textInputContent.getEditText().getText().toString();
            textOutputContent.getEditText().setText(AccentUtils.normalize(textInput));
        } catch(Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the superclass back handling, and reads the input field the same way the
        // close button does.
        saveLastContent();
    }

    /**
     * Chooses one of three ad states: skip setup entirely, show a banner, or hide the ad
     * container.
     */
    private void loadAds(final Activity localActivity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            // filter by copyright
            return;
        }

        if(!SubscriptionPlanService.hasRegistered()) {
            // check if enable or disable ADS
            FrameLayout adViewContainerBottom = localActivity.findViewById(R.id.adViewContainerBottom);
            // Collapsible banners default to true when the setting key is absent; otherwise the
            // stored value is cast to Boolean.
            boolean enableCollapsibleAdsOnBookRelatedScreen = ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_RELATED_SCREEN") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_RELATED_SCREEN") : true;
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adViewContainerBottom, R.string.orange_book_related_bottom, enableCollapsibleAdsOnBookRelatedScreen);
            bannerAdsInstance.setup();
        } else {
            // Registered users get the whole ad container removed from the layout with GONE, so it
            // takes no space.
            LinearLayout layoutAdViewContainerBottom = localActivity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
