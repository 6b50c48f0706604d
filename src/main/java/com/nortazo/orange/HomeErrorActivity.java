package com.nortazo.orange;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.rejowan.cutetoast.CuteToast;

public class HomeErrorActivity extends NoInternetBarActivity {

    private Activity activity;
    private LinearLayout layoutAudioPauseDetail;
    private LinearLayout layoutAudioPauseDetailHead;
    private LinearLayout layoutBookReaderGuide;
    public String lastCacheCoverUrl = null;
    private LinearLayout layoutClose;
    private LinearLayout layoutErrorTtsHead;
    private LinearLayout layoutErrorTtsDetail;
    private LinearLayout layoutSubscriptionPlanGuide;
    private LinearLayout layoutSubscriptionPlanRefundGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_home_error);
        activity = this;
        init(this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        layoutClose = activity.findViewById(R.id.layoutClose);
        layoutAudioPauseDetailHead = activity.findViewById(R.id.layoutAudioPauseDetailHead);
        layoutAudioPauseDetail = activity.findViewById(R.id.layoutAudioPauseDetail);
        layoutErrorTtsHead = activity.findViewById(R.id.layoutErrorTtsHead);
        layoutErrorTtsDetail = activity.findViewById(R.id.layoutErrorTtsDetail);

        // AlphaAnimationUtils.start runs on the tapped view before the screen finishes.
        layoutClose.setOnClickListener(view -> {
            AlphaAnimationUtils.start(view);
            finish();
        });


        // One listener is shared by the header and detail rows, so both rows open the same guide.
        View.OnClickListener audioPausedOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // The intent carries an empty Bundle; the guide receives no parameters.
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, ErrorStoppedAudioGuideActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    // A failed launch is reported through the event bus as an error toast instead
                    // of crashing the screen.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        };
        layoutAudioPauseDetail.setOnClickListener(audioPausedOnClickListener);
        layoutAudioPauseDetailHead.setOnClickListener(audioPausedOnClickListener);

        View.OnClickListener ttsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, ErrorTtsGuideActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        };
        layoutErrorTtsHead.setOnClickListener(ttsOnClickListener);
        layoutErrorTtsDetail.setOnClickListener(ttsOnClickListener);

        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    /**
     * Returns before any ad work when isFilterCopyright is true for the app version. Users without
     * a registered plan get a bottom banner, and registered users get the ad container hidden.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout container = activity.findViewById(R.id.adViewContainerBottom);
            // This uses the activity field, which onCreate assigns before calling init, so it is
            // already set here.
            BannerAdsInstance instance = new BannerAdsInstance(this.activity, container, R.string.orange_book_related_bottom);
            instance.setup();
        } else {
            LinearLayout container = activity.findViewById(R.id.layoutAdViewContainerBottom);
            container.setVisibility(View.GONE);
        }
    }
}
