/*
 * Shows a single-column list of lifetime chart books. It fills the list from a local cache or the
 * TAMARIND_FIREBASE search service, then pages in more as the user scrolls. onResume calls
 * fetchDataList, which loads page 1 on a worker thread only when the static list is empty; the
 * scroll listener then loads later pages from the static snapshot cursor last. Each page of chart
 * rows passes through convertBookIdToBook, which fetches full books by id and numbers them, and
 * addDataItem then appends them on the UI thread. The list, cursor and scroll state are static, so
 * they outlive the view, while onDestroyView nulls the static adapter that worker callbacks check
 * before touching views.
 */
package com.nortazo.orange.ui.activity.chart.lifetime;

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

public class LifetimeFragment extends BaseBookFragment{
    /**
     * Names the chart collection queried by searchTop and also suffixes the local cache key
     * "LAST_DATA_RELATED_" used in fetchDataList.
     */
    public static final String COLLECTION_NAME = "top_lifetime";
    private DayViewModel viewModel;

    private LinearLayout layoutSearchResult;

    /**
     * Spinner for the first-page load in fetchDataList; progressLoadMore below is the footer
     * spinner shown while a load-more thread runs.
     */
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;

    private FloatingActionButton btnMoveToTop;

    private View root;
    private Activity activity;
    private Gson gson = new Gson();

    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    /**
     * The scroll state, list and cursor are static, so they outlive this fragment instance and a
     * new instance reuses the books already loaded. The static adapter and layout manager are
     * cleared in onDestroyView.
     */
    private static BookChartAdapter recyclerViewAdapter;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    private static Parcelable recyclerViewState;
    private static List<Book> dataList = new ArrayList<>();

    /**
     * Snapshot of the last row from the previous query, passed to searchTop so the next query
     * continues after it; it is replaced only when a query returns rows, so an empty page keeps
     * the old cursor.
     */
    private static DocumentSnapshot last;

    private AlertDialog progressDialog;
    /**
     * Page number sent to searchTop; fetchDataList resets it to 1 and each load-more increments it
     * before querying, so the first load-more asks for page 2.
     */
    private int page = 1;

    /**
     * True while a load-more thread is running. Read and written on the UI thread only.
     */
    private boolean isLoadingMore = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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

            initDataList(root);

            // show result
            showResult(false);

           checkMoveToTopBtn();
    }

    /**
     * Syncs the visible list with the static dataList. txtNoData changes only when isShowTxtNoData
     * is true, so load-more calls never show or hide the no-data text. In the non-empty branch,
     * clearing the recycled view pool discards cached row views so every row is bound again.
     */
    private void showResult(boolean isShowTxtNoData) {
        if(CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if(isShowTxtNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        }else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);

            if(isShowTxtNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a fresh adapter over the static dataList each time the view is created, so books
     * loaded by an earlier instance show at once. It then attaches the load-more listener and
     * restores the saved scroll position.
     */
    private void initDataList(View root) {
        //region Config RecyclerView
        //config RecyclerView, single column
        recyclerView = root.findViewById(R.id.recyclerView);
        int numberOfColumns = 1;
        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, numberOfColumns);
        recyclerView.setLayoutManager(gridLayoutManager);
        //show list
        recyclerViewAdapter = new BookChartAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        //endregion

        // Load more books at the end
        final Handler loadMoreHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                isLoadingMore = false;
                progressLoadMore.setVisibility(View.GONE);
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Starts a load only when none is running and either the list cannot scroll
                // further down or the UIUtils check on scroll state and page size passes; the flag
                // stops repeated scroll events from starting parallel threads.
                if (!isLoadingMore && (!recyclerView.canScrollVertically(RecyclerView.FOCUS_DOWN)
                        || UIUtils.hasScrollOverSixPerTenListView(recyclerView, newState, getPageSize()))) {

                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            Page<Book> pageResult = null;
                            try {
                                // Stops paging at 10000 books; the finally block still sends the
                                // handler message, so isLoadingMore is cleared and a later scroll
                                // can try again.
                                if (dataList.size() >= 10000) {
                                    return;
                                }

                                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                //load more
                                page = page + 1;
                                pageResult = new Page(page, getPageSize());

                                Page<Book> chartPage = service.searchTop(COLLECTION_NAME,
                                        page,
                                        getPageSize(),
                                        last);
                                // Rows from searchTop carry chart statistics keyed by id;
                                // conversion swaps them for full book records before display.
                                List<Book> data = convertBookIdToBook(chartPage.getRows());
                                pageResult.setRows(data);
                                //set last snapshot to next query fetch data
                                if (chartPage.getRows().size() > 0) {
                                    last = chartPage.getLast();
                                }

                                // The list, adapter and views may only be touched on the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The static list is updated even when the view is gone,
                                        // so a new view shows these books; the null check guards
                                        // only the adapter and views cleared in onDestroyView.
                                        addDataItem(data, false);
                                        if (recyclerViewAdapter == null) {
                                            return;
                                        }
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs on every exit path, including the size-limit return and
                                // exceptions, so the loading flag cannot stay set.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                //move to top button check
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        //restore RecyclerView position
        try {
            // recyclerViewState is written in onPause; restoring it after the new adapter is
            // attached returns a recreated view to its earlier scroll position.
            if(recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only wires the click handler; the button's visibility is otherwise driven by onMessageEvent.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Jumps to the first row at once, while the button is hidden 2000 ms later on
                    // the main looper.
                    recyclerView.scrollToPosition(0);
                    //Wait 2 seconds. Hide move to top button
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
     * Returns the active network's info, or null when the device has no active network;
     * fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These are static but belong to this view; clearing them lets worker-thread callbacks
        // detect a destroyed view through their adapter null check.
        recyclerViewAdapter = null;
        recyclerViewLayoutManager = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // save RecyclerView state
        try {
            if(recyclerViewLayoutManager != null) {
                // Saved into a static field so the next view, even in a new fragment instance, can
                // restore it in initDataList.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, but fetchDataList returns at once while the static list holds
        // books, so only an empty list triggers a cache or network load.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    //wifi and 4g
                    NetworkInfo infos = getNetwork(getActivity());
                    // With no active network it dismisses the dialog and shows the no-internet
                    // message; the finally block hides the spinner, and the list stays empty, so
                    // the next resume tries again.
                    if(infos == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }else {
                        //load data from db
                        page = 1;
                        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        //get cached data from local storage
                        Page<Book> pageResult = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_RELATED_" + COLLECTION_NAME,  Const.ONE_DAY, new TypeToken<List<Book>>(){});

                        // A cache hit skips the network; on a miss, page 1 is queried, converted
                        // and saved under the same key for later visits.
                        if(pageResult == null) {
                            pageResult = new Page(page, getPageSize());

                            Page<Book> chartPage = service.searchTop(COLLECTION_NAME,
                                    page,
                                    getPageSize(),
                                    last);

                            //set last snapshot to next query fetch data
                            if (chartPage.getRows().size() > 0) {
                                last = chartPage.getLast();
                            }

                            List<Book> data = convertBookIdToBook(chartPage.getRows());
                            pageResult.setRows(data);

                            //save data to local cache
                            BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_RELATED_" + COLLECTION_NAME, pageResult.getRows());
                        }

                        final List<Book> newRows = pageResult.getRows();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                //add more page to main page
                                addDataItem(newRows, false);
                                // Returns when the view was destroyed in the meantime; the books
                                // are already in the static list for the next view.
                                if (recyclerViewAdapter == null) {
                                    return;
                                }

                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true shows txtNoData if the page came back empty.
                                showResult(true);

                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });

                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // On failure the no-data text is shown if nothing was loaded, unless the view
                    // is already gone.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (recyclerViewAdapter == null) {
                                return;
                            }
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs after both branches; hideProgressBar posts to the UI thread because
                    // this code runs on the worker thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Adds one book unless the list already contains it by Book equality, at the front when
     * isRefresh is true and at the end otherwise; every caller here passes false.
     */
    private void addDataItem(Book book, boolean isRefresh) {
        if (dataList != null && !dataList.contains(book)) {
            if(isRefresh) {
                dataList.add(0, book);
            }else {
                dataList.add(book);
            }
        }
    }

    /**
     * Applies the single-book rule in order, so with isRefresh true a page lands reversed at the
     * front: books A, B inserted at 0 in turn give B, A.
     */
    private void addDataItem(List<Book> books, boolean isRefresh) {
        for (Book book : books) {
            addDataItem(book, isRefresh);
        }
    }

    /**
     * Posts the visibility change to the UI thread so worker threads can call it; exceptions from
     * runOnUiThread are ignored.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Returns Const.PAGE_SIZE_10 on both paths, including when reading the isTablet resource
     * throws, such as once the fragment is detached.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }


    /**
     * Turns chart rows into full book records. It collects the row ids in order, fetches those
     * books through getBooks, and pairs each fetched book with its chart row by id. Numbering
     * continues from the idx of the list's last book, so if that book has idx 10, a page of 10
     * gets idx 11 to 20. The fetched book's own statistic moves to primaryStatistic and the chart
     * row's statistic replaces it. An id with no fetched book throws inside the loop, is logged
     * and is left out of the result.
     */
    private List<Book> convertBookIdToBook(List<Book> books) throws Exception {
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<String> ids = new ArrayList<>();

        Map<String, Book> topMaps = new HashMap<>();
        for ( Book top : books) {
            ids.add(top.getId());
            topMaps.put(top.getId(), top);
        }

        List<Book> fBooks = service.getBooks(ids);

        Map<String, Book> bookMaps = new HashMap<>();
        for ( Book book: fBooks ) {
            bookMaps.put(book.getId(), book);
        }

        List<Book> data = new ArrayList<>();

        int startIndex = 0;
        if (!CollectionUtils.isEmpty(dataList)) {
            startIndex = dataList.get(dataList.size() - 1).getIdx();
        }

        // Iterates the chart ids rather than fBooks, so output keeps chart order whatever order
        // getBooks returns.
        for ( String s : ids ) {
            try {
                Book book = bookMaps.get(s);

                Book top = topMaps.get(s);

                startIndex ++;
                book.setIdx(startIndex);

                book.setPrimaryStatistic(book.getStatistic());
                book.setStatistic(top.getStatistic());

                data.add(book);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        }
        return data;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receives the scroll events posted by the load-more listener only between onStart and
        // onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Delivered on the main thread; canScrollVertically(-1) being false means the list is at the
     * top, so the button hides there and shows anywhere below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnScrollAtEndEvent event) {
        try {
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
