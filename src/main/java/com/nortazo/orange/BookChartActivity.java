/*
 * Presents a full-screen tabbed chart screen: a ViewPager2 fed by a PagerAdapter, a TabLayout
 * whose tab labels come from the adapter's titles, a localized title and a close button that ends
 * the activity. Setup runs once from onCreate through init, which first decides whether to show a
 * bottom banner ad and then wires the views. The ad decision in loadAdmobAds checks three
 * conditions in order and hides the ad container at the first one that applies, so the banner is
 * built only when none of them hold.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.activity.chart.page.PagerAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;

public class BookChartActivity extends NoInternetBarActivity {

    private Activity activity;
    private TextView txtTitle;
    private FloatingActionButton btnClose;

    private PagerAdapter pagerAdapter;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private View root;
    private BookRelatedViewModel viewModel;

    public String lastCacheCoverUrl = null;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_book_related_parent);
        activity = this;

        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);

        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        // The title text is looked up by resource name through LangUtils built on the main
        // activity's static instance, not on this activity.
        txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_top_long_text"));

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);
        pagerAdapter = new PagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        // With saving disabled, the pager skips saving and restoring its own instance state, so a
        // recreated activity starts from the freshly built adapter.
        viewPager.setSaveEnabled(false);

        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        // The mediator asks the adapter for each position's title; attach() must run after
        // setAdapter, because it reads the pager's adapter to create the tabs.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(pagerAdapter.getTitle(position));
                    }
                });
        tabLayoutMediator.attach();

        doOnChangeHomeCover();
    }

    /**
     * Only the AdMob banner path is loaded here.
     */
    private void loadAds(Activity activity) {
        loadAdmobAds(activity);
    }
    private void loadAdmobAds(Activity activity) {
        LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }
        // An absent setting defaults to false; a present value is cast to Boolean, so the stored
        // value must be a Boolean.
        Boolean enable = ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_BOOK_CHART") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_BOOK_CHART") : false;
        // Boolean.FALSE.equals avoids unboxing a null; a null setting is not counted as false and
        // falls through to the next check.
        if (Boolean.FALSE.equals(enable)) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }
        // A registered subscription hides ads; a null result is treated the same as not
        // registered.
        Boolean hasAds = SubscriptionPlanService.hasRegistered();
        if (Boolean.TRUE.equals(hasAds)) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }
        // Reached only when all three guards pass: the container is shown and the banner is built
        // into the inner frame under the book-related bottom ad unit string.
        layoutAdViewContainerBottom.setVisibility(View.VISIBLE);
        FrameLayout frameLayoutAdContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
        BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, frameLayoutAdContainerBottom, R.string.orange_book_related_bottom);
        bannerAdsInstance.setup();
    }
}
