/*
 * Shows an English-study screen with four navigation tiles that open a category detail screen, and
 * a grid of books from a fixed set of category ids ranked by stars, loaded page by page as the
 * user scrolls. onResume drives initView, which sets up ads and click handlers; loadData then
 * waits 500 ms on a Timer before initToday builds the grid on the UI thread. The first page comes
 * from a cache or from the search service picked for NewsProvider.TAMARIND_FIREBASE, run on a
 * worker thread. Later pages are fetched when scrolling reaches the bottom, continuing from the
 * last document snapshot. The book list, the paging cursor and the saved scroll state are static,
 * so they outlive the activity instance: a non-empty list skips the first fetch, and the layout
 * state saved in onPause is restored when the grid is rebuilt.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The screen's state is split between static fields, which persist across instances within the
 * process, and per-instance view references that are rebuilt on each resume.
 */
public class StudyEnglishActivity extends NoInternetBarActivity {

    /**
     * Category ids passed as the parent category when a navigation tile is tapped; each pairs with
     * one of the four tiles in checkNavigation.
     */
    public static String CATEGORY_TOEIC = "206c7a23c32f5ce18f4fc86c96217612";
    public static String CATEGORY_TOELF = "3da6dbe03fab4a91254acacb50d66548";
    public static String CATEGORY_EXAM = "60e1497ae9f167181e4a70763181580e";
    public static String CATEGORY_OTHER = "f15e27a2ba39b007ba94e402032f6377";

    /**
     * Groups the four navigation category ids in tile order.
     */
    public static List<String> ALL_CATEGORIES = Arrays.asList(
            CATEGORY_TOEIC,
            CATEGORY_TOELF,
            CATEGORY_EXAM,
            CATEGORY_OTHER
    );

    /**
     * Category ids whose books fill the ranked grid; the same list is passed to every
     * searchBookMostStar call, for the first page and for later ones.
     */
    public static List<String> CATEGORY_TODAY = Arrays.asList(
            "b93063d637628aefebb6fb4266bf8c1c",
            "499b21668d4d742b124c836aa1a2704c",
            "f235e67fd49555a0a340bff194b4746e",
            "d7fa40e1a41184df2ebf768c2cfb486f",
            "bccc2d508c7d896891f1812f5c4787dc",
            "638603ebab73a2b8ac204327d3dc780a",
            "4bd98144f90a8f0ba366b5ea3f02b8be",
            "315fde2f67cf3669703af33a03473497",
            "364e00d208e0dbca9fea093aa7c11c3d"
    );

    /**
     * Static so loaded books survive a new activity instance; fetchDataListToday skips the network
     * when this list already has items, and addDataItem appends only books not already contained.
     */
    private static List<Book> dataListToday = new ArrayList<>();
    /**
     * Paging cursor: the last document of the most recent non-empty page, passed to the next
     * search so it continues after it. It stays unchanged when a page comes back empty.
     */
    private static DocumentSnapshot lastToday = null;

    /**
     * Layout manager state saved in onPause and restored after the grid is rebuilt, keeping the
     * scroll position across resumes.
     */
    private static Parcelable recyclerViewStateToday;
    private FavouriteAdapter recyclerViewTodayAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerToday;

    private FloatingActionButton btnClose;
    /**
     * Page number sent with each search; it is reset to 1 before the first fetch and
     * pre-incremented on each load-more.
     */
    private int pageToday = 1;
    /**
     * Lets only one bottom-of-list fetch run at a time; it is set on the UI thread when a fetch
     * starts and cleared by the local handler in initDataListToday once the worker finishes.
     */
    private boolean isLoadingMore = false;
    public String lastCacheCoverUrl = null;

    private Activity activity;
    private Gson gson = new Gson();

    private RecyclerView recyclerViewToday;

    private ProgressBar progressToday;
    private ProgressBar progressLoadMore;

    private FloatingActionButton btnMoveToTop;

    private final Handler loadMoreHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_study_english);
        setCheckBookQuickView(true);
        activity = this;
    }

    private LinearLayout layoutToday;
    private LinearLayout layoutDownloadGuide;

    /**
     * Sets up ads, the download-guide tile and the close button, then loads content; because
     * onResume calls it, it runs again every time the screen returns.
     */
    private void initView() {
        checkShowAds(activity);
        btnClose = activity.findViewById(R.id.btnClose);
        layoutDownloadGuide = activity.findViewById(R.id.layoutDownloadGuide);

        layoutDownloadGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new  Bundle();
                    Intent intent = new Intent(StudyEnglishActivity.this.activity, EngBookDownloadGuideActivity.class);
                    intent.putExtras(bundle);
                    StudyEnglishActivity.this.activity.startActivity(intent);
                } catch (Exception exception) {
                    // A failed launch shows an error toast, posted through the event bus, instead
                    // of crashing.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        loadData();
        checkMoveToTopBtn();
    }

    /**
     * Wires the navigation tiles and cover, then delays building the grid by 500 ms. The Timer
     * fires on its own thread, so the work is posted back to the UI thread, because initToday
     * touches views and creates a Handler, which needs a Looper.
     */
    private void loadData() {
        try {
            checkNavigation();
            doOnChangeHomeCover();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(() -> {
                        try {
                            // The Handler is created on the UI thread, so it binds to the main
                            // looper; fetchDataListToday sends it a message when the first load
                            // ends.
                            initToday(activity, new Handler());
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    });
                }
            }, 500);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Binds each of the four tiles to the same flow: build a Category from its id and a localized
     * title, serialize it to JSON under the parentCategory extra, then start
     * CategoryDetailActivity. Titles are looked up through MainActivity.mainActivityInstance; any
     * exception in the handler is logged, and that tap opens nothing.
     */
    private void checkNavigation() {
        LinearLayout layoutNavToeic = activity.findViewById(R.id.layoutNavToeic);
        LinearLayout layoutNavToelf = activity.findViewById(R.id.layoutNavToelf);
        LinearLayout layoutNavExam = activity.findViewById(R.id.layoutNavExam);
        LinearLayout layoutNavReference = activity.findViewById(R.id.layoutNavReference);

        layoutNavToeic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new  Bundle();
                    String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_english_book_toeic");
                    Category category = new Category(CATEGORY_TOEIC, title);
                    // The receiving screen gets the category as a JSON string, so Category must
                    // stay serializable by Gson.
                    bundle.putString("parentCategory", new Gson().toJson(category));
                    Intent intent = new Intent(StudyEnglishActivity.this.activity, CategoryDetailActivity.class);
                    intent.putExtras(bundle);
                    StudyEnglishActivity.this.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavToelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new  Bundle();
                    String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_english_book_toelf");
                    Category category = new Category(CATEGORY_TOELF, title);
                    bundle.putString("parentCategory", new Gson().toJson(category));
                    Intent intent = new Intent(StudyEnglishActivity.this.activity, CategoryDetailActivity.class);
                    intent.putExtras(bundle);
                    StudyEnglishActivity.this.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new  Bundle();
                    String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_english_book_exam");
                    Category category = new Category(CATEGORY_EXAM, title);
                    bundle.putString("parentCategory", new Gson().toJson(category));
                    Intent intent = new Intent(StudyEnglishActivity.this.activity, CategoryDetailActivity.class);
                    intent.putExtras(bundle);
                    StudyEnglishActivity.this.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutNavReference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new  Bundle();
                    String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_english_book_other");
                    Category category = new Category(CATEGORY_OTHER, title);
                    bundle.putString("parentCategory", new Gson().toJson(category));
                    Intent intent = new Intent(StudyEnglishActivity.this.activity, CategoryDetailActivity.class);
                    intent.putExtras(bundle);
                    StudyEnglishActivity.this.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * A tap jumps the grid to its first item and hides the button after a 2000 ms delay posted to
     * the main looper.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // recyclerViewToday is assigned only after the 500 ms delay in loadData, so a
                    // tap before then throws and is logged.
                    recyclerViewToday.scrollToPosition(0);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 2000);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns null when no network is active; fetchDataListToday relies on that to show the
     * no-internet dialog.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return conn.getActiveNetworkInfo();
    }

    /**
     * Looks up the section views, builds the grid, then shows whatever dataListToday already
     * holds. On a fresh start the list is empty, so the section stays hidden until the worker's UI
     * callback calls showResultToday again.
     */
    private void initToday(Activity activity, Handler handler) {
        layoutToday = activity.findViewById(R.id.layoutToday);
        progressToday = activity.findViewById(R.id.progressToday);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        initDataListToday(activity, handler);
        showResultToday();
    }

    /**
     * Hides the whole section when there are no books; otherwise it hands the shared list to the
     * adapter, refreshes it and reveals the section.
     */
    private void showResultToday() {
        if (CollectionUtils.isEmpty(dataListToday)) {
            layoutToday.setVisibility(View.GONE);
            return;
        }

        recyclerViewTodayAdapter.setDataList(dataListToday);
        recyclerViewTodayAdapter.notifyDataSetChanged();

        layoutToday.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the grid on every call. The column count comes from UIUtils, a FavouriteAdapter is
     * built over the shared static list, and a scroll listener loads the next page at the bottom.
     * It then starts the first fetch, which only sends a message when data already exists, and
     * restores any saved layout state.
     */
    private void initDataListToday(Activity activity, Handler handler) {
        recyclerViewToday = activity.findViewById(R.id.recyclerViewToday);
        int mNoOfColumns = UIUtils.calcNumOfItemsFavourite(this.activity);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(this.activity, mNoOfColumns);
        recyclerViewToday.setLayoutManager(layoutManager);
        recyclerViewTodayAdapter = new FavouriteAdapter(this.activity, dataListToday, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewToday.setAdapter(recyclerViewTodayAdapter);
        recyclerViewLayoutManagerToday = recyclerViewToday.getLayoutManager();

        // Created on the UI thread; the worker messages it in finally, so the loading flag and
        // spinner are reset on the UI thread whether the fetch succeeded or threw.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                isLoadingMore = false;
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        // Clearing first keeps listeners from stacking, since this method runs again every time
        // initView does.
        recyclerViewToday.clearOnScrollListeners();
        recyclerViewToday.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) returning false means the list cannot move further down,
                // so it is at the bottom; together with isLoadingMore this starts at most one
                // fetch at a time.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // pageToday is pre-incremented, so after the first page (1) this
                                // asks for page 2, then page 3, while lastToday carries the cursor
                                // from the previous page. The page size is 25 on tablets and 15
                                // otherwise.
                                Page<Book> pageResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchBookMostStar(null, null, CATEGORY_TODAY,
                                                null, null, ++pageToday, getPageSize(), lastToday, SearchMode.ALMOST);
                                // Only a non-empty page moves the cursor, so an empty result
                                // leaves lastToday at the last real item.
                                if (pageResult.getRows().size() > 0) {
                                    lastToday = pageResult.getLast();
                                }

                                // The list change and adapter refresh run on the UI thread,
                                // because the adapter reads dataListToday.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(dataListToday, pageResult.getRows(), false);
                                        recyclerViewTodayAdapter.notifyDataSetChanged();
                                        showResultToday();
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();
                }
                // Posted on every scroll-state change, not only at the bottom; onMessageEvent uses
                // it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        fetchDataListToday(handler);
        try {
            // The state is saved by onPause and is null on the first visit in the process.
            if (recyclerViewStateToday != null) {
                recyclerViewLayoutManagerToday.onRestoreInstanceState(recyclerViewStateToday);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Loads the first page off the UI thread, preferring cached rows stored under a fixed key;
     * otherwise it runs the live search and caches its rows. chainedHandler is messaged when the
     * load ends, including on the already-loaded, no-network and exception paths.
     */
    private void fetchDataListToday(Handler chainedHandler) {
        // Because dataListToday is static, returning to the screen reuses it without any cache or
        // network call.
        if (!CollectionUtils.isEmpty(dataListToday)) {
            // data already loaded
            chainedHandler.sendMessage(new Message());
            return;
        }

        progressToday.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo network = getNetwork(activity);
                    if (network == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        chainedHandler.sendMessage(new Message());
                        return;
                    }

                    // Reset before loading so the next load-more asks for page 2.
                    pageToday = 1;
                    Page<Book> pageResult = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_MOST_STAR_STUDY_ENGLISH_", Const._1_HOUR, new TypeToken<List<Book>>() {});
                    // A null cache result falls through to the live search, whose rows are then
                    // saved under the same key for the next load.
                    if (pageResult == null) {
                        pageResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchBookMostStar(null, null, CATEGORY_TODAY,
                                        null, null, pageToday, getPageSize(), lastToday, SearchMode.ALMOST);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_MOST_STAR_STUDY_ENGLISH_", pageResult.getRows());
                    }
                    final List<Book> rows = pageResult.getRows();
                    // Same rule as load-more: only a non-empty page sets the cursor.
                    if (pageResult.getRows().size() > 0) {
                        lastToday = pageResult.getLast();
                    }

                    // progressToday is hidden here and again by hideProgressBar in finally, which
                    // also covers the exception path.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(dataListToday, rows, false);
                            recyclerViewTodayAdapter.notifyDataSetChanged();
                            showResultToday();
                            progressToday.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressToday);
                    chainedHandler.sendMessage(new Message());
                }
            }
        };
        thread.start();
    }

    /**
     * Saves the grid's scroll state into the static field so the next initDataListToday, even in a
     * new instance, can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManagerToday != null) {
                recyclerViewStateToday = recyclerViewLayoutManagerToday.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            initView();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        // Registration spans onStart to onStop, so onMessageEvent is delivered only while the
        // screen is started.
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Skips a null list and any book already present by equals, so overlapping pages do not add a
     * book twice; isPrepend chooses insertion at the head or the tail.
     */
    private void addDataItem(List<Book> dataList, Book newItem, boolean isPrepend) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(newItem)) {
            return;
        }

        if (isPrepend) {
            dataList.add(0, newItem);
        } else {
            dataList.add(newItem);
        }
    }

    /**
     * Adds items in order; with isPrepend true each one goes to index 0, so a batch [a, b] ends up
     * as b, a at the head.
     */
    private void addDataItem(List<Book> dataList, List<Book> newItemList, boolean isPrepend) {
        for (Book data : newItemList) {
            addDataItem(dataList, data, isPrepend);
        }
    }

    /**
     * Applies the same skip-and-insert rule as addDataItem to Category lists.
     */
    private void addDataItemCategory(List<Category> dataList, Category newItem, boolean isPrepend) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(newItem)) {
            return;
        }

        if (isPrepend) {
            dataList.add(0, newItem);
        } else {
            dataList.add(newItem);
        }
    }

    private void addDataItemCategory(List<Category> dataList, List<Category> newItemList, boolean isPrepend) {
        for (Category data : newItemList) {
            addDataItemCategory(dataList, data, isPrepend);
        }
    }

    /**
     * Posts the hide to the UI thread so worker threads can call it; any exception while posting
     * is swallowed.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Tablets, per the isTablet boolean resource, get Const.PAGE_SIZE_25 and others
     * Const.PAGE_SIZE_15; Const.PAGE_SIZE_15 is also the fallback if the resource lookup throws.
     */
    private int getPageSize() {
        try {
            if (getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_25;
            }
            return Const.PAGE_SIZE_15;
        } catch (Exception any) {
            return Const.PAGE_SIZE_15;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            if (!recyclerViewToday.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Does nothing when ConfigCacheService filters the current app version. Otherwise users
     * without a subscription get a bottom banner, and subscribers have the banner's container
     * layout hidden.
     */
    private void checkShowAds(Activity thisActivity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        // check user has subscribed?
        if (!SubscriptionPlanService.hasRegistered()) {
            // no subscription
            FrameLayout adViewContainer = thisActivity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAds = new BannerAdsInstance(this.activity, adViewContainer, R.string.orange_home_top_bottom);
            bannerAds.setup();
        } else {
            LinearLayout layoutAdViewContainer = thisActivity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainer.setVisibility(View.GONE);
        }
    }

}
