package com.nortazo.orange.ui.activity.requestbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.requestbook.page.PagerAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;

public class RequestBookActivity extends NoInternetBarActivity {

	private View root;
	private PagerAdapter pagerAdapter;
	private AlertDialog progressDialog;

	private ViewPager2 viewPager;
	private Activity activity;
	private TabLayout tabLayout;
	private LinearLayout layoutClose;
	public String lastCacheCoverUrl = null;
	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//hide title when class extends AppCompatActivity
		getSupportActionBar().hide();

		// Must come before init, since every findViewById call in init and loadAds looks up views
		// in this layout.
		setContentView(R.layout.activity_request_book);
		this.activity = this;
		this.init(this, savedInstanceState);

	}

	private void init(Activity activity, Bundle savedInstanceState) {
		loadAds(activity);

		this.layoutClose = activity.findViewById(R.id.layoutClose);
		this.layoutClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the tap animation on the close bar, then ends the activity.
				AlphaAnimationUtils.start(v);
				RequestBookActivity.this.finish();
			}
		});

		this.tabLayout = activity.findViewById(R.id.tabLayout);
		this.viewPager = activity.findViewById(R.id.fragmentContainer);
		this.pagerAdapter = new PagerAdapter(this);
		this.viewPager.setAdapter(this.pagerAdapter);
		// With saving off, ViewPager2 keeps no page or fragment state across recreation, so the
		// pager always starts fresh from the adapter.
		this.viewPager.setSaveEnabled(false);

		TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
		// attach() builds one tab per adapter position straight away and keeps the tabs in step
		// with the pager; each tab's text comes from pagerAdapter.getTitle.
		new TabLayoutMediator(tabLayout, this.viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
				tab.setText(RequestBookActivity.this.pagerAdapter.getTitle(position));
			}
		}).attach();

		this.doOnChangeHomeCover();
	}

	private void loadAds(Activity activity) {

		if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
			return;
		}

		// Unregistered users get a banner in the bottom frame; for registered users the whole
		// wrapping layout is hidden, so it takes no space.
		if (!SubscriptionPlanService.hasRegistered()) {

			int bId = R.string.orange_book_related_bottom;
			FrameLayout layout = activity.findViewById(R.id.adViewContainerBottom);
			BannerAdsInstance ads = new BannerAdsInstance(this, layout, bId, false);
			ads.setup();
		} else {
			LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
			layoutAdViewContainerBottom.setVisibility(View.GONE);
		}
	}
}
