/*
 * Builds a bottom-sheet menu from dialog_menu_showmore and gives each entry a click handler. Each
 * handler first plays an alpha animation on the tapped view. Most handlers then put extras in a
 * Bundle and start an activity with the activity field. The offline-book entry instead closes the
 * sheet and posts a navigation event, and the close entry only dismisses. Config settings decide
 * whether the book AI entry shows, and the dictionary entry is always hidden. Errors in a handler
 * are caught, and the book AI entry reports them through a toast event instead of a log line.
 */
package com.nortazo.orange.ui.home.all;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.CategoryGroupActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.VietnameseRemoveAccentActivity;
import com.nortazo.orange.WebViewActivity;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.TopTypeEnum;
import com.nortazo.orange.model.event.OnNavHomeTabEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.home.continuousreading.BookReadingHistoryActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Bottom sheet of shortcut entries. Most entries start an activity from the Activity passed to the
 * constructor, or from the host activity when the no-arg constructor was used.
 */
public class ShowMoreMenuBottomDialog extends BottomSheetDialogFragment {

    /**
     * Used both as the Intent context and to call startActivity in every launching handler; set
     * here by the constructor or later by onCreate.
     */
    private Activity activity;
    private View root;
    private TextView txtDialogTitle;
    private LinearLayout layoutClose;
    private LinearLayout layoutNavSgk;
    private LinearLayout layoutNavSachTomTat;
    private LinearLayout layoutNavBookAi;
    private LinearLayout layoutNavTruyenMa;
    private LinearLayout layoutNavVietnameseRemoveAccent;
    private LinearLayout layoutNavVietnameseDict;
    private LinearLayout layoutNavDownloadManager;
    private LinearLayout layoutNavOfflineBook;
    private LinearLayout layoutNavReadingHistory;

    /**
     * activity is left unset here and taken from the host activity in onCreate.
     */
    public ShowMoreMenuBottomDialog() {}

    /**
     * The framework recreates fragments with the no-arg constructor, so a recreated sheet gets its
     * activity from onCreate instead of from here.
     */
    public ShowMoreMenuBottomDialog(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fallback only when no activity was passed in, so an activity given to the constructor
        // takes precedence over the host.
        if (activity == null) {
            activity = getActivity();
        }
        // Set in onCreate, before the dialog is built, so the frameless style and custom
        // bottom-sheet theme apply to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_menu_showmore, container, false);
        init(root);
        return root;
    }

    private void init(View root) {
        txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        layoutClose = root.findViewById(R.id.layoutClose);
        layoutNavSgk = root.findViewById(R.id.layoutNavSgk);
        layoutNavSachTomTat = root.findViewById(R.id.layoutNavSachTomTat);
        layoutNavBookAi = root.findViewById(R.id.layoutNavBookAi);
        layoutNavTruyenMa = root.findViewById(R.id.layoutNavTruyenMa);
        layoutNavVietnameseRemoveAccent = root.findViewById(R.id.layoutNavVietnameseRemoveAccent);
        layoutNavVietnameseDict = root.findViewById(R.id.layoutNavVietnameseDict);
        layoutNavDownloadManager = root.findViewById(R.id.layoutNavDownloadManager);
        layoutNavOfflineBook = root.findViewById(R.id.layoutNavOfflineBook);
        layoutNavReadingHistory = root.findViewById(R.id.layoutNavReadingHistory);

        // Reads the root field rather than the parameter; onCreateView assigns root before calling
        // init, so both are the same view.
        checkShowBookAi();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });
        layoutNavSgk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    // The SGK category list goes in as JSON under relatedIds, with a localized
                    // title under relatedNote.
                    bundle.putString("relatedIds", JsonUtils.objectToJson(AllFragment.CATEGORY_SGK));
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_sgk"));

                    // will jump to CategoryGroupActivity
                    Intent intent = new Intent(activity,
                            CategoryGroupActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage());
                }
            }
        });
        layoutNavSachTomTat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // The bundle is built and the activity started on a separate thread; exceptions
                // are caught and logged inside that thread and do not reach the click handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            // The book type goes in as a JSON list with one element, the
                            // summary_epub name, filtered by BOOK_TYPE with the prefix option off.
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.summary_epub.name())));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_summary_book"));

                            // will jump to BookRelatedActivity
                            Intent intent = new Intent(activity,
                                    BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);

                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
        layoutNavBookAi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // An empty string is used when the setting key is absent, and a blank URL
                    // makes the click do nothing.
                    String url = ConfigCacheService.hasSettingKey("SETTING_HOME_SHOW_BOOK_AI_URL")
                            ? (String) ConfigCacheService.getSettingValue("SETTING_HOME_SHOW_BOOK_AI_URL") : "";
                    if (!StringUtils.isBlank(url)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("title", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book_ai"));

                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    // notify event
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });
        layoutNavTruyenMa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    // Filters by CATEGORY using the horror category list as JSON, with the prefix
                    // option off and top type star.
                    bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                    bundle.putString("relatedId", JsonUtils.objectToJson(AllFragment.CATEGORY_TRUYENMA));
                    bundle.putBoolean("relatedPrefixEnable", false);
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_horror"));
                    bundle.putString("topType", TopTypeEnum.star.name());

                    // will jump to BookRelatedActivity
                    Intent intent = new Intent(activity,
                            BookRelatedActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        // The dictionary entry is hidden and gets no click listener.
        layoutNavVietnameseDict.setVisibility(View.GONE);
        layoutNavVietnameseRemoveAccent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // The bundle is empty, so the activity starts without extras; the same holds
                    // for the download manager and reading history entries.
                    Bundle bundle = new Bundle();

                    // will jump to VietnameseRemoveAccentActivity
                    Intent intent = new Intent(activity,
                            VietnameseRemoveAccentActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavDownloadManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();

                    // will jump to DownloadManagerActivity
                    Intent intent = new Intent(activity,
                            DownloadManagerActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        layoutNavOfflineBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // Looks up the favourite navigation item in the main activity; if it is not
                    // there, nothing happens and the sheet stays open.
                    Optional<MenuItem> menuOpt = MainActivity.mainActivityInstance.getMenuByItemId(R.id.navigation_favourite);
                    if (menuOpt.isPresent()) {
                        // The sheet closes before the event is posted; the event carries the found
                        // menu item and 0.
                        dismiss();
                        // notify event
                        EventBusUtils.post(new OnNavHomeTabEvent(menuOpt.get(), 0));
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        layoutNavReadingHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();

                    // will jump to BookReadingHistoryActivity
                    Intent intent = new Intent(activity,
                            BookReadingHistoryActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void checkShowBookAi() {
        // Finds the same view that init stores in layoutNavBookAi, using the root field.
        LinearLayout bookAi = root.findViewById(R.id.layoutNavBookAi);
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            bookAi.setVisibility(View.GONE);
            return;
        }

        boolean showBookAi = (ConfigCacheService.hasSettingKey("SETTING_HOME_SHOW_BOOK_AI")
                ? (boolean) ConfigCacheService.getSettingValue("SETTING_HOME_SHOW_BOOK_AI") : false);
        if (showBookAi) {
            bookAi.setVisibility(View.VISIBLE);
        } else {
            bookAi.setVisibility(View.GONE);
        }
    }

}
