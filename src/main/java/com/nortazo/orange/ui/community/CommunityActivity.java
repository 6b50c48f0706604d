/*
 * Hosts the community screen: a ViewPager2 with one tab per PagerAdapter page, a close button, a
 * bottom banner ad and a filter icon. Page changes update lastTab. Tapping the filter icon posts
 * an OnShowCommentTypeFilterEvent carrying that index on the event bus and leaves the response to
 * subscribers. Setup runs once from onCreate through init, after setContentView, since every view
 * lookup depends on that layout.
 */
package com.nortazo.orange.ui.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.community.page.PagerAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;

public class CommunityActivity extends NoInternetBarActivity {
    private Activity activity;
    private View root;
    private CommunityViewModel viewModel;
    private LinearLayout layoutClose;
    private TextView txtTitle;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private PagerAdapter pagerAdapter;
    private AlertDialog progressDialog;

    public String lastCacheCoverUrl = null;
    /**
     * Index of the selected page, kept current by the page-change callback. Its starting value of
     * 0 matches the pager's initial page.
     */
    private int lastTab = 0;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden because the layout supplies its own title and close controls.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_community_parent);
        activity = this;
        init(this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        layoutClose = activity.findViewById(R.id.layoutClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        // The title is fetched by resource name through LangUtils, which is built from
        // MainActivity.mainActivityInstance rather than from this activity.
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_community");
        txtTitle.setText(title);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);
        pagerAdapter = new PagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Turns off state saving for this pager, so its position is not carried over into a saved
        // instance state.
        viewPager.setSaveEnabled(false);
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                // Each tab's label comes from the adapter for the same position. attach then keeps
                // tab selection and pager swipes in sync in both directions.
                tab.setText(pagerAdapter.getTitle(position));
            }
        });
        tabLayoutMediator.attach();
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                lastTab = position;
            }
        });
        checkSortAndFilter(activity);

        doOnChangeHomeCover();
    }

    private void checkSortAndFilter(Activity activity) {
        ImageView btnFilter = activity.findViewById(R.id.imageViewFilter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The activity opens no dialog itself; it only broadcasts the selected tab
                    // index.
                    EventBusUtils.post(new OnShowCommentTypeFilterEvent(lastTab));
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void loadAds(Activity activity) {
        loadAdmobAds(activity);
    }

    private void loadAdmobAds(Activity activity) {
        LinearLayout linearLayout = activity.findViewById(R.id.layoutAdViewContainerBottom);
        // When isFilterCopyright is true for the app version, the ad container is hidden and no
        // banner is created, whatever the subscription state.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            linearLayout.setVisibility(View.GONE);
            return;
        }
        // Otherwise a banner is set up in the bottom frame only when hasRegistered returns false.
        // When it returns true, the container is hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            linearLayout.setVisibility(View.VISIBLE);
            FrameLayout frameLayout = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance adsInstance = new BannerAdsInstance(this, frameLayout, R.string.orange_book_related_bottom);
            adsInstance.setup();
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }
}
