/*
 * Lets the user choose the app background: the book cover or a picked image, with an image alpha
 * slider and blur toggle; or a solid or four-color gradient taken from a grid of random colors,
 * with its own alpha slider, or added from pasted text. onCreate starts loadSetting on a
 * background thread, which posts init to the main thread. init binds the widgets, and initView
 * wires every control to the shared BackgroundSetting field. Each change edits that field, queues
 * a save through saveSetting, and calls doOnChangeHomeCover 200 ms later. The color grid lives in
 * the static colorList and lastSelectColorIdx, which savePrevColor writes out when the screen is
 * closed or backed out of.
 */
package com.nortazo.orange.ui.activity.backgroundsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.BackgroundImageType;
import com.nortazo.orange.model.BackgroundSetting;
import com.nortazo.orange.model.BackgroundSettingDefaultHolder;
import com.nortazo.orange.model.BackgroundSettingToExport;
import com.nortazo.orange.model.BackgroundType;
import com.nortazo.orange.model.ColorSetting;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnColorSettingSelectEvent;
import com.nortazo.orange.model.event.OnMainActivityResultEvent;
import com.nortazo.orange.model.event.OnNewInputColorHexEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.backgroundsetting.listview.ColorSettingAdapter;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppToast;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.slider.Slider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends NoInternetBarActivity, which supplies setAdjustMarginBottom and doOnChangeHomeCover
 * because neither is declared in this class. Color selection, picker results and color imports
 * reach this class as EventBus events, which are handled on the main thread.
 */
public class BackgroundSettingActivity  extends NoInternetBarActivity {

    /**
     * Set to this in onCreate and then used for view lookups, the picker, the adapter and dialogs.
     * It is null until onCreate has run.
     */
    private Activity activity = null;
    private View root = null;
    private FloatingActionButton btnClose;
    public RadioButton btnWallpaperBookCover, btnWallpaperCustomImage;
    public LinearLayout  layoutSelectImage;
    public Slider customImageAlphaSlider, colorAlphaSlider;
    public RadioButton btnColorAutoMode, btnColorCustom;
    public LinearLayout currentRandomCardViewColor;
    public RecyclerView recyclerViewColor;
    public LinearLayout layoutWallpaperColorRandom, layoutWallpaperColorAdd;
    public Switch btnColorGradient, btnColorBlur;

    private BookRelatedViewModel viewModel;
    private AlertDialog progressDialog;

    /**
     * Request code passed to the image picker. The OnMainActivityResultEvent handler compares
     * against it and ignores results that carry any other code.
     */
    public final static int REQUEST_CODE_IMAGE_PICKER = 103;

    /**
     * Static, so every instance of this activity shares one worker thread and one queue of setting
     * writes for the life of the process.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Bounds shared by both slider change listeners. A value outside 0..100 leaves the stored
     * alpha unchanged.
     */
    private static final int MIN_SLIDER_VALUE = 0, MAX_SLIDER_VALUE = 100;
    /**
     * Grid sizes are 40 on a phone in portrait and 80 on a tablet. The third size, (80/5)*3 = 48,
     * is used by prepareColorList only when the device is not a tablet and is in landscape.
     */
    private static final int MAX_COLOR_SIZE = 40, MAX_COLOR_SIZE_TABLET = 80, MAX_COLOR_SIZE_TABLET_LANDSCAPE = (MAX_COLOR_SIZE_TABLET/5)*3;
    /**
     * Row counts for the horizontal grid, picked with the same tablet-then-landscape test as the
     * sizes. A full grid therefore has 40/4 = 10 columns on a portrait phone, 48/3 = 16 on a
     * landscape phone and 80/5 = 16 on a tablet.
     */
    private static final int NUMBER_COLOR_ROWS = 4, NUMBER_COLOR_ROWS_TABLET = 5, NUMBER_COLOR_ROWS_LANDSCAPE = 3;
    /**
     * Working copy of the background setting. loadSetting assigns it on the loader thread; after
     * that, only main-thread listeners and event handlers read or change it.
     */
    public BackgroundSetting setting = null;
    /**
     * Static, so the grid survives when this activity closes and reopens in the same process.
     * prepareColorList keeps a non-empty list unless forced, and other methods reorder the list or
     * toggle flags on its entries.
     */
    public static List<ColorSetting> colorList = new ArrayList<>();
    /**
     * Index in colorList of the selected entry, or -1 for none. It is stored under
     * LAST_COLOR_SETTING_SELECTED_IDX and, being static, is shared by every instance.
     */
    public static int lastSelectColorIdx = -1;
    /**
     * Recreated by every initColor call. resetSelectColor and setGradientColorList dereference it,
     * so they may run only after initColor has run at least once.
     */
    public ColorSettingAdapter colorSettingAdapter;
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();
    /**
     * Sets up the layout and then starts the asynchronous load. Widget fields are assigned only
     * later in init, so nothing may touch them until that posted call has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_background_setting);
        activity = this;
        setAdjustMarginBottom(false);
        this.loadSetting();
    }

    /**
     * Reads the stored setting, or creates it, on a new thread so storage work stays off the main
     * thread. It then posts init to the main looper, since widgets may only be touched there.
     */
    private void loadSetting() {
        Thread backgroundThread = new Thread(new Runnable() {
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    // On first run the default setting is written along with a selected index of
                    // -1, so the grid starts with nothing selected.
                    if(!stateRepository.isExists("SETTING_BACKGROUND")) {
                        setting = BackgroundSettingDefaultHolder.getDefault();
                        stateRepository.save(new RealmState("SETTING_BACKGROUND", JsonUtils.objectToJson(setting)));
                        lastSelectColorIdx = -1;
                        stateRepository.save(new RealmState("LAST_COLOR_SETTING_SELECTED_IDX", String.valueOf(lastSelectColorIdx)));
                    }else {
                        // Otherwise the stored JSON is parsed back into a BackgroundSetting; a
                        // parse failure lands in the catch below.
                        setting = JsonUtils.jsonToObject(stateRepository.getValueById("SETTING_BACKGROUND"), new TypeToken<BackgroundSetting>() {});
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // This return does not skip the finally block, so init is posted whether the
                    // load succeeded or not.
                    return;
                }
                finally {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        init(activity);
                    });
                }
            }
        });
        backgroundThread.start();
    }

    /**
     * Binds every widget field, then runs initView and doOnChangeHomeCover. Any exception during
     * setup is logged, and the remaining setup steps are skipped.
     */
    private void init(Activity activity) {
        try {
            //init UI event
            btnClose = activity.findViewById(R.id.btnClose);
            btnWallpaperBookCover = activity.findViewById(R.id.btnWallpaperBookCover);
            btnWallpaperCustomImage = activity.findViewById(R.id.btnWallpaperCustomImage);
            layoutSelectImage = activity.findViewById(R.id.layoutSelectImage);
            customImageAlphaSlider = activity.findViewById(R.id.customImageAlphaSlider);
            btnColorBlur = activity.findViewById(R.id.btnColorBlur);

            btnColorAutoMode = activity.findViewById(R.id.btnColorAutoMode);
            btnColorCustom = activity.findViewById(R.id.btnColorCustom);

            currentRandomCardViewColor = activity.findViewById(R.id.currentRandomCardViewColor);

            recyclerViewColor = activity.findViewById(R.id.recyclerViewColor);
            layoutWallpaperColorRandom = activity.findViewById(R.id.layoutWallpaperColorRandom);
            layoutWallpaperColorAdd = activity.findViewById(R.id.layoutWallpaperColorAdd);
            colorAlphaSlider = activity.findViewById(R.id.colorAlphaSlider);
            btnColorGradient = activity.findViewById(R.id.btnColorGradient);
            // Closing persists both the setting and the color grid before finishing. Both writes
            // run off the main thread and can complete after the activity is gone.
            btnClose.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    AlphaAnimationUtils.start(v);
                    saveSetting();
                    savePrevColor();
                    finish();
                }
            });

            this.initView();
            this.doOnChangeHomeCover();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            return;
        }
    }
    /**
     * Shows the stored type in four radio buttons that behave as one group across two sections. An
     * image type unchecks both color buttons, and a color type unchecks both image buttons.
     * random_color means auto mode, and any other color subtype means custom.
     */
    private void initView() {
        if(BackgroundType.image == this.setting.getBackgroundType() ){
            if(BackgroundImageType.book_cover == this.setting.getBackgroundImageType()){
                btnWallpaperBookCover.setChecked(true);
                btnWallpaperCustomImage.setChecked(false);
            }else{
                btnWallpaperBookCover.setChecked(false);
                btnWallpaperCustomImage.setChecked(true);
            }
            btnColorAutoMode.setChecked(false);
            btnColorCustom.setChecked(false);
        }else{
            if(BackgroundImageType.random_color == this.setting.getBackgroundImageType() ){
                btnColorAutoMode.setChecked(true);
                btnColorCustom.setChecked(false);
            }else {
                btnColorAutoMode.setChecked(false);
                btnColorCustom.setChecked(true);
            }
            btnWallpaperBookCover.setChecked(false);
            btnWallpaperCustomImage.setChecked(false);
        }

        // loadPrevColor must run before initColor(false). It fills the static colorList from
        // storage, and prepareColorList then keeps that list rather than generating a new one,
        // because it is not empty.
        this.initCustomImageAlphaSlider();
        this.initCustomImageBlur();
        this.loadPrevColor();
        this.initColor(false);
        this.initColorGradient();

        // The preview and its long-press menu are set up only after setting is known, since the
        // gradient choice comes from it.
        this.checkCurrentRandomCardViewColor();

        // All four mode handlers follow the same order: update the setting, set the four checks by
        // hand, rebuild the grid, fix the selection, refresh the preview, save, and finally
        // schedule doOnChangeHomeCover 200 ms later on the main thread.
        this.btnWallpaperBookCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.image);
                    setting.setBackgroundImageType(BackgroundImageType.book_cover);
                    btnWallpaperBookCover.setChecked(true);
                    btnWallpaperCustomImage.setChecked(false);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(false);
                    initColor(false);
                    // Image modes clear the color selection with -1, which leaves the setting's
                    // stored colors untouched.
                    resetSelectColor(-1);
                    checkCurrentRandomCardViewColor();
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }
        });

        this.btnWallpaperCustomImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.image);
                    setting.setBackgroundImageType(BackgroundImageType.custom_image);
                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(true);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(false);
                    initColor(false);
                    resetSelectColor(-1);
                    checkCurrentRandomCardViewColor();
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }
        });

        this.btnColorAutoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.color);
                    setting.setBackgroundImageType(BackgroundImageType.random_color);
                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(false);
                    btnColorAutoMode.setChecked(true);
                    btnColorCustom.setChecked(false);
                    initColor(false);
                    // Auto mode also clears the selection with -1 and keeps the stored colors, so
                    // switching back to custom mode can reuse them in prepareColorList.
                    resetSelectColor(-1);
                    checkCurrentRandomCardViewColor();
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }
        });

        this.btnColorCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.color);
                    setting.setBackgroundImageType(BackgroundImageType.custom_color);
                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(false);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(true);
                    initColor(false);
                    // Custom color mode selects entry 0, which copies its four colors into the
                    // setting. With an empty list, get(0) throws, and the catch logs it.
                    resetSelectColor(0);
                    checkCurrentRandomCardViewColor();
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }
        });

        // Opens the image picker, cropped to the screen size and limited to PNG and JPEG files.
        // The result comes back through onActivityResult as an OnMainActivityResultEvent carrying
        // REQUEST_CODE_IMAGE_PICKER.
        android.view.View.OnClickListener selectImage = new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                try {
                    AlphaAnimationUtils.start(v);
                    List<String> types = Arrays.asList("image/png", "image/jpg", "image/jpeg");
                    String[] mimeTypes = types.toArray(new String[types.size()]);

                    int width = UIUtils.getScreenWidth(activity);
                    int height = UIUtils.getScreenHeight(activity);

                    ImagePicker.with(activity)
                        .crop(width, height)
                        .compress(5000)
                        .galleryMimeTypes(mimeTypes)
                        .start(REQUEST_CODE_IMAGE_PICKER);
                } catch (Exception ex) {
                    AppToast.showDialog(activity, "title_error" , CuteToast.ERROR);
                    return;
                }
            }
        };
        this.layoutSelectImage.setOnClickListener(selectImage);
    }

    /**
     * The value is set before the listener is added, so restoring it does not count as a change.
     * While the user drags, only the in-memory alpha changes; the save and home refresh happen
     * once, when the finger lifts.
     */
    private void initCustomImageAlphaSlider() {
        this.customImageAlphaSlider.setValue(this.setting.getCustomImageAlpha());
        this.customImageAlphaSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                if(value < MIN_SLIDER_VALUE || value > MAX_SLIDER_VALUE) return;
                setting.setCustomImageAlpha(value);
            }
        });

        this.customImageAlphaSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull final Slider slider) {
                // Responds to when slider's touch event is being started
            }

            @Override
            public void onStopTrackingTouch(@NonNull final Slider slider) {
                // Responds to when slider's touch event is being stopped
                try {
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }
        });
    }

    /**
     * The checked state is applied before the listener is attached, so restoring it does not
     * trigger a save.
     */
    private void initCustomImageBlur() {
        this.btnColorBlur.setChecked(this.setting.isCustomImageBlur());
        this.btnColorBlur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    setting.setCustomImageBlur(isChecked);
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }
        });
    }

    /**
     * Builds the horizontal color grid with 5 rows on a tablet, 3 on a landscape phone and 4
     * otherwise. When forceRefresh is false, an existing list is kept. Every mode change calls
     * this again, so a fresh layout manager and adapter are created each time.
     */
    private void initColor(boolean forceRefresh) {
        int numberRows = NUMBER_COLOR_ROWS;
        if(UIUtils.isTablet(activity)){
            numberRows = NUMBER_COLOR_ROWS_TABLET;
        }else if (UIUtils.isLandscape(activity)){
            numberRows = NUMBER_COLOR_ROWS_LANDSCAPE;
        }
        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, numberRows, GridLayoutManager.HORIZONTAL, false);

        recyclerViewColor.setLayoutManager(gridLayoutManager);

        prepareColorList(forceRefresh);
        colorSettingAdapter = new ColorSettingAdapter(activity, colorList);
        recyclerViewColor.setAdapter(colorSettingAdapter);

        // Regenerates the whole list. prepareColorList assigns a new list object to colorList
        // rather than refilling the old one, so the new list must be handed to the adapter.
        layoutWallpaperColorRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);
                    prepareColorList(true);
                    colorSettingAdapter.setDataList(colorList);
                    colorSettingAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }
        });

        // Because initColor runs repeatedly, old slider listeners are cleared first; otherwise
        // each call would add another pair, and one release would save several times. The click
        // listeners need no clearing, since setOnClickListener replaces the previous one.
        this.colorAlphaSlider.clearOnChangeListeners();
        this.colorAlphaSlider.clearOnSliderTouchListeners();
        this.colorAlphaSlider.setValue(this.setting.getColorAlpha());
        this.colorAlphaSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                if(value < MIN_SLIDER_VALUE || value > MAX_SLIDER_VALUE) return;
                setting.setColorAlpha(value);
            }
        });

        this.colorAlphaSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull final Slider slider) {
                // Responds to when slider's touch event is being started
            }

            @Override
            public void onStopTrackingTouch(@NonNull final Slider slider) {
                // Responds to when slider's touch event is being stopped
                try {
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }
        });

        // Shows the hex input dialog. setCancelable(false) keeps back presses and outside taps
        // from dismissing it, and showing it needs a FragmentActivity, hence the cast.
        layoutWallpaperColorAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputColorHexDialog inputColorHexDialog = new InputColorHexDialog(activity);
                    inputColorHexDialog.setCancelable(false);
                    inputColorHexDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "inputColorHexDialog");
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }
        });
    }

    /**
     * Toggling pushes the flag to every list entry as well as to the setting, so the grid and the
     * preview redraw in the new style before the save.
     */
    private void initColorGradient() {
        this.btnColorGradient.setChecked(this.setting.isColorGradient());
        this.btnColorGradient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    setting.setColorGradient(isChecked);
                    setGradientColorList(isChecked);
                    checkCurrentRandomCardViewColor();
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    return;
                }
            }
        });
    }

    /**
     * Restores the stored grid only if it was saved within the Const.ONE_MONTH window; otherwise
     * the static colorList keeps whatever it already holds, possibly nothing. The stored index
     * then marks exactly one entry selected, or none when it is -1 or past the end.
     */
    private void loadPrevColor() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if(stateRepository.isExistsWithExpiration("LAST_COLOR_SETTING", Const.ONE_MONTH)) {
                colorList = JsonUtils.jsonToObject(stateRepository.getValueById("LAST_COLOR_SETTING"), new TypeToken<List<ColorSetting>>() {});
            }
            if(stateRepository.isExists("LAST_COLOR_SETTING_SELECTED_IDX")) {
                // A stored value that is not an integer makes Integer.valueOf throw. The catch
                // then also skips the gradient loop below.
                lastSelectColorIdx = Integer.valueOf(stateRepository.getValueById("LAST_COLOR_SETTING_SELECTED_IDX"));
                for(int i=0;i<colorList.size();i++){
                    ColorSetting colorSetting = colorList.get(i);
                    if(i == lastSelectColorIdx){
                        colorSetting.setSelected(true);
                    }else{
                        colorSetting.setSelected(false);
                    }
                }
            }
            // Every entry takes the current gradient flag, so the grid matches the toggle even if
            // the list was stored under the other flag.
            for(ColorSetting colorSetting : colorList){
                colorSetting.setColorGradient(setting.isColorGradient());
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            return;
        }
    }

    /**
     * Unlike saveSetting, this starts a new thread on each call and serializes colorList when that
     * thread runs, so it writes whatever the static list holds at that moment.
     */
    private void savePrevColor() {
        try {
            Thread backgroundThread = new Thread(new Runnable() {

                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                        stateRepository.save(new RealmState("LAST_COLOR_SETTING", JsonUtils.objectToJson(colorList)));
                        stateRepository.save(new RealmState("LAST_COLOR_SETTING_SELECTED_IDX", String.valueOf(lastSelectColorIdx)));
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                        return;
                    }
                }
            });
            backgroundThread.start();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            return;
        }
    }
    
    /**
     * Fills colorList with random entries. The work is skipped when a list already exists and a
     * refresh is not forced.
     */
    private void prepareColorList(boolean forceRefresh) {
        if(!forceRefresh && CollectionUtils.isEmpty(colorList) == false) {
            return;
        }
        // 16777215 is 0xFFFFFF. Math.random() is below 1, so each value lies in 0..16777214, and
        // OR with 0xff000000 makes it fully opaque. Example: 0.5 gives 8388607 = 0x7FFFFF, stored
        // as 0xFF7FFFFF.
        int numberColors  = MAX_COLOR_SIZE, maxColorValue = 16777215;
        if(UIUtils.isTablet(activity)){
            numberColors = MAX_COLOR_SIZE_TABLET;
        }else if (UIUtils.isLandscape(activity)){
            numberColors = MAX_COLOR_SIZE_TABLET_LANDSCAPE;
        }else {
            numberColors = MAX_COLOR_SIZE;
        }
        // In color mode with a stored color, one slot is held back for it. A portrait phone then
        // gets 39 random entries plus the stored one, 40 in all.
        if( BackgroundType.color == this.setting.getBackgroundType() && this.setting.getColor1() != null ){
            numberColors = numberColors - 1;
        }

        // A LinkedList is used, and the stored color and imports are later inserted at arbitrary
        // indexes or at the front.
        colorList = new LinkedList<>();

        double rand1, rand2, rand3, rand4;
        int color1, color2, color3, color4;
        Set<Integer> set = new HashSet<>();
        for(int i=0; i< numberColors; i++) {
            rand1 = Math.random();
            rand2 = Math.random();
            rand3 = Math.random();
            rand4 = Math.random();

            color1 = (int)(rand1 * maxColorValue);
            color1 = color1 | 0xff000000;

            color2 = (int)(rand2 * maxColorValue);
            color2 = color2 | 0xff000000;

            color3 = (int)(rand3 * maxColorValue);
            color3 = color3 | 0xff000000;

            color4 = (int)(rand4 * maxColorValue);
            color4 = color4 | 0xff000000;

            // Only color1 is kept unique through the set, redrawing until the value is new. color2
            // to color4 may repeat.
            if( set.contains(color1)){
                while(set.contains(color1)){
                    rand1 = Math.random();
                    color1 = (int)(rand1 * maxColorValue);
                    color1 = color1 | 0xff000000;
                }
            }
            set.add(color1);
            ColorSetting colorSetting = new ColorSetting(color1);
            colorSetting.setColor2(color2);
            colorSetting.setColor3(color3);
            colorSetting.setColor4(color4);
            colorSetting.setColorGradient(this.setting.isColorGradient());
            colorList.add(colorSetting);
        }

        // The stored color is inserted as the selected entry at lastSelectColorIdx. When that
        // index is -1, the color is left out and the list stays one short. The index must be at
        // most the list size, or add throws.
        if( BackgroundType.color == this.setting.getBackgroundType() && this.setting.getColor1() != null ){
            ColorSetting colorSetting = new ColorSetting(this.setting.getColor1());
            colorSetting.setColor2(this.setting.getColor2());
            colorSetting.setColor3(this.setting.getColor3());
            colorSetting.setColor4(this.setting.getColor4());
            colorSetting.setSelected(true);
            colorSetting.setColorGradient(this.setting.isColorGradient());
            if(lastSelectColorIdx != -1){
                colorList.add(lastSelectColorIdx, colorSetting);
            }
        }
    }

    /**
     * Records idx and marks the entry at idx as the only selected one; -1 clears every selection.
     * For any other idx, the entry's four colors become the setting's colors, and get throws if
     * idx is past the end.
     */
    private void resetSelectColor(int idx){
        if(colorList == null){
            return;
        }
        lastSelectColorIdx = idx;
        for(ColorSetting colorSetting : colorList){
            colorSetting.setSelected(false);
        }

        for(int i=0;i<colorList.size();i++){
            if(idx == i){
                ColorSetting colorSetting = colorList.get(i);
                colorSetting.setSelected(true);
            }
        }
        if(idx != -1){
            ColorSetting colorSetting = colorList.get(idx);
            this.setting.setColor1(colorSetting.getColor1());
            this.setting.setColor2(colorSetting.getColor2());
            this.setting.setColor3(colorSetting.getColor3());
            this.setting.setColor4(colorSetting.getColor4());
        }
        colorSettingAdapter.setDataList(colorList);
        colorSettingAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the gradient flag to every entry and redraws. A null list is skipped, and an empty
     * list just triggers a redraw.
     */
    private void setGradientColorList(boolean isColorGradient){
        if(colorList == null){
            return;
        }
        for(ColorSetting colorSetting : colorList){
            colorSetting.setColorGradient(isColorGradient);
        }
        colorSettingAdapter.setDataList(colorList);
        colorSettingAdapter.notifyDataSetChanged();
    }

    /**
     * Paints the preview card from the default setting's colors, not from the working setting. The
     * local variable named setting shadows the field, which is why the gradient flag is read
     * through this.setting.
     */
    private void checkCurrentRandomCardViewColor() {
        try {
            BackgroundSetting setting = BackgroundSettingDefaultHolder.getDefault();
            if(this.setting.isColorGradient()){
                int [] colors = new int[] {
                    setting.getColor1(),
                    setting.getColor2(),
                    setting.getColor3(),
                    setting.getColor4(),
                };
                // The four colors run from top-left to bottom-right. Eight radii of 30 give every
                // corner equal x and y radii of 30 px, and a stroke width of 0 draws no border.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                final float[] radii = new float[8];
                Arrays.fill(radii, 30);
                gradientDrawable.setCornerRadii(radii);
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setStroke(0, activity.getColor(R.color.colorBackgroundSettingSelectedItemBorder));

                currentRandomCardViewColor.setBackground(gradientDrawable);
            }else{
                // Two copies of the same color produce a gradient with no visible change, which
                // draws as a flat fill.
                int [] colors = new int[] {
                    setting.getColor1(),
                    setting.getColor1(),
                };
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                final float[] radii = new float[8];
                Arrays.fill(radii, 30);
                gradientDrawable.setCornerRadii(radii);
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setStroke(0, activity.getColor(R.color.colorBackgroundSettingSelectedItemBorder));

                currentRandomCardViewColor.setBackground(gradientDrawable);
            }

            // Replaced on every call, so only one long-press menu is attached at a time. Returning
            // false reports the long press as not consumed.
            currentRandomCardViewColor.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        PopupMenu popupMenu = new PopupMenu(activity, currentRandomCardViewColor);
                        popupMenu.getMenuInflater().inflate(R.menu.color_setting_options_menu_for_random, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.btnApply:
                                        try {
                                            // Turns the default colors into a selected
                                            // ColorSetting and sends its JSON through the same
                                            // OnNewInputColorHexEvent handler used for entered
                                            // colors, which puts it at the top of the grid.
                                            BackgroundSetting setting = BackgroundSettingDefaultHolder.getDefault();
                                            ColorSetting colorSetting = new ColorSetting(setting.getColor1());
                                            colorSetting.setColor2(setting.getColor2());
                                            colorSetting.setColor3(setting.getColor3());
                                            colorSetting.setColor4(setting.getColor4());
                                            colorSetting.setColorGradient(BackgroundSettingActivity.this.setting.isColorGradient());
                                            colorSetting.setSelected(true);
                                            OnNewInputColorHexEvent onNewInputColorHexEvent = new OnNewInputColorHexEvent(JsonUtils.objectToJson(colorSetting));
                                            EventBusUtils.post(onNewInputColorHexEvent);
                                        } catch (Exception ex) {
                                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                            return true;
                                        }
                                        break;
                                    case R.id.btnCopy:
                                        try {
                                            // Copies the default setting, in export form, as plain
                                            // text. JSON of this form is what the
                                            // BackgroundSettingToExport branch of the
                                            // OnNewInputColorHexEvent handler parses.
                                            String textToCopy = JsonUtils.objectToJson(BackgroundSettingToExport.toExport(BackgroundSettingDefaultHolder.getDefault()));
                                            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clipData = ClipData.newPlainText("colorHex", textToCopy);
                                            clipboardManager.setPrimaryClip(clipData);
                                            String msg = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_background_setting_color_hex") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied");
                                            OnShowToastEvent onShowToastEvent = OnShowToastEvent.fromMsg(msg, CuteToast.INFO);
                                            EventBusUtils.post(onShowToastEvent);
                                        } catch (Exception ex) {
                                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                            return true;
                                        }
                                        break;
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    } catch (Exception e) {
                        Log.e("ORANGE", e.getLocalizedMessage(), e);
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            return;
        }
    }

    /**
     * Returns the active network info, which ConnectivityManager gives as null when no network is
     * active.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves after the default back handling has started finishing the activity. Both writes run on
     * background threads, so they go ahead as the activity finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveSetting();
        savePrevColor();
    }

    /**
     * Each call queues a write on a single background thread, so saves complete in call order. The
     * setting is serialized when this method is called.
     */
    private void saveSetting(){
        try {
            // Because serialization happens here on the calling thread, later edits to setting
            // cannot change what this queued write stores.
            final String settingJson = JsonUtils.objectToJson(setting);
            SAVE_EXECUTOR.execute(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("SETTING_BACKGROUND", settingJson));
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                        return;
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Forwards every activity result as an event instead of handling it here. The
     * OnMainActivityResultEvent handler then filters for the picker's request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnMainActivityResultEvent onActivityResultEvent = new OnMainActivityResultEvent(requestCode, resultCode, data);
        EventBusUtils.post(onActivityResultEvent);
    }

    // Called on the UI thread when a color is selected in the list
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnColorSettingSelectEvent onColorSettingSelectEvent) {
        // Takes the index from the event instead of calling resetSelectColor, so the selection
        // flags in colorList stay as they are; only the setting, the radio checks and the preview
        // change here.
        try {
            lastSelectColorIdx = onColorSettingSelectEvent.getIdx();
            setting.setBackgroundType(BackgroundType.color);
            setting.setBackgroundImageType(BackgroundImageType.custom_color);
            setting.setColor1(onColorSettingSelectEvent.getColor1());
            setting.setColor2(onColorSettingSelectEvent.getColor2());
            setting.setColor3(onColorSettingSelectEvent.getColor3());
            setting.setColor4(onColorSettingSelectEvent.getColor4());
            btnWallpaperBookCover.setChecked(false);
            btnWallpaperCustomImage.setChecked(false);
            btnColorAutoMode.setChecked(false);
            btnColorCustom.setChecked(true);
            checkCurrentRandomCardViewColor();
            saveSetting();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                doOnChangeHomeCover();
            }, 200);
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            return;
        }
    }

    /**
     * RESULT_OK stores the picked URI as a string and switches to custom image mode, while
     * RESULT_ERROR shows an error dialog. Any other result, such as a cancel, changes nothing. A
     * missing data intent or URI throws and ends in the error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnMainActivityResultEvent onActivityResultEvent) {
        try {
            if (onActivityResultEvent.getRequestCode() == REQUEST_CODE_IMAGE_PICKER) {
                if (onActivityResultEvent.getResultCode() == Activity.RESULT_OK) {
                    Uri fileUri = onActivityResultEvent.getData().getData();
                    setting.setBackgroundType(BackgroundType.image);
                    setting.setBackgroundImageType(BackgroundImageType.custom_image);
                    setting.setImageUri(fileUri.toString());
                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(true);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(false);
                    initColor(false);
                    resetSelectColor(-1);
                    checkCurrentRandomCardViewColor();
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                }else if (onActivityResultEvent.getResultCode() == ImagePicker.RESULT_ERROR) {
                    AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
                }
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
        }
    }

    /**
     * Puts an imported or applied color at the top of the grid, selects it and makes it the
     * background.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewInputColorHexEvent onNewInputColorHexEvent) {
        // A value of -1 means nothing is removed. This happens when the list is empty or every
        // entry is selected, and the list then grows by one.
        int removeIdx = -1;
        try {
            // find the last unselected color to make room for the new one
            for(int i=0;i<colorList.size();i++){
                ColorSetting colorSetting = colorList.get(i);
                if(!colorSetting.isSelected()){
                    removeIdx = i;
                }
            }
            resetSelectColor(-1);
            ColorSetting colorSetting;
            // Text containing selected is read as a serialized ColorSetting; any other text is
            // read as a BackgroundSettingToExport with color strings.
            if(onNewInputColorHexEvent.getColorHex().contains("selected")) {
                colorSetting = JsonUtils.jsonToObject(onNewInputColorHexEvent.getColorHex(), new TypeToken<ColorSetting>() {});
            }else {
                BackgroundSettingToExport settingToExport = JsonUtils.jsonToObject(onNewInputColorHexEvent.getColorHex(), new TypeToken<BackgroundSettingToExport>() {});
                // Color.parseColor throws IllegalArgumentException on a malformed string. The
                // catch below then shows the error dialog, and this runs before any entry is removed.
                int color1 = android.graphics.Color.parseColor(settingToExport.getColor1());
                int color2 = android.graphics.Color.parseColor(settingToExport.getColor2());
                int color3 = android.graphics.Color.parseColor(settingToExport.getColor3());
                int color4 = android.graphics.Color.parseColor(settingToExport.getColor4());
                colorSetting = new ColorSetting(color1);
                colorSetting.setColor2(color2);
                colorSetting.setColor3(color3);
                colorSetting.setColor4(color4);
                colorSetting.setColorGradient(settingToExport.isColorGradient());
                colorSetting.setSelected(true);
            }
            colorSetting.setSelected(true);
            // Removing before inserting keeps the size. In a 40-entry list with entry 5 selected,
            // removeIdx is 39: removal leaves 39 entries, and the insert at 0 makes 40 again,
            // shifting the others one place down.
            if(removeIdx != -1){
                colorList.remove(removeIdx);
            }
            colorList.add(0, colorSetting);
            colorSettingAdapter.setDataList(colorList);
            colorSettingAdapter.notifyDataSetChanged();

            // Posting the select event with index 0 reuses its handler to record the index, switch
            // to custom color mode, refresh the preview and save.
            OnColorSettingSelectEvent onColorSettingSelectEvent = new OnColorSettingSelectEvent(colorSetting.getColor1(), colorSetting.getColor2(), colorSetting.getColor3(), colorSetting.getColor4());
            onColorSettingSelectEvent.setIdx(0);
            EventBusUtils.post(onColorSettingSelectEvent);
            // setChecked fires the gradient listener only when the state actually changes. That
            // listener pushes the flag to every entry and saves again; if the toggle already
            // matches, no listener runs.
            setting.setColorGradient(colorSetting.isColorGradient());
            btnColorGradient.setChecked(setting.isColorGradient());
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
            return;
        }
    }
}
