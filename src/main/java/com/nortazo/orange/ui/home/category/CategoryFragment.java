/*
 * Builds a tabbed screen of PagerAdapter pages inside a ViewPager2, with tab titles taken from the
 * adapter and a bottom banner ad for unregistered users. onCreateView inflates the layout and
 * calls init, which sets the toolbar title, loads ads, attaches the tabs and restores the last
 * selected tab. The selected tab lives in a static field, so it carries over to new instances of
 * this fragment while the class stays loaded.
 */
package com.nortazo.orange.ui.home.category;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.StudyEnglishActivity;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.home.category.page.PagerAdapter;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Arrays;
import java.util.List;

public class CategoryFragment extends Fragment {

	private CategoryViewModel categoryViewModel;
	private Activity activity;
	private ViewPager2 viewPager;
	private PagerAdapter pagerAdapter;
	private TabLayout tabLayout;
	/**
	 * Shared by all instances; every page change writes it, and each new view reads it.
	 */
	private static int lastTab = 0;

	/**
	 * A fixed-size list of five category ids: one literal followed by four constants from
	 * StudyEnglishActivity.
	 */
	public static final List<String> MAIN_CATEGORIES = Arrays.asList("4a1cc97a60b304531915f0059a308130",
			StudyEnglishActivity.CATEGORY_TOEIC,
			StudyEnglishActivity.CATEGORY_TOELF,
			StudyEnglishActivity.CATEGORY_EXAM,
			StudyEnglishActivity.CATEGORY_OTHER);

	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		categoryViewModel = ViewModelProviders.of(this).get(CategoryViewModel.class);
		View view = inflater.inflate(R.layout.fragment_category_parent, container, false);
		this.activity = getActivity();
		init(view);
		return view;
	}

	// initialize
	private void init(View view) {
		// Skipped when no main activity instance exists; otherwise the title comes from a string
		// resource looked up by name.
		if (MainActivity.mainActivityInstance != null) {
			MainActivity.mainActivityInstance
					.setToolbarTitle(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_setting"));
		}

		// LOAD ADS
		loadAds(view);

		tabLayout = view.findViewById(R.id.tabLayout);
		viewPager = view.findViewById(R.id.fragmentContainer);
		pagerAdapter = new PagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// With state saving off, the pager does not restore its own position;
		// setCurrentItem(lastTab) below does that instead.
		viewPager.setSaveEnabled(false);

		TabLayout tabLayout = view.findViewById(R.id.tabLayout);
		// attach runs after the adapter is set, so the mediator can create one tab per page with
		// the adapter's title.
		new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
				tab.setText(pagerAdapter.getTitle(position)); // Set the title from the ViewPager2 Adapter
			}
		}).attach();

		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				lastTab = position;
				super.onPageSelected(position);
			}
		});
		// Reopens the tab from the previous visit, or the first page when lastTab is still 0.
		viewPager.setCurrentItem(lastTab);

	}

	private void loadAds(View view) {
		if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
			return;
		}

		// Unregistered users get a bottom banner using the orange_home_recent_bottom string
		// resource; for registered users the whole bottom ad layout is hidden.
		if (!SubscriptionPlanService.hasRegistered()) {
			FrameLayout adContainer = view.findViewById(R.id.adViewContainerBottom);
			BannerAdsInstance bottomBannerAds = new BannerAdsInstance(activity, adContainer, R.string.orange_home_recent_bottom);
			bottomBannerAds.setup();
		} else {
			LinearLayout layout = view.findViewById(R.id.layoutAdViewContainerBottom);
			layout.setVisibility(View.GONE);
		}
	}

}
