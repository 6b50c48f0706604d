/*
 * Shows a swipeable carousel of quotations with a randomly chosen cover image behind it, plus
 * navigation tiles that open the quotation category and chart screens. Each onResume rebuilds the
 * views: ads, tiles, and a ViewPager2 whose adapter reads the static dataListHighlight list. The
 * first batch comes from a seven-day cache or a Firestore-backed search filtered by up to three
 * favourite subjects, and is shuffled on a background thread. Later batches are fetched page by
 * page as the user nears the end. The list, paging cursor, selected index and adapter are static,
 * so they outlive the activity and are reused when it opens again.
 */
package com.nortazo.orange.ui.quotations.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.orange.Const;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.CategoryType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.Quotations;
import com.nortazo.orange.model.RealmFavouriteSubject;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.event.OnNextPageEvent;
import com.nortazo.orange.model.event.OnPreviousPageEvent;
import com.nortazo.orange.repository.FavouriteSubjectRepository;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.quotations.activity.chart.QuotationChartActivity;
import com.nortazo.orange.ui.quotations.activity.home.highlight.HighlightQuotationsAdapter;
import com.nortazo.orange.ui.quotations.activity.subject.QuotationsAlphabetActivity;
import com.nortazo.orange.ui.quotations.activity.subject.QuotationsSubjectActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuotationsSlideShowActivity extends NoInternetBarActivity {
    /**
     * Shared by every instance and kept for the life of the process; fetchDataListHighlight skips
     * the network entirely while it holds any item.
     */
    private static List<Quotations> dataListHighlight = new ArrayList<>();

    /**
     * Cursor of the last row received, passed to the next search so it continues after that row;
     * only replaced when a batch is non-empty.
     */
    private static DocumentSnapshot lastDocument;

    /**
     * Last page selected in the pager, restored on resume so reopening the screen lands on the
     * same quotation.
     */
    private static int lastHighlightIdx = 0;
    /**
     * URL of the cover currently shown, used to skip reloading the same image.
     */
    private static String lastHighlightCover;
    private static Random quotationsCoverRandom = new Random();

    /**
     * Guards loadMorePage so only one load-more thread runs at a time.
     */
    private static AtomicBoolean isLoadingMore = new AtomicBoolean(false);

    /**
     * Kept static so showResultHighlight can refresh it before the new one is built; onDestroy
     * clears it only when this instance still owns it.
     */
    private static HighlightQuotationsAdapter highlightAdapter;

    private Activity activity;
    private FloatingActionButton btnClose;
    private ProgressBar progressHighlight;
    private LinearLayout layoutHighlight;
    private ViewPager2 viewPagerHighlight;
    private ViewPager2.OnPageChangeCallback highlightPageChangeCallback;

    /**
     * Page number sent with each search; reset to 1 by the first fetch and pre-incremented by each
     * load-more, so the first load-more requests page 2.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View wiring is left to onResume, which calls initView on every resume.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotations_slideshow);
        activity = this;
    }

    /**
     * Display View
     */
    private void initView() {
        loadAds(activity);

        this.btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // Each tile gets a fresh listener on every resume; setOnClickListener replaces the old one
        // rather than stacking.
        checkNavigation();

        // data list
        initHighlight(activity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        }));
    }

    /**
     * Returns the active network, or null when offline
     */
    private NetworkInfo getNetwork(Activity activity) {
        // getActiveNetworkInfo returns null when there is no default network, which the fetch
        // threads treat as offline.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Highlight array of data
     */
    private void initHighlight(Activity activity, Handler handler) {
        progressHighlight = activity.findViewById(R.id.progressHighlight);
        layoutHighlight = activity.findViewById(R.id.layoutHighlight);

        // Runs before the adapter is created here. With a non-empty static list, it updates the
        // adapter kept from an earlier open, if any.
        showResultHighlight();
        // Builds the pager and then fetches data, which returns at once when the static list
        // already has items.
        initDataListHighlight(activity, handler);
    }

    private void initDataListHighlight(Activity activity, Handler activityHandler) {
        viewPagerHighlight = activity.findViewById(R.id.highlightContainer);
        // The adapter holds the static list, so items added elsewhere show up after
        // notifyDataSetChanged.
        highlightAdapter = new HighlightQuotationsAdapter(this, dataListHighlight, viewPagerHighlight);
        viewPagerHighlight.setAdapter(highlightAdapter);
        // Keeps three pages on each side built, so neighbours are ready while peeking and swiping.
        viewPagerHighlight.setOffscreenPageLimit(3);
        // With clipping off, the neighbouring pages stay visible at the pager's edges.
        viewPagerHighlight.setClipChildren(false);
        viewPagerHighlight.setClipToPadding(false);
        // Child 0 of a ViewPager2 is its inner RecyclerView; turning off its overscroll removes
        // the edge glow.
        viewPagerHighlight.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Adds 20 pixels of space between adjacent pages.
        compositePageTransformer.addTransformer(new MarginPageTransformer(20));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                try {
                    // Scales pages by distance from centre: position 0 gives r = 1 and height
                    // 0.99, position ±1 gives r = 0 and height 0.85, so side pages look smaller.
                    float r = 1 - Math.abs(position);
                    page.setScaleY(0.85f + r * 0.14f);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        viewPagerHighlight.setPageTransformer(compositePageTransformer);
        viewPagerHighlight.setCurrentItem(lastHighlightIdx);
        // Within one activity the pager view persists across resumes, so the callback from the
        // previous resume is removed before a new one is added; otherwise each resume would stack
        // another listener.
        if (highlightPageChangeCallback != null) {
            viewPagerHighlight.unregisterOnPageChangeCallback(highlightPageChangeCallback);
        }
        highlightPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                try {
                    int index = viewPagerHighlight.getCurrentItem();
                    lastHighlightIdx = index;
                    // Starts a load-more when one of the last two items is selected: with 5 items,
                    // index 3 passes (3 > 2) and index 2 does not.
                    if (index > (dataListHighlight.size() - 3)) {
                        loadMorePage();
                    }
                    changeHighlightBlurBackground();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        };
        viewPagerHighlight.registerOnPageChangeCallback(highlightPageChangeCallback);
        fetchDataListHighlight(activityHandler);
    }

    private void changeHighlightBlurBackground() {
        // Both values come from remote settings: a format string with one integer slot and the
        // number of available images.
        String imageUrlTemplate = ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_URL") ? (String) ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_URL") : null;
        Double imageSize = ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_SIZE") ? (Double) ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_SIZE") : null;
        // Picks a random image in 1..size: with size 10, nextInt gives 0..9 and the URL gets
        // 1..10. Exceptions here, such as a missing setting, are logged by the callers.
        int nextIdx = quotationsCoverRandom.nextInt(imageSize.intValue());
        String imageBg = String.format(imageUrlTemplate, nextIdx + 1);
        // The random pick can repeat the current image; returning early avoids a needless Glide
        // reload.
        if (imageBg.equals(lastHighlightCover)) {
            return;
        }
        lastHighlightCover = imageBg;

        ImageView imageView = activity.findViewById(R.id.imgCover);
        // Glide uses the application context, so the request follows the application lifecycle
        // rather than this activity's.
        Glide.with(activity.getApplicationContext())
                .load(imageBg)
                .apply(GlideConst.defaultRequestOptions())
                .error(R.drawable.default_image)
                .fallback(R.drawable.default_image)
                .into(imageView);
    }

    /**
     * Display array of highlight data
     */
    private void showResultHighlight() {
        // An empty list hides the whole section, including before the first fetch completes.
        if (CollectionUtils.isEmpty(dataListHighlight)) {
            layoutHighlight.setVisibility(View.GONE);
            return;
        }

        // On the first call after a cold start the adapter is still null; on reopen it is the old
        // instance's adapter, refreshed before initDataListHighlight replaces it.
        if (highlightAdapter != null) {
            highlightAdapter.setDataList(dataListHighlight);
            highlightAdapter.notifyDataSetChanged();
        }

        layoutHighlight.setVisibility(View.VISIBLE);
        try {
            changeHighlightBlurBackground();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Highlight array
     */
    private void fetchDataListHighlight(Handler activityHandler) {
        // if has data then return
        if (!CollectionUtils.isEmpty(dataListHighlight)) {
            // The handler gets a message even when nothing is fetched, matching the message sent
            // when the thread finishes.
            activityHandler.sendMessage(new Message());
            return;
        }

        // show process bar
        progressHighlight.setVisibility(View.VISIBLE);

        // Network and cache work runs off the UI thread; view changes are posted back with
        // runOnUiThread.
        Thread bgThread = new Thread() {
            @Override
            public void run() {
                try {
                    // check internet
                    NetworkInfo network = getNetwork(activity);
                    if (network == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        activityHandler.sendMessage(new Message());
                        return;
                    }

                    // favourite subjects
                    FavouriteSubjectRepository favouriteSubjectRepository = new FavouriteSubjectRepository(MyApplication.getAppContext().getApplicationContext());
                    // Uses at most the first three favourite subject ids as a category filter for
                    // the first batch only; load-more queries have no category filter.
                    Page<RealmFavouriteSubject> subjectPage = favouriteSubjectRepository.getAll(0, Const.PAGE_SIZE_3);
                    List<String> categoryIdList = new ArrayList<>();
                    for (RealmFavouriteSubject favouriteSubject : subjectPage.getRows()) {
                        categoryIdList.add(favouriteSubject.getId());
                    }

                    page = 1;

                    // A cached first batch younger than seven days is reused under this key.
                    // Otherwise a fresh search result is stored under it, so the next open within
                    // that period avoids the network.
                    Page<Quotations> objPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_DANH_NGON_HIGHLIGHT", Const.SEVEN_DAY, new TypeToken<List<Quotations>>() {
                    });
                    if (objPage == null) {
                        objPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchQuotationsNewest(null, null, categoryIdList, BookType.quotations.name(), null, page, Const.PAGE_SIZE_5, lastDocument, SearchMode.ALMOST);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_DANH_NGON_HIGHLIGHT", objPage.getRows());
                    }

                    // mix data from cache
                    List<Quotations> cacheList = objPage.getRows();
                    // The batch is shuffled on every open, so cached data still appears in a
                    // different order.
                    List<Quotations> mixList = mixCacheQuotations(cacheList);
                    // Items are appended on this background thread before the UI update is posted,
                    // so the adapter sees them when showResultHighlight runs.
                    addDataItem(mixList, false);
                    if (objPage.getRows().size() > 0) {
                        lastDocument = objPage.getLast();
                    }

                    // update ui
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResultHighlight();
                            progressHighlight.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on every exit path, including the offline return and exceptions, so the
                    // spinner never stays on.
                    hideProgressBar(progressHighlight);
                    activityHandler.sendMessage(new Message());
                }
            }
        };
        bgThread.start();
    }

    private void loadMorePage() {
        // if is loading more then ignore
        if (!isLoadingMore.compareAndSet(false, true)) {
            return;
        }

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // check internet
                    NetworkInfo network = getNetwork(activity);
                    if (network == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        // The flag is cleared on each exit path (offline, success, exception); any
                        // path that skipped it would block further loading.
                        isLoadingMore.set(false);
                        return;
                    }
                    final Page<Quotations> objPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchQuotationsNewest(null, null, null, BookType.quotations.name(), null, ++page, Const.PAGE_SIZE_5, lastDocument, SearchMode.ALMOST);
                    if (objPage.getRows().size() > 0) {
                        lastDocument = objPage.getLast();
                    }

                    // update ui
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Adding on the UI thread keeps the list change and
                            // notifyDataSetChanged in one step for the adapter; duplicates are
                            // dropped by addDataItem.
                            addDataItem(objPage.getRows(), false);
                            showResultHighlight();
                            // Cleared only after the new items are shown, so a page change during
                            // the update cannot start a second fetch for the same tail.
                            isLoadingMore.set(false);
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    isLoadingMore.set(false);
                }
            }
        };
        t.start();
    }

    private void checkNavigation() {
        LinearLayout layoutNavChuDe = activity.findViewById(R.id.layoutNavChuDe);
        LinearLayout layoutNavHanVan = activity.findViewById(R.id.layoutNavHanVan);
        LinearLayout layoutNavNgonTinh = activity.findViewById(R.id.layoutNavNgonTinh);
        LinearLayout layoutNavCaDao = activity.findViewById(R.id.layoutNavCaDao);
        LinearLayout layoutNavBxh = activity.findViewById(R.id.layoutNavBxh);

        // The first tile opens the alphabetical subject screen with the subject category type. The
        // next three open the subject screen with the topic type, each with its own parent id and
        // a localized note taken from the main activity instance.
        layoutNavChuDe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsAlphabetActivity.class);
                    bundle.putString("parentId", "845c5c6e926a2623c3465004ec979906");
                    bundle.putString("categoryType", CategoryType.subject.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_subject_alphabet"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        layoutNavHanVan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsSubjectActivity.class);
                    bundle.putString("parentId", "a6b16a4696233419c0951501e0fbf350");
                    bundle.putString("categoryType", CategoryType.topic.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_chinese"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        layoutNavNgonTinh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsSubjectActivity.class);
                    bundle.putString("parentId", "1cfe9c91de4f511110aa760a9169fd51");
                    bundle.putString("categoryType", CategoryType.topic.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_romance"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        layoutNavCaDao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsSubjectActivity.class);
                    bundle.putString("parentId", "e91eef059a29580addf8ca7c9727e778");
                    bundle.putString("categoryType", CategoryType.topic.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_proverb"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        // The chart tile starts its screen without extras.
        layoutNavBxh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {
                    Intent intent = new Intent(activity, QuotationChartActivity.class);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The whole view setup runs on each resume, creating a new adapter and re-registering
            // the page callback.
            initView();
            try { // restore last selected idx
                // Jumps to the saved index without animation; done again here because the earlier
                // setCurrentItem ran before the adapter could hold items.
                viewPagerHighlight.setCurrentItem(lastHighlightIdx, false);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNextPageEvent event) {
        try {
            // Clamped to the last item: with 5 items and current index 4, min(5, 4) keeps 4, so no
            // out-of-range page is requested.
            int index = Math.min(viewPagerHighlight.getCurrentItem() + 1, dataListHighlight.size() - 1);
            viewPagerHighlight.setCurrentItem(index);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPreviousPageEvent event) {
        try {
            // Clamped at 0, so a previous-page event on the first item stays put.
            int index = Math.max(viewPagerHighlight.getCurrentItem() - 1, 0);
            viewPagerHighlight.setCurrentItem(index);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing only between onStart and onStop means page events reach this screen only
        // while it is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Only clears the static adapter if this instance's pager still uses it, so a newer
        // instance's adapter is not nulled.
        if (viewPagerHighlight != null && viewPagerHighlight.getAdapter() == highlightAdapter) {
            highlightAdapter = null;
        }
        super.onDestroy();
    }

    private void addDataItem(Quotations item, boolean atTop) {
        if (dataListHighlight == null) {
            return;
        }

        // Duplicates are found with contains, which relies on Quotations.equals; an item already
        // present keeps its position.
        if (dataListHighlight.contains(item)) {
            return;
        }
        if (atTop) {
            dataListHighlight.add(0, item);
        } else {
            dataListHighlight.add(item);
        }
    }

    private void addDataItem(List<Quotations> items, boolean atTop) {
        for (Quotations item : items) {
            addDataItem(item, atTop);
        }
    }

    /**
     * Randomly reorders a copy by picking and removing a random element per step: for 3 items it
     * draws from 3, then 2, then 1, so each item appears once.
     */
    private List<Quotations> mixCacheQuotations(List<Quotations> list) {
        try {
            int size = list.size();
            List<Quotations> listClone = new ArrayList<>(list);
            List<Quotations> listOut = new ArrayList<>();
            Random rand = new Random();
            for (int i = 0; i < size; i++) {
                int idx = rand.nextInt(listClone.size());
                listOut.add(listClone.get(idx));
                listClone.remove(idx);
            }

            return listOut;
        } catch (Exception e) {
            // On any error the input list is returned unshuffled.
            return list;
        }
    }

    private void hideProgressBar(ProgressBar progressBar) {
        try {
            // Called from the fetch thread's finally block, so the visibility change is posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // do nothing...
        }
    }

    private void loadAds(Activity activity) {
        // if copyright filter applies to this version then skip ads
        String version = AppUtils.getVersion();
        if (ConfigCacheService.isFilterCopyright(version)) {
            return;
        }

        // if is subscription version then hide all ads
        if (SubscriptionPlanService.hasRegistered()) {
            // Subscribers get the bottom ad container hidden instead of a banner.
            LinearLayout layoutAdContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdContainerBottom.setVisibility(View.GONE);
        } else {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            // Others get a bottom banner in the frame layout, set up with this activity and the
            // related-bottom ad unit string.
            BannerAdsInstance adsInstanceBottom = new BannerAdsInstance(this, adViewContainerBottom, R.string.orange_book_related_bottom);
            adsInstanceBottom.setup();
        }
    }
}
