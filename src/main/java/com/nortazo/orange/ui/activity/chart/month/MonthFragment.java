/*
 * Shows a monthly top-books chart as a single-column list backed by a static list that survives
 * fragment recreation. On resume, when that list is empty, a background thread checks
 * connectivity, then either reads a cached first page or queries the search service, merges each
 * row with its full book record through convertBookIdToBook, caches the merged rows and hands them
 * to the UI thread. Scrolling to or near the bottom starts another thread that fetches the next
 * page from the stored cursor and appends only books not yet listed. Scroll position is saved in
 * onPause and restored when the view is rebuilt, and event-bus scroll events toggle the
 * move-to-top button between onStart and onStop.
 */
package com.nortazo.orange.ui.activity.chart.month;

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

public class MonthFragment extends BaseBookFragment {
    /**
     * Evaluated once when the class is initialised, so the name stays fixed for the life of the
     * process even if the month rolls over; it also forms the cache key in fetchDataList.
     */
    public final static String COLLECTION_NAME = "top_month_" + DateTimeUtils.currentMonth();

    private MonthViewModel viewModel;
    /**
     * These static fields outlive the fragment instance, so a recreated fragment sees the same
     * list, scroll state and query cursor. The adapter and layout manager are cleared in
     * onDestroyView.
     */
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    private static BookChartAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private View root;
    private Activity activity;
    private LinearLayout layoutSearchResult;
    private FloatingActionButton btnMoveToTop;
    private ProgressBar progressSearchResult, progressLoadMore;
    private AlertDialog progressDialog;
    /**
     * Written in onPause and read back in initDataList when a new view is built.
     */
    private static Parcelable recyclerViewState;
    /**
     * Query cursor passed to searchTop; it is moved only when a request returns rows, so an empty
     * page leaves it on the previous last row.
     */
    private static DocumentSnapshot lastDocument = null;
    private SwipeRefreshLayout swipeLayout;
    private TextView txtNoData;
    /**
     * fetchDataList loads only while this list is empty, and addDataItem skips entries already
     * present, which depends on how Book defines equality.
     */
    private static List<Book> dataList = new ArrayList<>();
    /**
     * Reset to 1 by fetchDataList and incremented before each load-more request, so the first
     * scroll-triggered request asks for page 2.
     */
    private int page = 1;
    /**
     * Guards the scroll listener so only one load-more thread runs at a time; cleared by the
     * handler once the thread finishes.
     */
    private boolean loadingMore = false;
    private Gson gson = new Gson();

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(MonthViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_chart, container, false);
        activity = getActivity();
        // Must run after activity is assigned, because initDataList passes it to the layout
        // manager and the adapter.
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
        // Because dataList is static, a rebuilt view shows rows already loaded; false leaves the
        // no-data text untouched.
        showResult(false);
        checkMoveToTopBtn();
    }

    /**
     * An empty list hides the result layout; otherwise the adapter is rebound and refreshed. Only
     * fetchDataList passes true, so load-more results never show or hide the no-data text.
     */
    private void showResult(boolean needNoDataTxt){
        if (CollectionUtils.isEmpty(dataList)){
            layoutSearchResult.setVisibility(View.GONE);
            if (needNoDataTxt) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Discards cached item views so every row is bound again from fresh holders after the
            // list changes.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (needNoDataTxt) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // A span count of 1 gives one column.
        RecyclerView.LayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerViewAdapter = new BookChartAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        // Kept in the static field so onPause can save its scroll state.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created while onCreateView runs on the main thread, so handleMessage also runs there;
        // this lets the worker thread reset the progress bar and loadingMore flag.
        Handler handler =  new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //scrolled to bottom
                if(!loadingMore && (!recyclerView.canScrollVertically(1) ||
                        UIUtils.hasScrollOverSixPerTenListView(recyclerView, newState, getPageSize()))) {
                    // Set before the thread starts so scroll-state changes during the fetch fail
                    // the guard above.
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // No further pages are requested once 10000 rows are held; the
                                // finally block still clears the loading flag.
                                if (dataList.size() < 10000) {
                                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                    page++;

                                    Page<Book> result = new Page<>(page, getPageSize());
                                    Page<Book> pageSearchResult = service.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
                                    // If the merge throws, the exception skips the cursor update
                                    // below, so the next attempt repeats the same cursor.
                                    result.setRows(convertBookIdToBook(pageSearchResult.getRows()));

                                    if (pageSearchResult.getRows().size() > 0) {
                                        lastDocument = pageSearchResult.getLast();
                                    }

                                    final List<Book> newRows = result.getRows();
                                    // List changes and adapter calls are posted to the UI thread
                                    // rather than made from the worker.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addDataItem(newRows, false);
                                            // After onDestroyView the adapter is null; the rows
                                            // are already in the static list, so a rebuilt view
                                            // shows them.
                                            if (recyclerViewAdapter == null) {
                                                return;
                                            }
                                            recyclerViewAdapter.notifyDataSetChanged();
                                            showResult(false);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs on success, on failure and when the 10000-row cap stops the
                                // request, so loading can always restart.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                //scrolled to top or bottom
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Restores the position saved by onPause once the adapter is attached.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A click jumps to the first row and hides the button 2000 ms later; onMessageEvent may show
     * it again as the list scrolls.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recyclerView.scrollToPosition(0);
                    // Posted to the main looper so the delayed hide runs on the UI thread.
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
     * Returns null when there is no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onPause has already saved the scroll state by now; worker callbacks check the adapter
        // for null and skip their UI updates.
        recyclerViewAdapter = null;
        recyclerViewLayoutManager = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Captures the scroll position so a recreated view can return to it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when rows are already loaded.
        fetchDataList();
    }

    private void fetchDataList() {
        //fill data at first time only
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The offline branch returns before the cache is read, so no rows load without
                    // a network; the finally block still dismisses and hides progress.
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    page = 1;
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    // Including the collection name gives each month its own cache entry.
                    String key = "LAST_DATA_RELATED_" + COLLECTION_NAME;
                    long nowInMillis = System.currentTimeMillis();
                    long startNextMonthInMillis = DateTimeUtils.getStartOfNextMonth();
                    // With 3 hours left in the month the cache may be at most 3 hours old; with 5
                    // days left the limit is Const.ONE_DAY.
                    long remainTimeToNextMonth = startNextMonthInMillis - nowInMillis;
                    // cache lives at most one day and never past the end of the month
                    long diffCompareTime = remainTimeToNextMonth >= Const.ONE_DAY ? Const.ONE_DAY : remainTimeToNextMonth;
                    TypeToken<List<Book>> _typeToken = new TypeToken<List<Book>>() {};
                    Page<Book> result = BookCacheService.getInstance().loadCacheData(activity, key, diffCompareTime, _typeToken);
                    // A null cache result sends control to the network query; a cache hit leaves
                    // lastDocument as it was, so a later load-more passes that same cursor to
                    // searchTop.
                    if (result == null) {
                        result = new Page<>(page, getPageSize());
                        Page<Book> pageSearchResult = service.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
                        if (pageSearchResult.getRows().size() > 0) {
                            lastDocument = pageSearchResult.getLast();
                        }
                        result.setRows(convertBookIdToBook(pageSearchResult.getRows()));
                        // The cache stores merged rows, with rank and both statistics already set.
                        BookCacheService.getInstance().saveCacheData(activity, key, result.getRows());
                    }

                    final List<Book> newRows = result.getRows();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(newRows, false);
                            if (recyclerViewAdapter == null) {
                                return;
                            }
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true here lets an empty first result show the no-data text.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // On failure the UI still runs showResult(true), so an empty list shows the
                    // no-data text.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerViewAdapter == null) {
                                return;
                            }
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs on the worker thread; hideProgressBar posts the visibility change to
                    // the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Ignores a book the list already contains; isAddBeginning inserts at index 0, though every
     * call here passes false and appends.
     */
    private void addDataItem(Book book, boolean isAddBeginning) {
        if (dataList != null) {
            if (dataList.contains(book)) {
                return;
            }

            if (isAddBeginning) {
                dataList.add(0, book);
            } else {
                dataList.add(book);
            }
        }
    }

    private void addDataItem(List<Book> books, boolean isAddBeginning) {
        for (Book book : books) {
            addDataItem(book, isAddBeginning);
        }
    }

    /**
     * Lets worker threads hide a progress bar by posting the change to the UI thread.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Page size for both search requests and the scroll threshold check.
     */
    private int getPageSize() {
        boolean isTablet;
        try {
            isTablet = getResources().getBoolean(R.bool.isTablet);
        } catch (Exception e) {
            isTablet = false;
        }

        return Const.PAGE_SIZE_10;
    }

    /**
     * Top rows carry an id and the chart statistic; getBooks fetches the full records, and the
     * result keeps the chart order with ranks continuing after the last listed row. Example: if
     * dataList ends at rank 10 and three ids come back, they get ranks 11, 12 and 13. An id with
     * no full record throws inside the loop, is logged and dropped, and its rank number is
     * skipped.
     */
    private List<Book> convertBookIdToBook(List<Book> searchBooks) throws Exception{
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<String> bookIds = new ArrayList<>();
        Map<String, Book> bookTopMap = new HashMap<>();
        for (Book _book : searchBooks) {
            bookIds.add(_book.getId());
            bookTopMap.put(_book.getId(), _book);
        }

        List<Book> realBooks = service.getBooks(bookIds);
        Map<String, Book> bookIdRealMap = new HashMap<>();
        for (Book _book : realBooks) {
            bookIdRealMap.put(_book.getId(), _book);
        }

        List<Book> result = new ArrayList<>();
        // Starts from the last listed row's rank, or 0 for an empty list.
        int currentIdx = dataList.size() == 0 ? 0 : dataList.get(dataList.size() - 1).getIdx();
        for (String bookId : bookIds) {
            try {
                Book realBook = bookIdRealMap.get(bookId);
                Book topBook = bookTopMap.get(bookId);
                currentIdx++;
                realBook.setIdx(currentIdx);
                // The book's own statistic moves to the primary slot and the chart's statistic
                // replaces it.
                realBook.setPrimaryStatistic(realBook.getStatistic());
                realBook.setStatistic(topBook.getStatistic());
                result.add(realBook);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so scroll events reach this fragment only between onStart
        // and onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * MAIN thread mode delivers on the UI thread; the button is hidden when the list cannot scroll
     * further up, i.e. it is at the top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event){
        try {
            if(!recyclerView.canScrollVertically(-1)){
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
