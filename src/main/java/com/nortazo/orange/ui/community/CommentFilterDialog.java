/*
 * Bottom sheet where the user picks a comment type, a time sort order and, when enabled, an owner
 * filter. Each tap writes straight into public static fields. The three-argument constructor
 * snapshots those statics into prevSettingMap, and checkButtonStatus compares the live statics
 * with that snapshot to enable or gray out Apply. Pressing Apply clears isCancelled, dismisses the
 * sheet and, half a second later, calls onFilterApply on the fragment and the activity if they
 * implement CommentFilterDismissListener. Every other dismissal leaves isCancelled true, so
 * onDismiss copies the snapshot back into the statics and undoes the edits.
 */
package com.nortazo.orange.ui.community;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.nortazo.orange.R;
import com.nortazo.orange.model.SearchCommentType;
import com.nortazo.orange.model.SearchOwnerType;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.model.User;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.ViewStateUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class CommentFilterDialog extends BottomSheetDialogFragment {
    /**
     * Selections are static, so they outlive each dialog instance and change live as radio buttons
     * are tapped, before Apply is pressed. They start at ALL, BY_TIME_DESC and ALL.
     */
    public static SearchCommentType searchType = SearchCommentType.ALL;
    public static SearchSortType searchSortType = SearchSortType.BY_TIME_DESC;
    public static SearchOwnerType searchOwnerType = SearchOwnerType.ALL;

    /**
     * Snapshot of the three statics, keyed by field name. saveInitSetting fills it and
     * restoreInitSetting empties it. Because it is static, a newer dialog's snapshot replaces an
     * older one's.
     */
    private static Map<String, Object> prevSettingMap = new HashMap<>();

    private Activity activity;
    private Fragment fragment;
    /**
     * When false, the owner section is hidden. The no-argument constructor leaves it false.
     */
    private boolean filterOwner = false;

    private View root;
    /**
     * Starts true, so swipe, back or Close all count as a cancel. Only Apply sets it false before
     * dismissing.
     */
    private boolean isCancelled = true;

    private LinearLayout layoutClose;
    private LinearLayout layoutApply;
    private TextView txtApply;
    private LinearLayout layoutFilterType;
    private RadioButton btnSearchTypeAll;
    private RadioButton btnSearchTypeNormal;
    private RadioButton btnSearchTypeReview;
    private RadioButton btnSearchTypeQuote;
    private LinearLayout layoutFilterSort;
    private RadioButton btnSearchSortByTimeDesc;
    private RadioButton btnSearchSortByTimeAsc;
    private LinearLayout layoutFilterOwner;
    private RadioButton btnSearchOwnerByAll;
    private RadioButton btnSearchOwnerByMe;

    /**
     * Used when the framework recreates the fragment. No snapshot is taken, activity is filled in
     * onCreate, and fragment is looked up when Apply is pressed.
     */
    public CommentFilterDialog() {
    }

    /**
     * The snapshot is taken here, at construction, so it records the filter as it stood before the
     * dialog opened.
     */
    public CommentFilterDialog(Activity activity, Fragment fragment, boolean filterOwner) {
        this.activity = activity;
        this.fragment = fragment;
        this.filterOwner = filterOwner;
        saveInitSetting();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is null after the no-argument constructor, so the host activity is used
        // instead. checkButtonStatus needs it to resolve colors.
        if (activity == null) {
            activity = getActivity();
        }
        // DialogFragment applies the style when it builds its dialog, so the style has to be set
        // here, before that happens.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // root is stored before init runs because the checkShow methods look up their layouts
        // through this field, not through a parameter.
        root = inflater.inflate(R.layout.dialog_filter_comment, container, false);
        init(root);
        return root;
    }

    private void init(View root) {
        layoutClose = root.findViewById(R.id.layoutClose);
        layoutApply = root.findViewById(R.id.layoutApply);
        txtApply = root.findViewById(R.id.txtApply);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);
                    // Treated as a cancel, so onDismiss rolls back any taps made while the sheet
                    // was open.
                    isCancelled = true;
                    dismiss();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        initFilter(root);
    }

    private void initFilter(View root) {
        initFilterCommentType(root);
        initFilterSort(root);
        initFilterOwner(root);
        // Runs once after all buttons are set, so Apply starts disabled while the selections still
        // match the snapshot.
        checkButtonStatus();
        layoutApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Must be cleared before dismiss, because onDismiss reads it to decide whether
                    // to restore the snapshot.
                    isCancelled = false;
                    if (fragment == null) {
                        // When no fragment was passed in, asks ViewStateUtils for one from the
                        // host's fragment manager, passing the listener interface.
                        fragment = ViewStateUtils.findResumedFragment(requireActivity().getSupportFragmentManager(), CommentFilterDismissListener.class);
                    }
                    dismiss();
                    // Listeners are notified 500 ms after dismiss, on the main thread. If both the
                    // fragment and the activity implement the interface, both are called, and any
                    // exception from them is dropped.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            if (fragment instanceof CommentFilterDismissListener) {
                                ((CommentFilterDismissListener)fragment).onFilterApply();
                            }
                            if (activity instanceof CommentFilterDismissListener) {
                                ((CommentFilterDismissListener)activity).onFilterApply();
                            }
                        } catch (Exception ex) {
                        }
                    }, 500);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void initFilterCommentType(View root) {
        btnSearchTypeAll = root.findViewById(R.id.btnSearchTypeAll);
        btnSearchTypeNormal = root.findViewById(R.id.btnSearchTypeNormal);
        btnSearchTypeReview = root.findViewById(R.id.btnSearchTypeReview);
        btnSearchTypeQuote = root.findViewById(R.id.btnSearchTypeQuote);

        // Only the button that matches the current static starts checked.
        btnSearchTypeAll.setChecked(searchType == SearchCommentType.ALL);
        btnSearchTypeNormal.setChecked(searchType == SearchCommentType.NORMAL);
        btnSearchTypeReview.setChecked(searchType == SearchCommentType.REVIEW);
        btnSearchTypeQuote.setChecked(searchType == SearchCommentType.QUOTE);

        btnSearchTypeAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked fires this listener only when the state actually changes. Unchecking
                // the other buttons calls their listeners with false, which this guard ignores, so
                // the cascade cannot overwrite searchType. Example: tapping Review sets REVIEW and
                // unchecks All; All's listener then sees false and returns.
                if (isChecked) {
                    searchType = SearchCommentType.ALL;
                    btnSearchTypeAll.setChecked(isChecked);
                    btnSearchTypeNormal.setChecked(!isChecked);
                    btnSearchTypeReview.setChecked(!isChecked);
                    btnSearchTypeQuote.setChecked(!isChecked);
                    checkButtonStatus();
                }
            }
        });
        btnSearchTypeNormal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchType = SearchCommentType.NORMAL;
                    btnSearchTypeAll.setChecked(!isChecked);
                    btnSearchTypeNormal.setChecked(isChecked);
                    btnSearchTypeReview.setChecked(!isChecked);
                    btnSearchTypeQuote.setChecked(!isChecked);
                    checkButtonStatus();
                }
            }
        });
        btnSearchTypeReview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchType = SearchCommentType.REVIEW;
                    btnSearchTypeAll.setChecked(!isChecked);
                    btnSearchTypeNormal.setChecked(!isChecked);
                    btnSearchTypeReview.setChecked(isChecked);
                    btnSearchTypeQuote.setChecked(!isChecked);
                    checkButtonStatus();
                }
            }
        });
        btnSearchTypeQuote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchType = SearchCommentType.QUOTE;
                    btnSearchTypeAll.setChecked(!isChecked);
                    btnSearchTypeNormal.setChecked(!isChecked);
                    btnSearchTypeReview.setChecked(!isChecked);
                    btnSearchTypeQuote.setChecked(isChecked);
                    checkButtonStatus();
                }
            }
        });

        checkShowFilterType();
    }

    private void checkShowFilterType() {
        try {
            layoutFilterType = root.findViewById(R.id.layoutFilterType);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void initFilterSort(View root) {
        btnSearchSortByTimeDesc = root.findViewById(R.id.btnSearchSortByTimeDesc);
        btnSearchSortByTimeAsc = root.findViewById(R.id.btnSearchSortByTimeAsc);

        btnSearchSortByTimeDesc.setChecked(searchSortType == SearchSortType.BY_TIME_DESC);
        btnSearchSortByTimeAsc.setChecked(searchSortType == SearchSortType.BY_TIME_ASC);

        btnSearchSortByTimeDesc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same guard as the type group: the two sort buttons stay mutually exclusive
                // without the listeners re-entering each other.
                if (isChecked) {
                    searchSortType = SearchSortType.BY_TIME_DESC;
                    btnSearchSortByTimeDesc.setChecked(isChecked);
                    btnSearchSortByTimeAsc.setChecked(!isChecked);
                    checkButtonStatus();
                }
            }
        });
        btnSearchSortByTimeAsc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchSortType = SearchSortType.BY_TIME_ASC;
                    btnSearchSortByTimeDesc.setChecked(!isChecked);
                    btnSearchSortByTimeAsc.setChecked(isChecked);
                    checkButtonStatus();
                }
            }
        });

        checkShowFilterSort();
    }

    private void checkShowFilterSort() {
        try {
            layoutFilterSort = root.findViewById(R.id.layoutFilterSort);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void initFilterOwner(View root) {
        btnSearchOwnerByAll = root.findViewById(R.id.btnSearchOwnerByAll);
        btnSearchOwnerByMe = root.findViewById(R.id.btnSearchOwnerByMe);

        btnSearchOwnerByAll.setChecked(searchOwnerType == SearchOwnerType.ALL);
        btnSearchOwnerByMe.setChecked(searchOwnerType == SearchOwnerType.ME);

        btnSearchOwnerByAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchOwnerType = SearchOwnerType.ALL;
                    btnSearchOwnerByAll.setChecked(isChecked);
                    btnSearchOwnerByMe.setChecked(!isChecked);
                    checkButtonStatus();
                }
            }
        });
        btnSearchOwnerByMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchOwnerType = SearchOwnerType.ME;
                    btnSearchOwnerByAll.setChecked(!isChecked);
                    btnSearchOwnerByMe.setChecked(isChecked);
                    checkButtonStatus();
                }
            }
        });

        checkShowFilterOwner();
    }

    private void checkShowFilterOwner() {
        try {
            User currentUser = UserService.getInstance().getCurrentUser();
            layoutFilterOwner = root.findViewById(R.id.layoutFilterOwner);
            // The owner section shows only when the caller enabled it and UserService returns a
            // non-null current user. Otherwise GONE removes it from the layout.
            if (filterOwner && currentUser != null) {
                layoutFilterOwner.setVisibility(View.VISIBLE);
            } else {
                layoutFilterOwner.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the statics under fixed keys, which checkButtonStatus and restoreInitSetting read
     * back by the same names.
     */
    private void saveInitSetting() {
        prevSettingMap.put("searchType", searchType);
        prevSettingMap.put("searchSortType", searchSortType);
        prevSettingMap.put("searchOwnerType", searchOwnerType);
    }

    private void restoreInitSetting() {
        try {
            // An empty map means there is nothing to restore, so the statics are left as they are.
            if (prevSettingMap.isEmpty()) {
                return;
            }
            searchType = (SearchCommentType)prevSettingMap.get("searchType");
            searchSortType = (SearchSortType)prevSettingMap.get("searchSortType");
            searchOwnerType = (SearchOwnerType)prevSettingMap.get("searchOwnerType");
            // Cleared after restoring, so a second restore call has no effect.
            prevSettingMap.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Apply is enabled only when at least one of the three selections differs from the snapshot.
     * Example: with a snapshot of ALL, BY_TIME_DESC, ALL, picking QUOTE enables Apply in the
     * highlight color, and picking ALL again disables and grays it. Any exception is caught and
     * logged, leaving the button as it was.
     */
    private void checkButtonStatus() {
        try {
            SearchCommentType prevSearchType = (SearchCommentType)prevSettingMap.get("searchType");
            SearchSortType prevSearchSortType = (SearchSortType)prevSettingMap.get("searchSortType");
            SearchOwnerType prevSearchOwnerType = (SearchOwnerType)prevSettingMap.get("searchOwnerType");
            if (prevSearchType.equals(searchType)
                    && prevSearchSortType.equals(searchSortType)
                    && prevSearchOwnerType.equals(searchOwnerType)) {
                layoutApply.setClickable(false);
                layoutApply.setEnabled(false);
                txtApply.setTextColor(activity.getResources().getColor(R.color.colorTextGray, null));
            } else {
                layoutApply.setClickable(true);
                layoutApply.setEnabled(true);
                txtApply.setTextColor(activity.getResources().getColor(R.color.colorTextHighlight, null));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // Only a cancel restores the snapshot. After Apply, the edited statics remain as the
            // new filter.
            if (isCancelled) {
                restoreInitSetting();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
