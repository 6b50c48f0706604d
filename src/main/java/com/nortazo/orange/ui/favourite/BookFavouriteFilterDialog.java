package com.nortazo.orange.ui.favourite;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.nortazo.orange.R;
import com.nortazo.orange.model.SearchBookLang;
import com.nortazo.orange.model.SearchBookTypeMode;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.ViewStateUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet for picking the book type, language and time order of the favourite and downloaded
 * book lists. Choices are written straight into the static fields as the user taps, and are rolled
 * back on dismissal unless Apply was pressed.
 */
public class BookFavouriteFilterDialog extends BottomSheetDialogFragment {
    /**
     * Shared by every instance for the life of the process; the lists read them on each fetch.
     */
    public static SearchBookTypeMode searchBookTypeMode = SearchBookTypeMode.ALL;
    public static SearchBookLang searchLang = SearchBookLang.ALL;
    public static SearchSortType searchSortType = SearchSortType.BY_TIME_DESC;

    /**
     * The filters as they were when the dialog was constructed, to undo changes and to decide
     * whether Apply is enabled.
     */
    private static Object[] prevSetting;

    private Activity activity;
    private Fragment fragment;
    private boolean isCancelled = true;

    private LinearLayout layoutApply;
    private TextView txtApply;

    public BookFavouriteFilterDialog() {
    }

    public BookFavouriteFilterDialog(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        prevSetting = new Object[]{searchBookTypeMode, searchLang, searchSortType};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) {
            activity = getActivity();
        }
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_filter_book_favourite, container, false);
        init(root);
        return root;
    }

    private void init(View root) {
        layoutApply = root.findViewById(R.id.layoutApply);
        txtApply = root.findViewById(R.id.txtApply);
        root.findViewById(R.id.layoutClose).setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            isCancelled = true;
            dismiss();
        });

        RadioButton[] typeButtons = {root.findViewById(R.id.btnSearchBookAll), root.findViewById(R.id.btnSearchEbook),
                root.findViewById(R.id.btnSearchStory), root.findViewById(R.id.btnSearchSummary),
                root.findViewById(R.id.btnSearchAudio), root.findViewById(R.id.btnSearchComic), root.findViewById(R.id.btnSearchPoem)};
        initGroup(typeButtons, SearchBookTypeMode.values(), searchBookTypeMode, value -> searchBookTypeMode = (SearchBookTypeMode) value);

        RadioButton[] langButtons = {root.findViewById(R.id.btnSearchLangAll), root.findViewById(R.id.btnSearchLangVi),
                root.findViewById(R.id.btnSearchLangEn), root.findViewById(R.id.btnSearchLangEnVi)};
        initGroup(langButtons, SearchBookLang.values(), searchLang, value -> searchLang = (SearchBookLang) value);

        RadioButton[] sortButtons = {root.findViewById(R.id.btnSearchSortByTimeDesc), root.findViewById(R.id.btnSearchSortByTimeAsc)};
        initGroup(sortButtons, new SearchSortType[]{SearchSortType.BY_TIME_DESC, SearchSortType.BY_TIME_ASC}, searchSortType, value -> searchSortType = (SearchSortType) value);

        checkButtonStatus();

        layoutApply.setOnClickListener(v -> {
            try {
                // Cleared before dismiss(), because onDismiss checks it to decide whether to
                // restore.
                isCancelled = false;
                if (fragment == null) {
                    fragment = ViewStateUtils.findResumedFragment(requireActivity().getSupportFragmentManager(), BookFilterDismissListener.class);
                }
                dismiss();
                // The host is told 500 ms later on the main thread, after the sheet has closed.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (fragment instanceof BookFilterDismissListener) {
                        ((BookFilterDismissListener) fragment).onFilterApply();
                    }
                }, 500);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    private interface OnPick {
        void pick(Object value);
    }

    /**
     * buttons[i] stands for values[i]. The saved choice is checked before the listeners are
     * attached; checking one button stores its value and unchecks the others.
     */
    private void initGroup(RadioButton[] buttons, Object[] values, Object current, OnPick onPick) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setChecked(values[i] == current);
        }
        for (int i = 0; i < buttons.length; i++) {
            final Object value = values[i];
            buttons[i].setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    onPick.pick(value);
                    for (RadioButton other : buttons) {
                        if (other != buttonView) {
                            other.setChecked(false);
                        }
                    }
                    checkButtonStatus();
                }
            });
        }
    }

    /**
     * Apply is enabled only when at least one filter differs from the constructed state.
     */
    private void checkButtonStatus() {
        try {
            boolean changed = prevSetting[0] != searchBookTypeMode || prevSetting[1] != searchLang || prevSetting[2] != searchSortType;
            layoutApply.setClickable(changed);
            layoutApply.setEnabled(changed);
            txtApply.setTextColor(activity.getResources().getColor(changed ? R.color.colorTextHighlight : R.color.colorTextGray, null));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (isCancelled && prevSetting != null) {
                searchBookTypeMode = (SearchBookTypeMode) prevSetting[0];
                searchLang = (SearchBookLang) prevSetting[1];
                searchSortType = (SearchSortType) prevSetting[2];
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
