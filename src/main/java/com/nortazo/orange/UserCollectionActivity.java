/*
 * Opens a tabbed screen of related items described by the launching intent. onCreate reads the
 * related type, a JSON list of ids, an optional note and a prefix flag from the extras, then calls
 * init, which depends on those fields being set. init sets the title, close button and bottom ad
 * area, then gives a ViewPager2 an adapter built from the type and ids. A TabLayoutMediator labels
 * each tab from the adapter's titles.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.activity.publiccollection.page.PagerAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserCollectionActivity extends NoInternetBarActivity {

    private View root;
    private Activity activity;
    private AlertDialog progressDialog;

    private FloatingActionButton btnClose;
    private TextView txtTitle;

    private PagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private RelatedTypeEnum relatedType;
    private List<String> relatedIds;
    private String relatedNote = "";
    private boolean relatedPrefixEnable = true;

    private BookRelatedViewModel viewModel;

    public String lastCacheCoverUrl = null;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_user_collection_parent);

        activity = this;

        Bundle bundle = getIntent().getExtras();
        // Enum.valueOf throws if the extra is absent or does not match a constant name, so the
        // caller must pass the exact name.
        this.relatedType = RelatedTypeEnum.valueOf((String) bundle.get("relatedType"));
        // The relatedId extra holds a JSON array of strings, which is handed unchanged to the
        // pager adapter.
        this.relatedIds = JsonUtils.jsonToObject((String) bundle.get("relatedId"), new TypeToken<List<String>>() {
        });
        // Both remaining extras are optional; without them the note stays empty and the prefix
        // stays enabled.
        if (bundle.containsKey("relatedNote")) {
            this.relatedNote = (String) bundle.get("relatedNote");
        }
        if (bundle.containsKey("relatedPrefixEnable")) {
            this.relatedPrefixEnable = (Boolean) bundle.get("relatedPrefixEnable");
        }

        init(activity, savedInstanceState);
    }

    private void init(Activity context, Bundle savedInstanceState) {
        loadAds(context);

        // close button
        btnClose = context.findViewById(R.id.btnClose);
        txtTitle = context.findViewById(R.id.txtTitle);
        // The title text is looked up by resource name through the main activity's static
        // instance, not through this activity.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String collectionTitle =
                langUtils.getStringResourceByName("title_nav_collection");
        String noteShow = relatedNote;
        // The collection title is only prefixed when enabled; ": " separates it from a non-blank note
        String prefix = "";
        if (relatedPrefixEnable) {
            prefix = collectionTitle + (StringUtils.isNotBlank(noteShow) ? ": " : "");
        }
        // For example, title "Collection" with note "Sci-fi" gives "Collection: Sci-fi"; a blank
        // note gives "Collection"; with the prefix disabled only "Sci-fi" is shown.
        txtTitle.setText(prefix + noteShow);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // TabLayout
        tabLayout = context.findViewById(R.id.tabLayout);
        viewPager = context.findViewById(R.id.fragmentContainer);

        pagerAdapter = new PagerAdapter(UserCollectionActivity.this, relatedType, relatedIds);
        viewPager.setAdapter(pagerAdapter);
        // With saving disabled, ViewPager2 does not restore its own state, so after recreation the
        // pages come from the adapter set just above.
        viewPager.setSaveEnabled(false);

        TabLayout tabLayout = context.findViewById(R.id.tabLayout);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        });
        // Without attach the tab strip stays empty; attaching creates one tab per adapter page and
        // keeps tab selection and swiping in step.
        tabLayoutMediator.attach();

        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    private void loadAds(Activity context) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        // Unregistered users get a banner in the bottom container, while registered users have the
        // whole bottom ad layout hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainer = context.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(
                    UserCollectionActivity.this,
                    adViewContainer,
                    R.string.orange_book_related_bottom,
                    true
            );
            bannerAdsInstance.setup();
        } else {
            LinearLayout showAd = context.findViewById(R.id.layoutAdViewContainerBottom);
            showAd.setVisibility(View.GONE);
        }

    }

}
