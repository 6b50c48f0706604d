package com.nortazo.orange;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.ads.FullscreenAdsEnum;
import com.nortazo.orange.model.event.OnShowRewardAdsEventConst;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.reflect.TypeToken;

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

    private static final String KEY_ADS_TYPE = "adsType";
    private static final String KEY_BOOK_ID = "bookId";
    private static final String KEY_CHAPTER = "chapter";
    private static final String KEY_EXTRAS = "extras";
    private static final String KEY_META_ACTIVITY = "metaActivity";

    /**
     * Needed when the framework recreates the fragment. onCreateView then takes the activity from
     * the host and the rest from the saved state.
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
        if (activity == null) activity = getActivity();
        if (bookId == null && savedInstanceState != null) {
            adsType = (FullscreenAdsEnum) savedInstanceState.getSerializable(KEY_ADS_TYPE);
            bookId = savedInstanceState.getString(KEY_BOOK_ID);
            chapter = JsonUtils.jsonToObject(savedInstanceState.getString(KEY_CHAPTER), new TypeToken<Chapter>() {});
            adsExtras = JsonUtils.jsonToObject(savedInstanceState.getString(KEY_EXTRAS), new TypeToken<Map<String, String>>() {});
            // A quote opens in the activity that the meta names, now the re-created host.
            if (savedInstanceState.getBoolean(KEY_META_ACTIVITY)) adsMeta.put("ACTIVITY", activity);
        }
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

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_ADS_TYPE, adsType);
        outState.putString(KEY_BOOK_ID, bookId);
        outState.putString(KEY_CHAPTER, JsonUtils.objectToJson(chapter));
        outState.putString(KEY_EXTRAS, JsonUtils.objectToJson(adsExtras));
        outState.putBoolean(KEY_META_ACTIVITY, adsMeta != null && adsMeta.containsKey("ACTIVITY"));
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
