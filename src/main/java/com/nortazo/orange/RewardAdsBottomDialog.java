package com.nortazo.orange;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.ads.FullscreenAdsEnum;
import com.nortazo.orange.model.event.OnShowRewardAdsEventConst;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Bottom sheet offering a rewarded ad before a book, a chapter or a quote opens. Watching shows
 * the ad through MainActivity (RewardAdsUtils), whose done event carries the extras on to the
 * screen that opens the book; closing the sheet opens nothing.
 */
public class RewardAdsBottomDialog extends BottomSheetDialogFragment {
    private Activity activity;
    private FullscreenAdsEnum adsType;
    private String bookId;
    private Chapter chapter;
    private Map<String, String> adsExtras = new HashMap<>();
    private Map<String, Object> adsMeta = new HashMap<>();

    /**
     * Needed when the framework recreates the fragment. activity stays null in that case.
     */
    public RewardAdsBottomDialog() {
    }

    /**
     * chapter is null when the whole book is to open.
     */
    public RewardAdsBottomDialog(Activity activity, FullscreenAdsEnum adsType, String bookId, Chapter chapter) {
        this.activity = activity;
        this.adsType = adsType;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    public void setAdsExtras(Map<String, String> adsExtras) {
        this.adsExtras = adsExtras;
    }

    public void setAdsMeta(Map<String, Object> adsMeta) {
        this.adsMeta = adsMeta;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogReward);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_reward_ads, container, false);
        root.findViewById(R.id.layoutClose).setOnClickListener(view -> {
            AlphaAnimationUtils.start(view);
            dismiss();
        });
        root.findViewById(R.id.layoutWatchAds).setOnClickListener(view -> {
            AlphaAnimationUtils.start(view);
            dismiss();
            showAds();
        });
        return root;
    }

    /**
     * The book and the chapter, as JSON, are added to the extras in the form that
     * OnShowInterstitialAdsEvent.from uses, unless the caller's extras already hold them.
     */
    private void showAds() {
        try {
            Map<String, String> extras = adsExtras == null ? new HashMap<>() : new HashMap<>(adsExtras);
            extras.putIfAbsent(OnShowRewardAdsEventConst.BOOK_ID, bookId);
            if (chapter != null) {
                extras.putIfAbsent(OnShowRewardAdsEventConst.CHAPTER, JsonUtils.objectToJson(chapter));
            }
            if (FullscreenAdsEnum.reward_interstitial == adsType) {
                MainActivity.mainActivityInstance.showRewardInterstitial(activity, extras, adsMeta);
            } else {
                MainActivity.mainActivityInstance.showReward(activity, extras, adsMeta);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
