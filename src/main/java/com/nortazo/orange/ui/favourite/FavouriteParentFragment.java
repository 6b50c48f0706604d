/*
 * Hosts the favourites tabs: a ViewPager2 fed by PagerAdapter, linked to a TabLayout for tab
 * titles, with a bottom banner ad area. The selected tab is kept in a static field, so it outlives
 * view re-creation and new instances. Each page change stores the new tab and toggles the ad area.
 * The hidden flag set through IHiddenFragment is saved in the state, and on re-creation the
 * fragment hides itself again. Tab switches can also arrive as an OnNavTabIdxEvent on the main
 * thread.
 */
package com.nortazo.orange.ui.favourite;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.event.OnNavTabIdxEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.IHiddenFragment;
import com.nortazo.orange.ui.common.NoInternetFragment;
import com.nortazo.orange.ui.favourite.page.PagerAdapter;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavouriteParentFragment extends NoInternetFragment implements IHiddenFragment {

    private FavouriteParentViewModel viewModel;

    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    private PagerAdapter pagerAdapter;

    private View root;

    private Activity activity;

    /**
     * Starts as hidden until setHidden reports otherwise; it is saved under
     * NAVIGATION_FRAGMENT_HIDDEN.
     */
    private boolean isHidden = true;

    private String lastCacheCoverUrl = null;

    private static FavouriteParentFragment INSTANCE;
    private static int lastTab = 0;

    /**
     * Creates the instance on the first call and resets its cached cover URL on every call,
     * including when it returns the existing instance.
     */
    public static FavouriteParentFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FavouriteParentFragment();
        }
        INSTANCE.cleanCacheCover();
        return INSTANCE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored from a state saved while hidden is hidden again through a new
        // transaction on the parent manager.
        if (savedInstanceState != null && savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
            getParentFragmentManager().beginTransaction().hide(FavouriteParentFragment.this).commit();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        viewModel =
                ViewModelProviders.of(this).get(FavouriteParentViewModel.class);
        root = inflater.inflate(R.layout.fragment_favourite_parent, container, false);

        activity = getActivity();

        init(root);
        return root;
    }

    private void init(View view) {
        if (MainActivity.mainActivityInstance != null) {
            MainActivity.mainActivityInstance.setToolbarTitle(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_setting"));
        }

        // Sets the ad area's visibility for the restored tab before the banner is loaded.
        this.checkShowAds(view, lastTab);

        this.loadAds(view);

        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.fragmentContainer);
        pagerAdapter = new PagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // With state saving off, the pager does not restore its own page; the
        // setCurrentItem(lastTab) call at the end of init does that instead.
        viewPager.setSaveEnabled(false);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);

        new TabLayoutMediator(
                tabLayout,
                viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(pagerAdapter.getTitle(position));
                    }
                }
        ).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The static lastTab is updated first, so both the ad check and any later rebuild
                // of the view use the newly selected page.
                lastTab = position;
                super.onPageSelected(position);
                checkShowAds(view, lastTab);
            }
        });

        viewPager.setCurrentItem(lastTab);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.setBookCoverAlpha(0.15f);

        doOnChangeHomeCover();
    }

    @Override
    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", isHidden);
    }

    private void cleanCacheCover() {
        this.lastCacheCoverUrl = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNavTabIdxEvent event) {
        try {
            // If an event arrives before onCreateView has built the pager, the field is null; the
            // exception is logged and the event is ignored.
            viewPager.setCurrentItem(event.getTabIdx());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void loadAds(View root) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout banner = root.findViewById(R.id.adViewContainerBottom);

            BannerAdsInstance adsInstance = new BannerAdsInstance(
                    activity,
                    banner,
                    R.string.orange_book_related_bottom);

            adsInstance.setup();
        } else {
            LinearLayout adViewContainer = root.findViewById(R.id.layoutAdViewContainerBottom);
            adViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the ad area only on the tab at index 1 and shows it on every other index, e.g. 0 or 2.
     */
    private void checkShowAds(View root, int index) {
        LinearLayout adViewContainer = root.findViewById(R.id.layoutAdViewContainerBottom);
        if (index == 1) {
            adViewContainer.setVisibility(View.GONE);
        } else {
            adViewContainer.setVisibility(View.VISIBLE);
        }
    }

}
