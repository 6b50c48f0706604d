/*
 * Shows a screen of help entries, each a tappable row that opens another guide screen or a web
 * page, along with a close row and an optional bottom banner. onCreate stores the activity in a
 * field and then runs init. init sets up ads, then the close row, then the five guide rows in
 * turn, and finally calls the inherited cover alpha and cover refresh methods. Each check method
 * looks up its row, shows or hides it using the same two config checks, and attaches its click
 * handler. Failures while setting up a row are logged, and failures on tap become an error toast
 * posted over the event bus.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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
import com.nortazo.orange.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

public class HomeGuideActivity extends NoInternetBarActivity {
    public String lastCacheCoverUrl = null;
    /**
     * Reference to this screen used by the click handlers and by the banner setup; it is null
     * until onCreate assigns it.
     */
    private Activity activity;

    private LinearLayout layoutClose;

    private LinearLayout layoutBookReaderGuide;
    private LinearLayout layoutRegularErrorGuide;
    private LinearLayout layoutBookDownloadGuide;
    private LinearLayout layoutSubscriptionPlanRefundGuide;
    private LinearLayout layoutSubscriptionPlanGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); //隐藏标题栏
        setContentView(R.layout.activity_home_guide);

        // This must come before init, because loadAds passes this.activity to the banner and the
        // row handlers build their intents from it.
        activity = this;

        init(this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);

        layoutClose = activity.findViewById(R.id.layoutClose);
        // Plays the alpha animation on the tapped view and closes this screen, returning to
        // whatever started it.
        layoutClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // Each row is set up inside its own try, so a row that is missing or fails does not stop
        // the rows after it from being set up.
        checkBookReaderGuide(activity);
        checkRegularErrorGuide(activity);
        checkBookDownloadGuide(activity);
        checkSubscriptionPlanGuide(activity);
        checkSubscriptionPlanRefundGuide(activity);

        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    /**
     * The row is visible only when isFilterCopyright is false for the current app version and
     * getSettingEnableGuide is true; otherwise it is GONE. The click handler is attached in both
     * cases. If the row id is absent from the layout, the resulting exception is logged and no
     * handler is set.
     */
    private void checkBookReaderGuide(Activity activity) {
        try {
            layoutBookReaderGuide = activity.findViewById(R.id.layoutBookReaderGuide);
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) && ConfigCacheService.getSettingEnableGuide()) {
                layoutBookReaderGuide.setVisibility(View.VISIBLE);
            } else {
                layoutBookReaderGuide.setVisibility(View.GONE);
            }

            layoutBookReaderGuide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    try {
                        Bundle bundle = new Bundle();
                        // The extras bundle is empty, so the guide screen opens with no arguments;
                        // a launch failure becomes an error toast rather than a crash.
                        Intent intent = new Intent(HomeGuideActivity.this.activity, BookReaderGuideActivity.class);
                        intent.putExtras(bundle);
                        HomeGuideActivity.this.activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same visibility rule and failure handling as the reader guide row, but a tap opens
     * HomeErrorActivity.
     */
    private void checkRegularErrorGuide(Activity activity) {
        try {
            layoutRegularErrorGuide = activity.findViewById(R.id.layoutRegularErrorGuide);
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) && ConfigCacheService.getSettingEnableGuide()) {
                layoutRegularErrorGuide.setVisibility(View.VISIBLE);
            } else {
                layoutRegularErrorGuide.setVisibility(View.GONE);
            }

            layoutRegularErrorGuide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    try {
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(HomeGuideActivity.this.activity, HomeErrorActivity.class);
                        intent.putExtras(bundle);
                        HomeGuideActivity.this.activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }

                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same pattern again; a tap opens EngBookDownloadGuideActivity.
     */
    private void checkBookDownloadGuide(Activity activity) {
        try {
            layoutBookDownloadGuide = activity.findViewById(R.id.layoutBookDownloadGuide);
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) && ConfigCacheService.getSettingEnableGuide()) {
                layoutBookDownloadGuide.setVisibility(View.VISIBLE);
            } else {
                layoutBookDownloadGuide.setVisibility(View.GONE);
            }

            layoutBookDownloadGuide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    try {
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(HomeGuideActivity.this.activity, EngBookDownloadGuideActivity.class);
                        intent.putExtras(bundle);
                        HomeGuideActivity.this.activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }

                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same visibility rule, but a tap opens an external page instead of an in-app screen.
     */
    private void checkSubscriptionPlanRefundGuide(Activity activity) {
        try {
            layoutSubscriptionPlanRefundGuide = activity.findViewById(R.id.layoutSubscriptionPlanRefundGuide);
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) && ConfigCacheService.getSettingEnableGuide()) {
                layoutSubscriptionPlanRefundGuide.setVisibility(View.VISIBLE);
            } else {
                layoutSubscriptionPlanRefundGuide.setVisibility(View.GONE);
            }

            layoutSubscriptionPlanRefundGuide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    try {
                        // The URL is looked up by resource name through a LangUtils built on the
                        // static MainActivity instance, not on this activity. Any exception while
                        // resolving or opening it, including no app being able to handle
                        // ACTION_VIEW, ends in the error toast.
                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                        final String url = langUtils.getStringResourceByName("url_subscription_plan_refund");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }

                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Mirrors the refund row, but resolves the url_subscription_plan_cancel resource instead.
     */
    private void checkSubscriptionPlanGuide(Activity activity) {
        try {
            layoutSubscriptionPlanGuide = activity.findViewById(R.id.layoutSubscriptionPlanGuide);
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) && ConfigCacheService.getSettingEnableGuide()) {
                layoutSubscriptionPlanGuide.setVisibility(View.VISIBLE);
            } else {
                layoutSubscriptionPlanGuide.setVisibility(View.GONE);
            }

            layoutSubscriptionPlanGuide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    try {
                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                        final String url = langUtils.getStringResourceByName("url_subscription_plan_cancel");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }

                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * When isFilterCopyright is true for this version, the method returns before touching either
     * container, so the layout's own visibility stands. Otherwise registered subscribers get the
     * whole bottom ad area hidden, and everyone else gets a banner built into the inner frame
     * using the orange_book_related_bottom string resource. It runs outside any try, so an
     * exception here propagates out of init.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (SubscriptionPlanService.hasRegistered()) {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        } else {
            FrameLayout adContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adContainerBottom, R.string.orange_book_related_bottom);
            bannerAdsInstance.setup();
        }
    }

}
