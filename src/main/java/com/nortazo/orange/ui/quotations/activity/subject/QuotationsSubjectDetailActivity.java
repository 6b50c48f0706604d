/*
 * Shows a scrolling, single-column list of quotations filtered by the author and/or category ids
 * passed as intent extras, under a title built from the prefix and title extras. onCreate reads
 * the extras and calls init, which loads ads, finds views and sets up the list. Each onResume
 * calls fetchDataList, which loads the first page on a worker thread from a 15-minute cache or
 * from the search service. Scrolling to the bottom loads later pages using the shared page counter
 * and lastDocument cursor. Rows are merged into dataList on the UI thread, skipping duplicates,
 * and pushed to the adapter.
 */
package com.nortazo.orange.ui.quotations.activity.subject;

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

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.Quotations;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuotationsSubjectDetailActivity extends NoInternetBarActivity {

    /*
     * Init variable
     * */
    private View root;

    /**
     * Created anew by each fetchDataList call and dismissed from that call's worker thread when it
     * ends.
     */
    private AlertDialog progressDialog;
    private Activity activity;

    private ProgressBar progressSearchResult, progressLoadMore;
    private TextView txtNoData;
    private LinearLayout layoutSearchResult;

    private RecyclerView dataRecyclerView;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    /**
     * Scroll state captured from the layout manager in onPause and applied in initDataList only
     * when it is non-null.
     */
    private Parcelable dataListState;
    private QuotationsAdapter dataAdapter;

    /**
     * One-based page number. The first fetch sends it unchanged, and each load-more pre-increments
     * it, so the first scroll-triggered load asks for page 2.
     */
    private int page = 1;
    /**
     * Cursor taken from the most recent non-empty page and passed to the next search so that
     * search continues after it. An empty page leaves it unchanged.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Stops overlapping load-more threads. It is set in the scroll listener and cleared only by
     * scrollHandler after the worker finishes.
     */
    private boolean isLoadingMore = false;

    private TextView txtTitle;
    private FloatingActionButton btnClose;

    /* List of quotations */
    private List<Quotations> dataList = new ArrayList<>();

    public String lastCacheCoverUrl = null;

    private String categoryId;
    private String authorId;
    private String prefix;
    private String title;

    private Gson gson = new Gson();
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotation_subject_detail);

        activity = this;

        // Setup bundle param
        Bundle bundle = getIntent().getExtras();
        // Each extra is optional. A missing key leaves the field null, and a null categoryId means
        // the search gets no category list.
        if (bundle.containsKey("categoryId")) {
            this.categoryId = (String) bundle.get("categoryId");
        }
        if (bundle.containsKey("authorId")) {
            this.authorId = (String) bundle.get("authorId");
        }
        if (bundle.containsKey("prefix")) {
            this.prefix = (String) bundle.get("prefix");
        }
        if (bundle.containsKey("title")) {
            this.title = (String) bundle.get("title");
        }

        // Runs after the extras are read, because the title text and later searches depend on
        // these fields.
        init(activity, savedInstanceState);
    }

    /**
     * Order matters: initDataList shows progressSearchResult, so that view must be looked up
     * before the list is set up.
     */
    private void init(final Activity activity, Bundle savedInstanceState) {
        // Load ADS
        loadAds(activity);

        // Find element
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnClose = activity.findViewById(R.id.btnClose);

        txtTitle = activity.findViewById(R.id.txtTitle);
        // Stays hidden until showResult finds rows in dataList. At the end of init the list is
        // still empty, so it stays hidden then.
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        // Init data list
        initDataList(activity);

        // Show result
        showResult(false);

        // Set title
        txtTitle.setText(this.prefix + ": " + this.title);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        doOnChangeHomeCover();
    }

    /*
     * Show result
     * */
    private void showResult(boolean showNoDataInfo) {
        // The no-data text is only toggled when showNoDataInfo is true. For example, a first fetch
        // with zero rows hides the results and shows the text, while load-more passes false and
        // never changes the text.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoDataInfo) txtNoData.setVisibility(View.VISIBLE);
        } else {
            // The adapter gets the same list instance each time, and notifyDataSetChanged redraws
            // every row.
            dataAdapter.setDataList(dataList);
            dataAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoDataInfo) txtNoData.setVisibility(View.GONE);
        }
    }

    /*
     * Init grid data list and load more on scroll to bottom
     * */
    private void initDataList(final Activity activity) {
        progressSearchResult.setVisibility(View.VISIBLE);
        dataRecyclerView = activity.findViewById(R.id.recyclerView);

        // A span count of 1 gives a single-column grid.
        dataRecyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
        dataAdapter = new QuotationsAdapter(this.activity, dataList);
        dataRecyclerView.setAdapter(dataAdapter);
        dataRecyclerViewLayoutManager = dataRecyclerView.getLayoutManager();

        // Built on the main thread, so handleMessage runs there. The worker signals it in its
        // finally block, which resets the flag and hides the spinner whether the search succeeded
        // or threw.
        final Handler scrollHandler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        dataRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Direction 1 means downward. A false result means the list is at its bottom,
                // which triggers a load on a scroll-state change there unless one is running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    // Set before the thread starts, so further scroll-state changes at the bottom
                    // are ignored until scrollHandler clears it.
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // Back ground proccess
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Load more result
                                final Page<Quotations> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchQuotationsNewest(null, authorId, ((categoryId != null) ? Arrays.asList(categoryId) : null), BookType.quotations.name(), null, ++QuotationsSubjectDetailActivity.this.page, getPageSize(), lastDocument, SearchMode.ALMOST);

                                // If the page has zero rows, lastDocument keeps its old value
                                // while the page counter has still advanced. The next scroll then
                                // searches after the same cursor again.
                                if (page.getRows().size() > 0) lastDocument = page.getLast();

                                // Rows are added to dataList only on the UI thread, so the adapter
                                // never sees the list change mid-draw from the worker.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(page.getRows(), false);
                                        dataAdapter.notifyDataSetChanged();

                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Queued on the main looper after the runOnUiThread runnable, so
                                // the flag clears once the new rows are in place.
                                scrollHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();
                }
            }
        });

        // Setting up the list loads nothing itself. fetchDataList shows this spinner again for the
        // first load.
        hideProgressBar(progressSearchResult);

        try {
            if (dataListState != null) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Get network state
     * */
    private NetworkInfo getNetwork(Activity activity) {
        // Returns null when there is no active network, and fetchDataList treats that as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (dataRecyclerViewLayoutManager != null) {
                // Saved so that the scroll position can be reapplied from dataListState.
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but fetchDataList returns early once rows exist, so only an empty
        // screen fetches again.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Create progress dialog
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        // Hidden again by the finally block below, whichever path the worker takes.
        progressSearchResult.setVisibility(View.VISIBLE);

        // Back ground proccess
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Check internet connection
                    NetworkInfo activeNetwork = getNetwork(activity);
                    // Offline path: the error dialog must be shown on the UI thread, and no search
                    // or cache read happens.
                    if (activeNetwork == null) {
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Set file cache name
                        String cacheFileName = "LAST_DATA_DANH_NGON_CATEGORY_DETAIL" + categoryId + authorId;

                        // Cache data 15 minutes
                        Page page = BookCacheService.getInstance().loadCacheData(activity, cacheFileName, Const._15_MINUTES, new TypeToken<List<Quotations>>(){});

                        // A null result means the cache has no usable entry for this key. The key
                        // is the fixed prefix followed by categoryId and authorId, and a null id
                        // is written as "null". In that case the first page is searched with no
                        // cursor and its rows are saved under that key.
                        if (page == null) {
                            // Load first result
                            page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchQuotationsNewest(null, authorId, ((categoryId != null) ? Arrays.asList(categoryId) : null), BookType.quotations.name(), null, QuotationsSubjectDetailActivity.this.page, getPageSize(), null, SearchMode.ALMOST);

                            // Save cache data
                            BookCacheService.getInstance().saveCacheData(activity, cacheFileName, page.getRows());
                        }

                        final List<Quotations> rows = page.getRows();

                        // Sets the cursor that the first scroll-triggered load continues from.
                        if (page.getRows().size() > 0) lastDocument = page.getLast();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                dataAdapter.notifyDataSetChanged();

                                // Passing true here lets an empty first result show the no-data
                                // text.
                                showResult(true);

                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs for every outcome, including the offline path, where the dialog was
                    // already dismissed once.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /*
     * Add data item
     * */
    private void addDataItem(Quotations item, boolean isHead) {
        // Duplicates are found with contains, which relies on Quotations.equals and scans the
        // whole list for every item. A head insert goes to index 0.
        if ((dataList == null) || (dataList.contains(item))) return;
        else if (isHead) dataList.add(0, item);
        else dataList.add(item);
    }

    /**
     * Tail inserts keep the incoming order. Head inserts reverse it: adding [a, b] at the head
     * gives [b, a, ...].
     */
    private void addDataItem(List<Quotations> items, boolean isHead) {
        for (Quotations item : items) {
            addDataItem(item, isHead);
        }
    }

    /**
     * Posts to the UI thread, so worker threads can call it. Any exception from posting is
     * ignored.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Every branch, including the error path, returns PAGE_SIZE_5, so tablets and phones request
     * the same page size.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                return Const.PAGE_SIZE_5;
            }
            return Const.PAGE_SIZE_5;
        } catch (Exception e) {
            return Const.PAGE_SIZE_5;
        }
    }

    /*
     * Load ads
     * */
    private void loadAds(Activity activity) {
        // When the filter matches this app version, no banner is set up and the bottom containers
        // are left unchanged.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Users without a registered subscription get a banner in the bottom container. For
        // registered users the whole wrapper is hidden instead.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this, adContainerView, R.string.orange_book_related_bottom).setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
