/*
 * Loads the day's top-book ranking from the collection named by COLLECTION_NAME and shows it in a
 * one-column list, paging through it with a Firestore DocumentSnapshot cursor. When the list is
 * empty, onResume calls fetchDataList, which takes the first page from a cache file if one is
 * still valid and otherwise from searchTop. Scrolling to the end loads the following pages. Both
 * paths turn the ranked entries into full books through convertBookIdToBook and append them with
 * addDataItem on the UI thread. Scroll state is saved in onPause and restored when the view is
 * rebuilt, and event bus messages toggle the move-to-top button between onStart and onStop.
 */
package com.nortazo.orange.ui.activity.chart.day;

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

/**
 * Shows the daily top-book chart. The rows, paging cursor and scroll state are static, so they
 * outlive this fragment instance, and a recreated fragment reuses loaded rows instead of fetching
 * again. The static adapter and layout manager are cleared in onDestroyView.
 */
public class DayFragment extends BaseBookFragment {
    /**
     * Computed once when the class is initialized, from DateTimeUtils.currentDay(); it names both
     * the queried collection and the cache file.
     */
    public static final String COLLECTION_NAME = "top_day" + "_" + DateTimeUtils.currentDay();
    /**
     * Cursor for the next page; updated only when a page returns rows, so an empty page leaves it
     * on the last real document.
     */
    private static DocumentSnapshot lastDocument = null;
    /**
     * Appended to only on the UI thread; load threads read its size to cap loading and to continue
     * the rank numbering.
     */
    private static List<Book> dataList = new ArrayList<>();
    private static BookChartAdapter recyclerViewAdapter;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Captured in onPause and applied when the next view is built.
     */
    private static Parcelable recyclerViewState;

    private DayViewModel viewModel;
    private View root;
    /**
     * Reset to 1 by a fresh fetch and incremented before each further load.
     */
    private int page = 1;
    /**
     * Blocks a second load thread; set on the UI thread and cleared through loadMoreHandler when
     * the load thread ends.
     */
    private boolean isLoadingMore = false;
    private Gson gson = new Gson();
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private LinearLayout layoutSearchResult;
    private FloatingActionButton btnMoveToTop;
    private AlertDialog progressDialog;
    private Activity activity;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(DayViewModel.class);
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

        // The adapter must exist before showResult, which calls setDataList on it when rows are
        // already loaded.
        initDataList(root);
        // false keeps the no-data label untouched on first display; only a finished fetch passes
        // true.
        showResult(false);

        checkMoveToTopBtn();
    }

    /**
     * With rows present, rebinds the static list, clears the recycled view pool so cached holders
     * are not reused, refreshes and shows the result layout; with no rows it hides that layout.
     * checkNoData decides whether txtNoData is toggled as well.
     */
    private void showResult(boolean checkNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (checkNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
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

        // Span count 1 gives a single-column grid.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);

        // A new adapter is built for each view over the same static list, so rows loaded by an
        // earlier instance appear at once.
        recyclerViewAdapter = new BookChartAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the UI thread during onCreateView, so handleMessage runs there; the load
        // thread's finally block sends to it to hide the spinner and clear the loading flag.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Loads when the list cannot scroll further down or the helper reports its
                // threshold passed. A qualifying scroll state change starts a load thread unless
                // one is already running.
                if (!isLoadingMore && (!recyclerView.canScrollVertically(1) || UIUtils.hasScrollOverSixPerTenListView(recyclerView, newState, getPageSize()))) {
                    isLoadingMore = true;
                    // show progress bar here
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Caps the list at 10000 rows; past that no request is made, but
                                // the finally block still resets the loading state.
                                if (dataList.size() < 10000) {
                                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                                    // Advanced before the request, so the first load-more after
                                    // page 1 asks for page 2.
                                    page++;

                                    final Page<Book> pageResult = new Page<>(page, getPageSize());
                                    Page<Book> newResponse = newsSearchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);

                                    // Rows are replaced by full books before they reach the UI
                                    // thread.
                                    pageResult.setRows(convertBookIdToBook(newResponse.getRows()));
                                    if (newResponse.getRows().size() > 0) {
                                        lastDocument = newResponse.getLast();
                                    }

                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            addDataItem(pageResult.getRows(), false);
                                            // The adapter is null after onDestroyView; the rows
                                            // were already added to the static list, so a later
                                            // view still shows them.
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
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, whether or not a load starts;
                // onMessageEvent uses it to update the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Restores the position saved by an earlier onPause; the adapter already holds the
            // static rows, so the position has items to land on.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Jumps without animation; the button is hidden 2000 ms later through the main
                    // looper.
                    recyclerView.scrollToPosition(0);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 2000L);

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
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Load threads that finish after this check recyclerViewAdapter for null and skip view
        // updates.
        recyclerViewAdapter = null;
        recyclerViewLayoutManager = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save ListViews state @ onPause
        try {
            if (recyclerViewLayoutManager != null) {
                // Saved only while the layout manager exists, that is between view creation and
                // onDestroyView.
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
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Created but not shown here; the thread dismisses it in its finally block.
        progressDialog = new SpotsDialog(activity, R.style.Custom);

        // show progress bar here
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(getActivity());

                    if (netInfo == null) {
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // A fresh fetch starts at page 1; lastDocument is left as it is.
                        page = 1;
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        String cacheFileName = "LAST_DATA_RELATED_" + COLLECTION_NAME;
                        long startTime = System.currentTimeMillis();
                        // The cache lifetime is the smaller of Const._15_MINUTES and the time left
                        // before the next day starts, so cached rows do not outlive the day; e.g.
                        // with 5 minutes left and a larger constant, the cache lasts 5 minutes.
                        long remainTimeToNextDay = DateTimeUtils.getStartOfNextDay() - startTime;

                        Page<Book> pageResult = BookCacheService.getInstance().loadCacheData(
                                activity, cacheFileName, remainTimeToNextDay < Const._15_MINUTES ? remainTimeToNextDay : Const._15_MINUTES, new TypeToken<List<Book>>() {});

                        // A null result means no usable cache, so the first page is fetched and
                        // then saved.
                        if (pageResult == null) {
                            pageResult = new Page<>(page, getPageSize());

                            Page<Book> newResponse = newsSearchService.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
                            if (newResponse.getRows().size() > 0) {
                                lastDocument = newResponse.getLast();
                            }
                            pageResult.setRows(convertBookIdToBook(newResponse.getRows()));

                            // The converted full books, not the raw ranking entries, are cached.
                            BookCacheService.getInstance().saveCacheData(
                                    activity, cacheFileName, pageResult.getRows());
                        }

                        final List<Book> newRows = pageResult.getRows();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                addDataItem(newRows, false);
                                if (recyclerViewAdapter == null) {
                                    return;
                                }
                                recyclerViewAdapter.notifyDataSetChanged();
                                // true lets an empty result show the no-data label.
                                showResult(true);

                                // hide progress bar here
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // After a failure the UI still refreshes with whatever rows exist and shows
                    // the no-data label when there are none.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (recyclerViewAdapter == null) {
                                return;
                            }
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs after every path, including the offline branch; hideProgressBar routes
                    // the spinner change through the UI thread.
                    progressDialog.dismiss();
                    // hide progress bar here
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Skips a book the list already contains, as judged by Book.equals, so repeated pages or cache
     * reloads add no duplicates; isPrepend puts a new book first instead of last.
     */
    private void addDataItem(Book book, boolean isPrepend) {
        if (dataList == null) {
            return;
        }

        if (dataList.contains(book)) {
            return;
        }

        if (isPrepend) {
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    /**
     * Adds in list order; both callers pass false, so rows keep the order the service returned.
     */
    private void addDataItem(List<Book> bookList, boolean isPrepend) {
        for (Book book : bookList) {
            addDataItem(book, isPrepend);
        }
    }

    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    /**
     * Gives Const.PAGE_SIZE_10 whether or not the isTablet lookup succeeds, for example when
     * getResources throws because the fragment is detached.
     */
    private int getPageSize() {
        try {
            getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    /**
     * Takes the ranking entries from searchTop, fetches the full books for their ids in one
     * getBooks call, and returns them in ranking order. Each returned book gets the next rank
     * number, keeps its own statistic as primaryStatistic, and takes the ranking entry's
     * statistic. An id that getBooks did not return leaves b null; the exception is logged and
     * that id is left out of the result.
     */
    private List<Book> convertBookIdToBook(List<Book> bookList) throws Exception {
        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        List<String> ids = new ArrayList<>();
        Map<String, Book> data = new HashMap<>();
        for (Book book : bookList) {
            ids.add(book.getId());
            data.put(book.getId(), book);
        }
        List<Book> list = newsSearchService.getBooks(ids);

        Map<String, Book> map = new HashMap<>();
        for (Book book : list) {
            map.put(book.getId(), book);
        }

        List<Book> result = new ArrayList<>();
        int idx = 0;
        // Numbering continues from the last loaded row's idx; e.g. if that row has idx 10, the new
        // page is numbered 11, 12 and so on.
        if (dataList.size() == 0) {
            idx = 0;
        } else {
            idx = dataList.get(dataList.size() - 1).getIdx();
        }

        for (String id : ids) {
            try {
                Book b = map.get(id);
                Book originBook = data.get(id);
                b.setIdx(++idx);
                // The fetched book's own statistic moves to primaryStatistic before the ranking
                // entry's statistic overwrites it.
                b.setPrimaryStatistic(b.getStatistic());
                b.setStatistic(originBook.getStatistic());
                result.add(b);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, so scroll events posted while stopped are not received
        // here.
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
            // canScrollVertically(-1) is false only at the top, so the button hides there and
            // shows anywhere below it.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
