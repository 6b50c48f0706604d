/*
 * Shows a centered dialog for naming a collection, in one of two modes picked by the constructor.
 * Create mode prefills a suggested name and opens the collection detail screen with a new, unsaved
 * collection. Edit mode fills the fields from a given collection and can save or delete it. Each
 * text change or switch toggle runs checkButtonStatus, which enables the create or update button
 * and refreshes the character counter. Saving and deleting run the remote call on a new thread,
 * then post an event-bus event one second later through a one-shot Timer.
 */
package com.nortazo.orange.ui.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.UserCollectionDetailActivity;
import com.nortazo.orange.model.CollectionStatistic;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.event.OnDeletedCollectionEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateCollectionEvent;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.Normalizer;
import com.google.gson.reflect.TypeToken;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CollectionNameDialog extends DialogFragment {

    private View root;

    private Activity activity;

    private TextView txtDialogTitle;
    private TextInputLayout editDetail;
    private Switch btnPublicMode;

    /**
     * Used only as the denominator of the character counter, e.g. a 12-character name shows
     * "12/30"; nothing in this class cuts the text to this length.
     */
    public static final int MAX_NAME_LENGTH = 30;

    private LinearLayout layoutClose;

    private LinearLayout layoutCreateParent;
    private LinearLayout layoutCreate;

    private LinearLayout layoutUpdateParent;
    private LinearLayout layoutUpdate;

    private LinearLayout layoutDelete;

    private TextView txtNameCount;

    /**
     * Null in create mode; in edit mode it is the caller's collection, which the update button
     * changes directly.
     */
    private UserCollection userCollection;

    /**
     * Decides which button row is visible and whether the "has changed" test is part of
     * validation.
     */
    private boolean editMode;
    /**
     * Message codes sent from the delete confirmation buttons to the ConfirmDeletedItem handler.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView, so the dialog
     * reopens in the same mode with the same collection.
     */
    private static final String KEY_COLLECTION = "collection";
    private static final String KEY_EDIT_MODE = "editMode";

    public CollectionNameDialog() {
    }

    public CollectionNameDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The collection must be non-null, since init reads its name and access in edit mode without a
     * null check.
     */
    public CollectionNameDialog(Activity activity, UserCollection userCollection) {
        this.activity = activity;
        this.userCollection = userCollection;
        this.editMode = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A dialog re-created by the framework comes through the no-argument constructor.
        if (activity == null) activity = getActivity();
        // Restores only when no collection came through a constructor, so a collection passed in
        // by the caller wins over the saved copy.
        if (userCollection == null && savedInstanceState != null) {
            userCollection = JsonUtils.jsonToObject(savedInstanceState.getString(KEY_COLLECTION), new TypeToken<UserCollection>() {});
            editMode = savedInstanceState.getBoolean(KEY_EDIT_MODE);
        }
        // init needs the inflated view to bind its widgets, so it must run after inflation and
        // before the view is returned.
        root = inflater.inflate(R.layout.dialog_add_collection, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle dialogInstance) {
        Dialog dialog = super.onCreateDialog(dialogInstance);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Full screen width, content height, centered; the transparent window background leaves
        // only the inflated layout's own drawing visible.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_COLLECTION, JsonUtils.objectToJson(userCollection));
        outState.putBoolean(KEY_EDIT_MODE, editMode);
    }

    private void init(View view) {
        //load dialog design variables
        this.txtDialogTitle = view.findViewById(R.id.txtDialogTitle);

        this.layoutClose = view.findViewById(R.id.layoutClose);
        this.editDetail = view.findViewById(R.id.editDetail);
        this.btnPublicMode = view.findViewById(R.id.btnPublicMode);
        this.layoutCreateParent = view.findViewById(R.id.layoutCreateParent);
        this.layoutCreate = view.findViewById(R.id.layoutCreate);

        this.layoutUpdateParent = view.findViewById(R.id.layoutUpdateParent);
        this.layoutUpdate = view.findViewById(R.id.layoutUpdate);
        this.layoutDelete = view.findViewById(R.id.layoutDelete);

        this.txtNameCount = view.findViewById(R.id.txtNameCount);

        // A null name becomes an empty field. The switch is set only when the access value is
        // known; with a null access it keeps its inflated state.
        if (editMode) {
            this.txtDialogTitle.setText(R.string.title_update_collection);
            if (this.userCollection.getName() != null) {
                this.editDetail.getEditText().setText(this.userCollection.getName());
            } else {
                this.editDetail.getEditText().setText("");
            }

            if (this.userCollection.getPublicAccess() != null) {
                if (PublicAccessEnum.public_mode == this.userCollection.getPublicAccess()) {
                    this.btnPublicMode.setChecked(true);
                } else {
                    this.btnPublicMode.setChecked(false);
                }
            }
        } else {
            this.txtDialogTitle.setText(R.string.title_add_collection);

            // Any failure here, such as a null current user, is logged and leaves the name field
            // without a suggestion; the dialog still opens.
            try {
                //customized user collection with a default name
                String userName = UserService.getInstance().getCurrentUser().getName();

                String defaultName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_add_collection_name_suggestion");
                // The suggestion resource is a format string that receives the user's name as its
                // single argument.
                String newName = String.format(defaultName, userName);

                this.editDetail.getEditText().setText(newName);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }

        }

        // Runs once before any listener exists, so the initial button state, counter and row
        // visibility already match the prefilled values.
        this.checkButtonStatus();

        /**
         * always set listener after all initial value is set
         * to prevent unwanted trigger on start
         */
        this.editDetail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkButtonStatus();
            }
        });

        // A switch toggle alone can turn an edit into a change, so it re-runs the same check as a
        // text edit.
        this.btnPublicMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkButtonStatus();
            }
        });

        this.layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                dismiss();
            }
        });

        // The new collection gets a random UUID, keywords built from the name, the current time
        // and user, and a fresh statistic carrying the same id. It is not saved here; it is passed
        // as JSON under the "collection" extra to the detail screen.
        this.layoutCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    UserCollection userCollection = new UserCollection();
                    userCollection.setId(UUID.randomUUID().toString());
                    userCollection.setName(editDetail.getEditText().getText().toString());
                    userCollection.setPublicAccess(btnPublicMode.isChecked() ? PublicAccessEnum.public_mode : PublicAccessEnum.private_mode);
                    // Both keyword lists are rebuilt from the name just set, so they match it.
                    userCollection.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(userCollection.getName())));
                    userCollection.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(userCollection.getName())));
                    userCollection.setTime(System.currentTimeMillis());
                    userCollection.setUser(UserService.getInstance().getCurrentUser());
                    CollectionStatistic statistic = new CollectionStatistic();
                    statistic.setId(userCollection.getId());
                    userCollection.setStatistic(statistic);

                    Bundle bn = new Bundle();
                    bn.putString("collection", JsonUtils.objectToJson(userCollection));
                    Intent intent = new Intent(activity, UserCollectionDetailActivity.class);
                    intent.putExtras(bn);

                    activity.startActivity(intent);
                    // Dismisses only after the activity starts; if anything above throws, the
                    // error is logged and the dialog stays open.
                    dismiss();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        this.layoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                try {
                    // This edits the collection object in place (the caller's, or the copy from the
                    // saved state after a re-creation), so the new values remain on it even if the
                    // save below fails.
                    userCollection.setName(editDetail.getEditText().getText().toString());
                    userCollection.setPublicAccess(btnPublicMode.isChecked() ? PublicAccessEnum.public_mode : PublicAccessEnum.private_mode);
                    userCollection.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(userCollection.getName())));
                    userCollection.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(userCollection.getName())));
                    userCollection.setTime(System.currentTimeMillis());

                    // The outer try covers only the field updates and the thread start; the save
                    // runs on a new thread, so the click returns at once.
                    final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                searchService.addUserCollection(userCollection);

                                // After a successful save, the update event is posted one second
                                // later from the timer's own thread, and the timer cancels itself
                                // after that single run. If the save fails, an error toast event
                                // is posted instead of the update event. The dialog is dismissed
                                // in both cases.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        EventBusUtils.post(new OnUpdateCollectionEvent(userCollection));
                                        timer.cancel();
                                    }
                                }, 1000);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            } finally {
                                dismiss();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        this.layoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                // Deletion goes through a confirmation dialog first; only its positive button
                // leads to a delete.
                newAskOption(new ConfirmDeletedItem()).show();
            }
        });
    }

    /**
     * Builds a yes/no dialog but does not show it. Its buttons send CONFIRM or CANCEL to the given
     * handler and then close the dialog. The texts are looked up by resource name through the main
     * activity instance.
     */
    private AlertDialog newAskOption(Handler handler) {
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String btnYes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String btnNo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        return new AlertDialog.Builder(this.activity)
                .setMessage(title)
                .setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(btnNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Created in the delete click handler with no looper argument, so its messages are handled on
     * the thread that created it. CONFIRM starts the delete on a new thread; CANCEL does nothing.
     */
    private class ConfirmDeletedItem extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case CollectionNameDialog.CONFIRM:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // After a successful delete, this dialog closes and the host
                                // activity finishes. The deleted event follows 1000 ms later. If
                                // the delete throws, the error is logged, an error toast is
                                // posted and nothing closes.
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deleteUserCollection(userCollection.getId());
                                /**
                                 * destroy current activity and reset ui
                                 */
                                dismiss();
                                activity.finish();

                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        EventBusUtils.post(new OnDeletedCollectionEvent(userCollection));
                                        timer.cancel();
                                    }
                                }, 1000);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            }
                        }
                    }).start();
                    break;
                case CollectionNameDialog.CANCEL:
                    break;
            }
        }
    }

    /**
     * The name comparison is case-sensitive, e.g. stored "Trips" with the field "trips" counts as
     * changed. A null stored access counts as not public, so it differs only when the switch is
     * checked. If the stored name is null, compareTo throws, the error is logged and the method
     * returns true, so the form counts as changed.
     */
    private boolean isChange() {
        try {
            boolean isChangeName = userCollection.getName().compareTo(editDetail.getEditText().getText().toString()) != 0;
            boolean isChangePublic = PublicAccessEnum.public_mode.equals(userCollection.getPublicAccess()) != btnPublicMode.isChecked();
            return isChangeName || isChangePublic;
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return true;
    }

    /**
     * Enables the button only for a non-blank name of at least 3 characters, plus a real change in
     * edit mode. For example, "ab" stays gray, three spaces are blank and stay gray, and "a b" is
     * enabled. A gray button is also made non-clickable, so it ignores taps. The counter is
     * refreshed, and only the row for the current mode is shown.
     */
    private void checkButtonStatus() {
        if (editMode) {
            if (StringUtils.isNotBlank(this.editDetail.getEditText().getText().toString()) && this.editDetail.getEditText().getText().toString().length() >= 3 && this.isChange()) {
                layoutUpdate.setEnabled(true);
                layoutUpdate.setClickable(true);
                layoutUpdate.setBackgroundResource(R.drawable.background_button_organe);
            } else {
                layoutUpdate.setEnabled(false);
                layoutUpdate.setClickable(false);
                layoutUpdate.setBackgroundResource(R.drawable.background_button_gray);
            }

            txtNameCount.setText(this.editDetail.getEditText().getText().toString().length() + "/" + MAX_NAME_LENGTH);

            this.layoutUpdateParent.setVisibility(View.VISIBLE);
            this.layoutCreateParent.setVisibility(View.GONE);
        } else {
            if (StringUtils.isNotBlank(this.editDetail.getEditText().getText().toString()) && this.editDetail.getEditText().getText().toString().length() >= 3) {
                layoutCreate.setEnabled(true);
                layoutCreate.setClickable(true);
                layoutCreate.setBackgroundResource(R.drawable.background_button_organe);
            } else {
                layoutCreate.setEnabled(false);
                layoutCreate.setClickable(false);
                layoutCreate.setBackgroundResource(R.drawable.background_button_gray);
            }

            txtNameCount.setText(this.editDetail.getEditText().getText().toString().length() + "/" + MAX_NAME_LENGTH);

            this.layoutUpdateParent.setVisibility(View.GONE);
            this.layoutCreateParent.setVisibility(View.VISIBLE);
        }
    }

}
