/*
 * Shows a scrollable, wrapping grid of authors, loading the first page when the screen resumes and
 * further pages when the user scrolls to the bottom. Network and cache work runs on plain
 * background threads, and each result is handed back to the UI thread through runOnUiThread before
 * it touches dataList or the adapter. dataList is shared with AuthorLargeAdapter, and the page and
 * lastDocument fields carry the paging cursor from one request to the next. Scroll-state changes
 * post an event on the event bus, and the activity receives that event while started to show or
 * hide the move-to-top button.
 */
package com.nortazo.orange.ui.activity.authorpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.AuthorSortType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.authorpage.listview.AuthorLargeAdapter;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be created through onCreate, which sets the layout before init looks up views. Every view
 * field below is null until then.
 */
public class AuthorPageActivity extends NoInternetBarActivity {

    /**
     * Kept so background threads can post UI work back through runOnUiThread and reach the
     * activity context.
     */
    private Activity activity;

    private FloatingActionButton btnClose;
    private FloatingActionButton btnMoveToTop;

    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult, progressLoadMore;
    private TextView txtNoData;

    private BookRelatedViewModel viewModel;

    private RecyclerView recyclerView;
    private AuthorLargeAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Written in onPause from the layout manager; initDataList restores it only when it is
     * non-null.
     */
    private Parcelable recyclerViewState;

    private AlertDialog progressDialog;

    /**
     * Reset to 0 by fetchDataList and pre-incremented before each load-more request, so the first
     * scroll to the bottom asks for page 1, then 2, and so on.
     */
    private int page = 1;
    /**
     * Cursor passed to each search; it holds the last snapshot of the most recent page that
     * returned at least one row.
     */
    private DocumentSnapshot lastDocument = null;

    /**
     * The same list instance is handed to the adapter. It only grows, through addDataItem, which
     * skips entries already contained by equals.
     */
    private List<Author> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;

    /**
     * True while a load-more request is running. Read and written on the UI thread only.
     */
    private boolean loadingMore = false;

    private View root;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_author_page);
        activity = this;

        init(this);
    }

    /**
     * Order matters: views are looked up before initDataList wires the list, and showResult(false)
     * then hides the empty result layout without touching the no-data text.
     */
    private void init(Activity activity) {

        loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);

        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);

        btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        initDataList(activity);
        showResult(false);

        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }

    /**
     * Each tap waits 50 ms, then smooth-scrolls to item 0. SNAP_TO_START aligns that item's top
     * with the top of the list instead of stopping once it is merely visible.
     */
    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }, 50);
            }
        });
    }


    /**
     * With an empty list the result layout is hidden; otherwise the adapter gets the list again
     * and is redrawn. The flag limits when the no-data text changes: init passes false so nothing
     * is shown before loading, and the first fetch passes true.
     */
    private void showResult(boolean flagCheckNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (flagCheckNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Discards recycled view holders so every visible row is rebound from fresh views
            // after the data changes.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (flagCheckNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);

        // Wrapping lets author items flow onto new rows instead of a single column.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(activity);
        layoutManager.setFlexWrap(FlexWrap.WRAP);

        recyclerView.setLayoutManager(layoutManager);

        recyclerViewAdapter = new AuthorLargeAdapter(activity, activity, this.dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the UI thread during onCreate, so handleMessage runs on the main looper. The
        // load-more thread sends it a message from its finally block, so the spinner and
        // loadingMore flag are cleared whether the request succeeded or threw.
        Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // reached the bottom: load the next page
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    // Set before the thread starts, so later scroll-state changes during the same
                    // request do not start a second one.
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {

                                // Uses the stored sort setting or falls back to
                                // AuthorSortType.name. AuthorSortType.valueOf throws for a string
                                // that matches no constant; the catch below then logs it and this
                                // load-more adds nothing.
                                String sortType = ConfigCacheService.hasSettingKey("SETTING_AUTHOR_SORT_TYPE") ? (String) ConfigCacheService.getSettingValue("SETTING_AUTHOR_SORT_TYPE") : AuthorSortType.name.name();
                                Page<Author> data = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchAuthorHavingDesc(++page, Const.PAGE_SIZE_20, AuthorSortType.valueOf(sortType), lastDocument);
                                // An empty page leaves the cursor unchanged.
                                if (data.getRows().size() > 0) {
                                    lastDocument = data.getLast();
                                }

                                // List and adapter changes must happen on the UI thread, so the
                                // rows are appended there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(data.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // Posted on every scroll-state change, whether or not a page load started;
                // onMessageEvent uses it to update the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            if (this.recyclerViewState != null) {
                //restore recycler view at same position
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    // ====== get current network ======================================================================================
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    // ====== onPause ==================================================================================================
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                //save current scroll position
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    // ====== onResume =================================================================================================
    @Override
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    /**
     * Runs only when dataList is empty. It shows the spinner, then loads page 0 on a background
     * thread, from the cache when possible.
     */
    private void fetchDataList() {
        if (CollectionUtils.isEmpty(dataList))
        {
            progressDialog = new SpotsDialog(activity, R.style.Custom);

            progressSearchResult.setVisibility(View.VISIBLE);
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Offline: the error dialog is shown on the UI thread and no search is
                        // made; the finally block still hides the spinner.
                        if (getNetwork(activity) == null) {
                            progressDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_error_no_internet");
                                }
                            });
                        } else {
                            String sortType = ConfigCacheService.hasSettingKey("SETTING_AUTHOR_SORT_TYPE") ? (String) ConfigCacheService.getSettingValue("SETTING_AUTHOR_SORT_TYPE") : AuthorSortType.name.name();

                            // Restarting at 0 makes the next load-more request page 1.
                            page=0;

                            INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            // use the cached first page if still valid, otherwise fetch and cache it
                            Page<Author> data = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_AUTHOR_PAGE", Const.ONE_DAY, new TypeToken<List<Author>>() {
                            });
                            // On a cache miss the first page is searched, the cursor is updated
                            // from it, and its rows are saved under the same key for later loads.
                            if (data == null) {
                                data = service.searchAuthorHavingDesc(page, Const.PAGE_SIZE_20, AuthorSortType.valueOf(sortType), lastDocument);
                                if (data.getRows().size() > 0) {
                                    lastDocument = data.getLast();
                                }
                                BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_AUTHOR_PAGE", data.getRows());
                            }
                            // Copied into a final local so the UI runnable can read it, because
                            // data is reassigned above.
                            final List<Author> rows = data.getRows();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addDataItem(rows, false);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                    // Passing true shows the no-data text when the first page
                                    // produced no authors.
                                    showResult(true);
                                    progressSearchResult.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    } finally {
                        progressDialog.dismiss();
                        hideProgressBar(progressSearchResult);
                    }
                }
            }.start();
        }
    }

    // ====== add data item ============================================================================================
    private void addDataItem(Author data, boolean atFirst) {
        if (dataList == null) {
            return;
        }

        if (!dataList.contains(data)) {
            if (atFirst) {
                dataList.add(0, data);
            } else {
                dataList.add(data);
            }
        }
    }

    /**
     * The parameter shadows the field: the loop walks the given rows, while each single-item call
     * adds to the field dataList.
     */
    private void addDataItem(List<Author> dataList, boolean atFirst) {

        for (Author data : dataList) {
            addDataItem(data, atFirst);
        }
    }

    /**
     * Posts the visibility change to the UI thread, so it can be called from background threads
     * such as the fetch thread's finally block.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            //do nothing
        }
    }

    // ====== load ads =================================================================================================
    private void loadAds(Activity activity) {

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance instance = new BannerAdsInstance(this, adViewContainerBottom, R.string.orange_book_related_bottom);
            instance.setup();
        } else {
            activity.findViewById(R.id.layoutAdViewContainerBottom).setVisibility(View.GONE);
        }
    }

    /**
     * Registering here and unregistering in onStop means scroll events are received only while the
     * activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Delivered on the main thread. When the list cannot scroll up it is already at the top, so
     * the button is hidden; otherwise it is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent message) {
        try {
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
