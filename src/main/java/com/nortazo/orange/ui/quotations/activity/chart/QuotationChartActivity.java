/*
 * Shows a one-column, scrollable list of quotations ranked by stars, with a close button, a
 * move-to-top button and an optional bottom banner ad. onCreate builds the views through init, and
 * onResume calls fetchDataList, which fills an empty list on a background thread from a 15-minute
 * cache or from the first page of the search. Reaching the bottom of the list loads further pages
 * on another thread, continuing from lastDocument and an incremented page number until dataList
 * holds MAX_SIZE items. Background threads hand their results to the UI thread, which is the only
 * place dataList and the adapter change. Every scroll state change also posts an event that
 * decides whether the move-to-top button is visible.
 */
package com.nortazo.orange.ui.quotations.activity.chart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.Quotations;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.ads.AdView;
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

public class QuotationChartActivity extends NoInternetBarActivity {

    private LinearLayout layoutSearchResult;
    private FloatingActionButton btnClose;
    /**
     * Page number for the search: the first fetch uses 1, and each load-more increments it before
     * the request, so successive load-more requests ask for 2, 3, and so on.
     */
    private int page = 1;
    /**
     * Cursor for the next page: the last document of the most recent non-empty result. The first
     * fetch passes null. It is written from background threads.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Stops load-more threads from overlapping. It is set on the UI thread when a request starts
     * and cleared by loadMoreHandler when the request ends, whether it succeeded or failed.
     */
    private boolean isLoadingMore = false;
    private AlertDialog progressDialog;
    private ProgressBar progressSearchResult;
    /**
     * Load-more stops requesting once dataList holds this many items. The check happens before
     * each request, so the list can end above this limit by less than one page.
     */
    public static final int MAX_SIZE = 100;
    private ProgressBar progressLoadMore;
    /**
     * Shared with the adapter through its constructor and setDataList. Items are added only on the
     * UI thread, through addDataItem.
     */
    private List<Quotations> dataList = new ArrayList<>();
    private TextView txtNoData;
    public String lastCacheCoverUrl = null;
    private View root;
    private TextView txtTitle;
    private Activity activity;
    private QuotationsAdapter dataAdapter;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    private FloatingActionButton btnMoveToTop;
    private RecyclerView dataRecyclerView;
    /**
     * Scroll position saved by onPause; initDataList applies it to the layout manager when it is
     * non-null.
     */
    private Parcelable dataListState;
    private Gson gson = new Gson();
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotations_chart);
        activity = this;
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        // Must run before showResult, which uses dataAdapter whenever the list is non-empty.
        initDataList(activity);
        // dataList is still empty here, so this only hides the result layout. Passing false leaves
        // the no-data text alone until the first fetch has finished.
        showResult(false);
        // The title is looked up by resource name through a LangUtils built on
        // MainActivity.mainActivityInstance rather than on this activity.
        String titleShow = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_top_long_text");
        txtTitle.setText(titleShow);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        checkMoveToTopBtn();
        doOnChangeHomeCover();
    }

    /**
     * Shows the results layout when there are items, otherwise hides it. Only fetchDataList passes
     * true, so the no-data text appears only when the first fetch produced nothing; load-more
     * passes false and never changes that text.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            dataAdapter.setDataList(dataList);
            dataAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);

            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {

        progressSearchResult.setVisibility(View.VISIBLE);
        dataRecyclerView = activity.findViewById(R.id.recyclerView);
        // A span count of 1 gives one quotation per row.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        dataRecyclerView.setLayoutManager(layoutManager);
        dataAdapter = new QuotationsAdapter(activity, dataList);
        dataRecyclerView.setAdapter(dataAdapter);
        dataRecyclerViewLayoutManager = dataRecyclerView.getLayoutManager();
        // Created on the UI thread during onCreate, so handleMessage runs on the main looper.
        // Worker threads send it an empty message so that the load-more progress bar and
        // isLoadingMore are reset on the UI thread.
        Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        dataRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // False means the list cannot scroll further down. A scroll state change at the
                // bottom starts a request thread unless one is already running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    final Thread thread = new Thread() {
                        public void run() {
                            try {
                                // Once MAX_SIZE is reached, no request is made, but the finally
                                // block still clears the flag. Further scrolls to the bottom then
                                // only start and end an idle thread.
                                if (dataList.size() < MAX_SIZE) {
                                    // The pre-increment makes the first load-more after the
                                    // initial page 1 request page 2, with lastDocument as the
                                    // cursor.
                                    final Page<Quotations> quotations = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchQuotationsMostStar(null, null, null, BookType.quotations.name(), null, ++page, getPageSize(), lastDocument, SearchMode.ALMOST);
                                    // An empty page leaves lastDocument unchanged, so the next
                                    // request reuses the same cursor with a higher page number.
                                    if (quotations.getRows().size() > 0) {
                                        lastDocument = quotations.getLast();
                                    }

                                    // The list changes on the UI thread because the adapter reads
                                    // dataList; addDataItem skips items already present.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addDataItem(quotations.getRows(), false);
                                            dataAdapter.notifyDataSetChanged();
                                            showResult(false);
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Runs after success, after an exception, and when the MAX_SIZE
                                // check skipped the request.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();
                }
                // Posted on every scroll state change, not only at the bottom; onMessageEvent uses
                // it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        hideProgressBar(progressSearchResult);

        try {
            if (dataListState != null) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The click scrolls to the top at once and hides the button 2000 ms later. Later scroll events
     * can make the button visible again.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dataRecyclerView.scrollToPosition(0);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }, 2000);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Returns null when there is no active network; fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (dataRecyclerViewLayoutManager != null) {
                // Keeps the scroll state so it can be restored through dataListState.
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns early once dataList has items, so coming
        // back to this screen does not fetch again.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // This dialog is dismissed in the worker's finally block.
        progressDialog = new SpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        final Thread thread = new Thread() {
            public void run() {
                try {
                    // When offline, the worker shows the error dialog on the UI thread and
                    // returns; the finally block still runs and hides the progress views.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }
                    // Cached rows under this fixed key are used if they are younger than
                    // Const._15_MINUTES. Otherwise the result is null, and the first page is
                    // fetched and its rows are cached.
                    Page<Quotations> quotations = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_DANH_NGON_CATEGORY_DETAILTOP", Const._15_MINUTES, new TypeToken<List<Quotations>>() {
                    });
                    if (quotations == null) {
                        quotations = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchQuotationsMostStar(null, null, null, BookType.quotations.name(), null, page, getPageSize(), null, SearchMode.ALMOST);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_DANH_NGON_CATEGORY_DETAILTOP", quotations.getRows());
                    }

                    final List<Quotations> rows = quotations.getRows();
                    if (quotations.getRows().size() > 0) {
                        // Sets the cursor that the first load-more continues from.
                        lastDocument = quotations.getLast();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            dataAdapter.notifyDataSetChanged();
                            // true here, so an empty first result shows the no-data text.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /**
     * Adds the item at the end, or at index 0 when isTop is set. It does nothing if the list is
     * null or already contains an equal item. For example, adding [B, C] to [A, B] gives [A, B,
     * C].
     */
    private void addDataItem(Quotations quotation, boolean isTop) {
        if (this.dataList == null || this.dataList.contains(quotation)) {
            return;
        }
        if (isTop) {
            this.dataList.add(0, quotation);
        } else {
            this.dataList.add(quotation);
        }
    }

    /**
     * With isTop true, each item is inserted at index 0 in turn, so adding [X, Y] to [A] gives [Y,
     * X, A]; all calls shown pass false.
     */
    private void addDataItem(List<Quotations> quotationsList, boolean isTop) {
        for (Quotations item : quotationsList) {
            addDataItem(item, isTop);
        }
    }

    /**
     * Posts the change to the UI thread, so it can be called from fetchDataList's worker thread.
     * Exceptions are ignored.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the same size on tablets and phones, and also when the isTablet lookup throws.
     */
    private int getPageSize() {
        try {
            boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                return Const.PAGE_SIZE_5 * 1;
            }
            return Const.PAGE_SIZE_5 * 1;
        } catch (Exception ex) {
            return Const.PAGE_SIZE_5 * 1;
        }
    }

    /**
     * Skips ads entirely when the config filter matches this app version. Subscribers get the ad
     * container hidden; everyone else gets a banner in it.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainer = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adContainer, R.string.orange_book_related_bottom).setup();
        } else {
            activity.findViewById(R.id.layoutAdViewContainerBottom).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so scroll events are handled only while the
        // screen is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false at the very top, where the button is hidden;
            // anywhere below, it is shown.
            if (!dataRecyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
