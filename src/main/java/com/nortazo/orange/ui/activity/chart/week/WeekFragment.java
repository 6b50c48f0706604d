/*
 * Shows this week's top-book chart as a one-column list and pages in more rows as the user
 * scrolls. Rows come from searchTop on the service picked for NewsProvider.TAMARIND_FIREBASE.
 * convertBookIdToBook then swaps each row for the full book record, and the result is appended to
 * a static list that outlives the view, so a recreated fragment reuses its data and scroll
 * position instead of fetching again. onResume starts the first load, which may be served from
 * BookCacheService, and the scroll listener starts each later page on a background thread; all UI
 * updates go back through runOnUiThread. Scroll events are also posted over EventBus and received
 * here between onStart and onStop to show or hide the move-to-top button.
 */
package com.nortazo.orange.ui.activity.chart.week;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.chart.day.DayViewModel;
import com.nortazo.orange.ui.activity.chart.listview.BookChartAdapter;
import com.nortazo.orange.ui.common.BaseBookFragment;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeekFragment extends BaseBookFragment {

    private View root;
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * Static so that onPause can save scroll state which initDataList of a later instance
     * restores; onDestroyView sets it to null.
     */
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnMoveToTop;
    private AlertDialog progressDialog;
    private Gson gson;
    /**
     * Also serves as a liveness flag: background callbacks check it for null because onDestroyView
     * clears it once the view is gone.
     */
    private static BookChartAdapter recyclerViewAdapter;
    /**
     * One-based page number. fetchDataList resets it to 1 and each load-more adds 1 before its
     * request, so the first scroll load asks for page 2. A failed request does not roll it back.
     */
    private int page = 1;
    /**
     * Blocks a second load-more from starting while one is running; only the loadMoreHandler
     * clears it.
     */
    private boolean loadingMore = false;
    private static Parcelable recyclerViewState;
    /**
     * Computed once when the class is initialized, so it stays fixed for the life of the process
     * and also names the cache key.
     */
    public static final String COLLECTION_NAME = "top_week_" + DateTimeUtils.currentWeek();
    private DayViewModel viewModel;
    /**
     * Paging cursor: the last document of the most recent non-empty page fetched, passed to
     * searchTop. It is static and shared by every instance.
     */
    private static DocumentSnapshot lastDocument = null;
    /**
     * Static and shared across instances. When it is non-empty, fetchDataList skips loading. Rows
     * are added only through addDataItem, which drops duplicates.
     */
    private static List<Book> dataList = new ArrayList<>();

    public WeekFragment() {
        this.gson = new Gson();
    }

    /**
     * activity must be captured before init, because initDataList builds the layout manager and
     * adapter from it.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(DayViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_chart, container, false);
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {

        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        initDataList(root);
        // If static data survived view recreation it is shown at once; false leaves the no-data
        // text untouched.
        showResult(false);
        checkMoveToTopBtn();
    }

    /**
     * checkNoData controls whether txtNoData is toggled. Load-more passes false, so an empty extra
     * page never shows the no-data text; the initial load passes true.
     */
    private void showResult(boolean checkNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (checkNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the pool makes every row rebind instead of reusing cached view holders that
            // carry older data.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (checkNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Span count 1 gives a single-column list.
        RecyclerView.LayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 1);

        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewAdapter = new BookChartAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        WeekFragment.recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Built on the thread running onCreateView, so handleMessage runs there. The background
        // loader's finally block signals it after every attempt, success or failure.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                loadingMore = false;
                progressLoadMore.setVisibility(ProgressBar.GONE);
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A load starts when the list cannot scroll further down, or when the UIUtils
                // check passes for the current page size, and only if no load is already running.
                if ((!recyclerView.canScrollVertically(1) || UIUtils.hasScrollOverSixPerTenListView(recyclerView, newState, getPageSize())) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(ProgressBar.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // At 10000 rows or more no request is made; the finally block
                                // still resets the flag.
                                if (dataList.size() < 10000) {
                                    INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                    page = page + 1;
                                    final Page<Book> pageResult = new Page<>(page, getPageSize());
                                    // lastDocument continues the query from where the previous
                                    // page ended.
                                    Page<Book> result = searchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
                                    pageResult.setRows(convertBookIdToBook(result.getRows()));


                                    // The cursor moves only on a non-empty page, so after an empty
                                    // page the next scroll retries from the same point.
                                    if (result.getRows().size() > 0) {
                                        lastDocument = result.getLast();
                                    }

                                    activity.runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Rows are appended to the static list even if the
                                                    // view has been destroyed meanwhile; the adapter
                                                    // check only skips the UI refresh.
                                                    addDataItem(pageResult.getRows(), false);
                                                    if (recyclerViewAdapter == null) {
                                                        return;
                                                    }
                                                    recyclerViewAdapter.notifyDataSetChanged();
                                                    showResult(false);
                                                }
                                            }
                                    );
                                }
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll-state change, not only at the end; onMessageEvent decides
                // whether the button shows.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        try {
            // Restores the position saved in onPause, so a recreated view reopens where the user
            // left off.
            if (recyclerViewState != null) {
                WeekFragment.recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Jumps to row 0, then hides the button 2000 ms later on the main looper.
                    recyclerView.scrollToPosition(0);
                    Handler handler = new Handler(Looper.getMainLooper());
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

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, which fetchDataList treats as offline.
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these tells pending background callbacks that the view is gone and stops the
        // static fields from holding the destroyed view's objects.
        recyclerViewAdapter = null;
        recyclerViewLayoutManager = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Saves the scroll position into the static field so that initDataList can restore
                // it later.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when rows are already loaded.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    if (getNetwork(getActivity()) != null) {
                        // The first load always starts at page 1, so later load-more requests
                        // continue from page 2.
                        page = 1;
                        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        Page<Book> pageResult = null;
                        String cacheKey = "LAST_DATA_RELATED_" + WeekFragment.COLLECTION_NAME;
                        // The cache lives until the next week starts, but at most one day
                        long now = System.currentTimeMillis();
                        long nextMonday = DateTimeUtils.getStartOfNextWeek();
                        long diffTime = nextMonday - now;
                        // Cache lifetime is the time left until the next week starts, capped at
                        // one day. For example, with the next week two hours away the entry lives
                        // two hours; with three days left it is cut to Const.ONE_DAY.
                        if (diffTime >= Const.ONE_DAY) {
                            diffTime = Const.ONE_DAY;
                        }

                        TypeToken<List<Book>> listType = new TypeToken<List<Book>>() {
                        };
                        // A null result leads to a fresh query; a cache hit skips the network call
                        // and leaves lastDocument unchanged.
                        pageResult = BookCacheService.getInstance().loadCacheData(activity, cacheKey, diffTime, listType);
                        if (pageResult == null) {
                            pageResult = new Page<>(page, getPageSize());
                            Page<Book> result = searchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);

                            if (result.getRows().size() > 0) {
                                lastDocument = result.getLast();
                            }

                            pageResult.setRows(convertBookIdToBook(result.getRows()));
                            // Saves rows after convertBookIdToBook, so a later cache hit returns
                            // already numbered full books.
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, pageResult.getRows());
                        }

                        final List<Book> newRows = pageResult.getRows();
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(newRows, false);
                                        if (recyclerViewAdapter == null) {
                                            return;
                                        }
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        // true here, so an empty first page shows the no-data
                                        // text.
                                        showResult(true);
                                        progressSearchResult.setVisibility(View.GONE);
                                    }
                                }
                        );
                    } else {
                        // Offline: the spinner is hidden in finally and an error dialog is shown
                        // on the UI thread.
                        progressDialog.dismiss();
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDialog.showDialog(activity, "title_error_no_internet");
                                    }
                                }
                        );
                    }
                } catch (Exception ex) {
                    // On failure the screen is still refreshed with true, so an empty list shows
                    // the no-data text instead of staying blank.
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (recyclerViewAdapter == null) {
                                        return;
                                    }
                                    showResult(true);
                                }
                            }
                    );
                } finally {
                    // Runs on every path, so both progress indicators end hidden.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    private void addDataItem(Book book, boolean isTop) {
        // contains relies on Book.equals, so a row already in the list is skipped instead of
        // appearing twice.
        if (dataList == null || dataList.contains(book)) {
            return;
        }
        if (isTop) {
            // isTop inserts at the front; every caller in this class passes false, which appends.
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    private void addDataItem(List<Book> bookList, boolean isTop) {
        for (Book book : bookList) {
            addDataItem(book, isTop);
        }
    }

    /**
     * Posts the hide to the UI thread; any exception raised while posting is dropped.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(ProgressBar.GONE);
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Both branches and the fallback return Const.PAGE_SIZE_10, so the size is the same on every
     * device.
     */
    private int getPageSize() {
        try {
            if (getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_10;
            } else {
                return Const.PAGE_SIZE_10;
            }
        } catch (Exception ex) {
            return Const.PAGE_SIZE_10;
        }
    }

    /**
     * Takes the chart rows, fetches their full records by id with getBooks, and returns them in
     * the chart's order. Each one is numbered and carries the chart's statistic. Runs on a
     * background thread and lets a getBooks failure propagate.
     */
    private List<Book> convertBookIdToBook(List<Book> bookList) throws Exception {
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<String> bookIdList = new ArrayList<>();
        Map<String, Book> inputFullBookMap = new HashMap<>();
        for (Book book : bookList) {
            bookIdList.add(book.getId());
            inputFullBookMap.put(book.getId(), book);
        }
        List<Book> fullBookList = searchService.getBooks(bookIdList);

        Map<String, Book> fullBookMap = new HashMap<>();
        for (Book book : fullBookList) {
            fullBookMap.put(book.getId(), book);
        }

        List<Book> result = new ArrayList<>();
        int currentIdx = 0;
        // Numbering continues from the last row already shown: if the last row has idx 10, a page
        // of ten gets 11 to 20.
        if (dataList.size() == 0) {
            currentIdx = 0;
        } else {
            currentIdx = dataList.get(dataList.size() - 1).getIdx();
        }

        for (String bookId : bookIdList) {
            try {
                Book newBook = fullBookMap.get(bookId);
                Book oldBook = inputFullBookMap.get(bookId);
                // The counter advances before the lookup. If getBooks did not return an id,
                // newBook is null, the exception is logged and that row is skipped, leaving a gap
                // such as 11, 13.
                currentIdx++;
                newBook.setIdx(currentIdx);
                // The fetched record's own statistic moves to primaryStatistic, and statistic
                // takes the chart row's value.
                newBook.setPrimaryStatistic(newBook.getStatistic());
                newBook.setStatistic(oldBook.getStatistic());
                result.add(newBook);
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so onMessageEvent receives no events after onStop.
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
