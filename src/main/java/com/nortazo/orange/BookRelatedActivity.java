/*
 * Shows a tabbed screen for a category or author relation, driven by intent extras. The extras
 * give the related type, a JSON list of ids, an optional parent id, a note, a title-prefix switch
 * and a starting tab. onCreate copies the extras into fields, and init then uses them for the
 * title, the up button, the tab pager and the category filter icon. lastTab tracks the selected
 * tab for both the first page shown and the filter event. The filter icon reflects selections kept
 * in a static map and is refreshed each time an apply-filter event arrives.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.TopTypeEnum;
import com.nortazo.orange.model.categoryfilter.CategoryFilterType;
import com.nortazo.orange.model.event.OnApplyCategoryFilterEvent;
import com.nortazo.orange.model.event.OnShowCategoryTypeFilterEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.activity.bookrelated.BookRelatedExt;
import com.nortazo.orange.ui.activity.bookrelated.CategoryFilterDialog;
import com.nortazo.orange.ui.activity.bookrelated.page.PagerAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookRelatedActivity extends NoInternetBarActivity {

    private LinearLayout layoutClose;
    private View root;

    private RelatedTypeEnum relatedType;

    /**
     * These ids are parsed from the relatedId extra as a JSON string list. They feed the pager
     * adapter, the filter type and the up button check.
     */
    private List<String> relatedIds;

    /**
     * Set only when the extra is present; the up button needs it to be non-blank.
     */
    private String relatedParentId;

    /**
     * Defaults to empty, so the title falls back to the prefix alone.
     */
    private String relatedNote = "";

    /**
     * When false, the title shows only the note, without the genre or author prefix.
     */
    private boolean relatedPrefixEnable = true;

    private Activity activity;

    private FloatingActionButton btnClose;
    private LinearLayout layoutUp;

    private TextView txtTitle;
    private TabLayout tabLayout;

    private ViewPager2 viewPager;

    private PagerAdapter pagerAdapter;

    private BookRelatedViewModel viewModel;

    private AlertDialog progressDialog;

    public  String lastCacheCoverUrl = null;

    private Gson gson = new Gson();

    /**
     * Index of the selected page. It starts at 1 when the screen is opened with the star top type,
     * follows page changes, and is sent with the filter event.
     */
    private int lastTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_related_parent);
        activity = this;
        Bundle extras = getIntent().getExtras();
        // valueOf throws on a name outside the enum, so callers must pass an exact constant name.
        relatedType = RelatedTypeEnum.valueOf((String)extras.get("relatedType"));
        relatedIds = JsonUtils.jsonToObject((String)extras.get("relatedId"), new TypeToken<List<String>>() {});
        if(extras.containsKey("relatedParentId")) {
            relatedParentId = (String) extras.get("relatedParentId");
        }
        if(extras.containsKey("relatedNote")) {
            relatedNote = (String) extras.get("relatedNote");
        }
        if(extras.containsKey("relatedPrefixEnable")) {
            relatedPrefixEnable = (Boolean) extras.get("relatedPrefixEnable");
        }
        // Calling equals on the constant handles a missing topType extra without a null check.
        if(TopTypeEnum.star.name().equals(extras.get("topType"))) {
            lastTab = 1;
        }
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {

        loadAds(activity);

        layoutClose = activity.findViewById(R.id.layoutClose);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        // Only CATEGORY uses the genre title; every other type uses the author title. With the
        // prefix on and the note Fiction, the text reads "genre title: Fiction"; with a blank note
        // it is just the genre title.
        String title = RelatedTypeEnum.CATEGORY == relatedType ? (new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_genre")) : (new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_author"));
        String note = relatedNote;
        // The prefix separator is only shown when a note follows it
        txtTitle.setText((relatedPrefixEnable ? title + (StringUtils.isNotBlank(note) ? ": " : "") : "") + note);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        checkLayoutUp(activity);

        tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);
        pagerAdapter = new PagerAdapter(this, relatedType, relatedIds);
        viewPager.setAdapter(pagerAdapter);
        // With state saving off, the starting page comes from lastTab below rather than from saved
        // view state.
        viewPager.setSaveEnabled(false);

        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        // The mediator is attached after setAdapter, and it takes each tab's text from the
        // adapter's title for that position.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        }).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                lastTab = position;
            }
        });

        // Jumps without animation to the tab chosen in onCreate.
        viewPager.setCurrentItem(lastTab, false);
        checkCategoryFilter(activity);
        doOnChangeHomeCover();
    }

    private void loadAds(Activity activity) {
        loadAdmobAds(activity);
    }

    private void loadAdmobAds(Activity activity) {
        LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }
        Boolean showAds = ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_BOOK_RELATED") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_BOOK_RELATED") : false;
        if(!showAds) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }
        if(!SubscriptionPlanService.hasRegistered()) {
            layoutAdViewContainerBottom.setVisibility(View.VISIBLE);
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            // Collapsible mode defaults to on when the setting is absent.
            Boolean enableCollapsibleAdsBookRelatedScreen = ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_RELATED_SCREEN") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_RELATED_SCREEN") : true;
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adContainerView, R.string.orange_book_related_bottom,
                    enableCollapsibleAdsBookRelatedScreen);
            bannerAdsInstance.setup();
        } else {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    private void checkCategoryFilter(Activity activity) {
        try {
            TextView txtFilterBadgeCount = activity.findViewById(R.id.txtFilterBadgeCount);
            ImageView imageViewFilter = activity.findViewById(R.id.imageViewFilter);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                imageViewFilter.setVisibility(View.GONE);
                txtFilterBadgeCount.setVisibility(View.GONE);
                return;
            }
            final CategoryFilterType categoryFilterType = BookRelatedExt.calcType(this.relatedType, this.relatedIds);
            if (CategoryFilterType.UNSUPPORT == categoryFilterType) {
                imageViewFilter.setVisibility(View.GONE);
                txtFilterBadgeCount.setVisibility(View.GONE);
                return;
            }

            // Selections sit in a static map keyed by filter type, shared by every instance of
            // this screen; with two selected items the badge reads 2.
            if (CategoryFilterDialog.selectedDataListByType.containsKey(categoryFilterType) && CategoryFilterDialog.selectedDataListByType.get(categoryFilterType).size() > 0) {
                imageViewFilter.setVisibility(View.VISIBLE);
                txtFilterBadgeCount.setVisibility(View.VISIBLE);
                txtFilterBadgeCount.setText("" + CategoryFilterDialog.selectedDataListByType.get(categoryFilterType).size());
                txtFilterBadgeCount.setText("" + CategoryFilterDialog.selectedDataListByType.get(categoryFilterType).size());
                imageViewFilter.setColorFilter(ContextCompat.getColor(this.activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            } else {
                imageViewFilter.setVisibility(View.VISIBLE);
                txtFilterBadgeCount.setVisibility(View.GONE);
                imageViewFilter.setColorFilter(ContextCompat.getColor(this.activity, R.color.colorText), PorterDuff.Mode.SRC_IN);
            }

            // The listener is replaced on each refresh and posts the filter type together with the
            // current tab index.
            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBusUtils.post(new OnShowCategoryTypeFilterEvent(categoryFilterType, lastTab));
                }
            });

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The up button shows only for a CATEGORY screen with exactly one id and a non-blank parent
     * id.
     */
    private void checkLayoutUp(Activity activity) {

         layoutUp = activity.findViewById(R.id.layoutUp);

        if(RelatedTypeEnum.CATEGORY == relatedType) {
            if (!CollectionUtils.isEmpty(this.relatedIds) && this.relatedIds.size() == 1) {
                if (StringUtils.isNotBlank(this.relatedParentId)) {
                    layoutUp.setVisibility(View.VISIBLE);
                } else {
                    layoutUp.setVisibility(View.GONE);
                }
            } else {
                layoutUp.setVisibility(View.GONE);
            }
        } else {
            layoutUp.setVisibility(View.GONE);
        }

        layoutUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // The parent lookup runs on a new thread to keep the query off the main thread. An
                // empty result opens nothing; otherwise the first category goes as JSON under
                // parentCategory to CategoryDetailActivity.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<Category> parentCategories = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .getCategories(Arrays.asList(relatedParentId));
                            if(!CollectionUtils.isEmpty(parentCategories)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("parentCategory", new Gson().toJson(parentCategories.get(0)));
                                Intent intent = new Intent(activity, CategoryDetailActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Runs on the main thread after a filter is applied, refreshing the icon and the badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnApplyCategoryFilterEvent event){
        try {
            checkCategoryFilter(activity);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
