/*
 * Shows the books that share the current book's series in a grid, filled page by page from the
 * search service picked through NewsSearchFactory. On resume, if the list is still empty, a
 * background thread loads the first page from a one-day cache keyed by series name. When the cache
 * returns nothing, the thread queries the service and caches the rows. Scrolling to the bottom
 * fetches the next page with the saved cursor, and pull-to-refresh re-queries page 1 and puts new
 * books first. Every fetch runs on a plain thread and hands its rows back to the UI thread, where
 * addDataItem merges them into dataList without duplicates and showResult pushes the list to the
 * adapter.
 */
package com.nortazo.orange.ui.activity.bookdetail.bookseries;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.UIUtils;
import com.nortazo.orange.utils.ViewStateUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class BookSeriesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so shared by every instance of this fragment; onResume sets it to a random value
     * each time.
     */
    private static AtomicBoolean isLoadNewest = new AtomicBoolean(Boolean.TRUE);
    private Activity activity;
    private BookSeriesViewModel viewModel;
    private View root;
    /**
     * Number of the last page requested: reset to 1 by the first load and pre-incremented before
     * each load-more request, so the first scroll to the bottom asks for page 2.
     */
    private int page = 1;
    /**
     * Lets only one next-page request run at a time: the scroll listener claims it with
     * compareAndSet(false, true) and the worker's finally block clears it.
     */
    private final AtomicBoolean isLoadingMore = new AtomicBoolean(false);
    /**
     * Cursor passed to the search service, taken from the last non-empty page fetched; an empty
     * page leaves it unchanged, and a first page served from the cache does not set it.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * The adapter receives this list when it is created and again in showResult; it grows only
     * through addDataItem, called from UI-thread callbacks.
     */
    private List<Book> dataList = new ArrayList<>();
    private Gson gson = new Gson();
    //outstate
    private Book book;
    /**
     * Scroll position captured in onPause and reapplied in initDataList when the view is rebuilt.
     */
    private Parcelable recyclerViewState;
    private AlertDialog progressDialog;

    //widget
    private LinearLayout layoutBookSeries;
    private TextView txtBookSeries;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private RecyclerView recyclerView;
    private FavouriteAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private SwipeRefreshLayout swipeLayout;

    public BookSeriesFragment() {

    }

    public BookSeriesFragment(Book book) {
        this.book = book;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(BookSeriesViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_series, container, false);
        // Restores the book before init runs, because init reads the book's series straight away.
        this.onViewStateRestored(savedInstanceState);
        activity = this.getActivity();

        init(root);
        return root;
    }

    /**
     * Binds the widgets and shows the series header only when the series name is not blank. It
     * then builds the grid and shows the current list. Any exception is logged and leaves the view
     * only partly set up.
     */
    private void init(View root) {
        try {
            //widget
            this.layoutBookSeries = root.findViewById(R.id.layoutBookSeries);
            this.txtBookSeries = root.findViewById(R.id.txtBookSeries);
            this.layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
            this.progressSearchResult = root.findViewById(R.id.progressSearchResult);
            this.txtNoData = root.findViewById(R.id.txtNoData);
            this.progressLoadMore = root.findViewById(R.id.progressLoadMore);
            //swipe refresh
            this.swipeLayout = root.findViewById(R.id.swipeLayout);
            this.swipeLayout.setOnRefreshListener(this);

            if (StringUtils.isNotBlank(this.book.getBookSeries())) {
                this.layoutBookSeries.setVisibility(View.VISIBLE);
                this.txtBookSeries.setText(this.book.getBookSeries());
            } else {
                this.layoutBookSeries.setVisibility(View.GONE);
            }

            this.initDataList(root);
            // False keeps the no-data text hidden before anything has loaded.
            showResult(false);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Hides the result area while dataList is empty and otherwise rebinds the adapter and shows
     * it. The no-data text changes only when noData is true, so load-more and refresh never toggle
     * it.
     */
    private void showResult(boolean noData) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            if (noData) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            this.recyclerViewAdapter.setDataList(this.dataList);
            // Drops cached item views so every row is bound again for the new list.
            recyclerView.getRecycledViewPool().clear();
            this.recyclerViewAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);
            if (noData) {
                this.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses a span count computed from the activity for the grid, binds the adapter to dataList,
     * installs the load-more scroll listener and reapplies any saved scroll state.
     */
    private void initDataList(View root) {
        //init recycler view
        this.recyclerView = root.findViewById(R.id.recyclerView);
        int spanCount = UIUtils.calcNumOfItemsFavourite(activity);
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        this.recyclerViewAdapter = new FavouriteAdapter(this.activity, this.dataList, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerView.setAdapter(recyclerViewAdapter);
        this.recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the UI thread, so the worker can hide the load-more spinner from its finally
        // block, after success or failure.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                // reached the bottom: load the next page
                if (!recyclerView.canScrollVertically(1) && isLoadingMore.compareAndSet(false, true))
                {
                    // canScrollVertically(1) is false once the list cannot move further down; the
                    // compareAndSet lets only the first such event start a request until the
                    // worker clears the flag.
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // ++page advances before the call; after a first load page is 1,
                                // so this asks for page 2 together with the current cursor.
                                Page<Book> result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchBookSeries(book.getBookSeries(),
                                                ++page, getPageSize(), lastDocument);
                                // An empty page keeps the old cursor, so the next scroll asks
                                // again from the same point.
                                if (result.getRows().size() > 0) {
                                    lastDocument = result.getLast();
                                }
                                // Adapter and list changes must happen on the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Books already in the list are skipped.
                                        addDataItem(result.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Runs on failure too, so the spinner hides and a later scroll can
                                // try again.
                                handler.sendEmptyMessage(0);
                                isLoadingMore.set(false);
                            }
                        }
                    }.start();
                }
            }
        });
        try {
            if (this.recyclerViewState != null) {
                this.recyclerViewLayoutManager.onRestoreInstanceState(this.recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the active network, or null when there is none, which fetchDataList treats as
     * offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (this.recyclerViewLayoutManager != null) {
                // Saved here and reapplied when the view is rebuilt, so the grid reopens at the
                // same position.
                this.recyclerViewState = this.recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void onResume() {
        super.onResume();
        isLoadNewest.set(new Random().nextBoolean());
        // Fetches only if nothing is listed yet.
        this.fetchDataList();
    }

    private void fetchDataList() {
        // Returning to the fragment keeps what is already shown instead of reloading.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        this.progressDialog = new SpotsDialog(this.activity, R.style.Custom);
        this.progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Offline: closes the progress dialog and shows the no-internet dialog on the
                    // UI thread.
                    if (getNetwork(getActivity()) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // The first load always starts again from page 1.
                        page = 1;
                        Page<Book> bookPage = new Page<>(0, getPageSize());
                        // Key includes the series name, so each series is cached separately.
                        String key = "LAST_DATA_RELATED_BOOK_DETAIL_SERIES_" +
                                book.getBookSeries();
                        bookPage = BookCacheService.getInstance()
                                .loadCacheData(activity, key, Const.ONE_DAY, new TypeToken<List<Book>>() {
                                });
                        // With nothing from the cache, the page is fetched from the search service
                        // and its rows are cached under the same key.
                        if (bookPage == null) {
                            bookPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookSeries(book.getBookSeries(),
                                    page, getPageSize(), lastDocument);
                            if (bookPage.getRows().size() > 0) {
                                lastDocument = bookPage.getLast();
                            }
                            BookCacheService.getInstance()
                                    .saveCacheData(activity, key, bookPage.getRows());
                        }

                        final List<Book> rows = bookPage.getRows();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // True lets an empty first page show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs in every case, so the dialog and the result spinner never stay up after
                    // a failure.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Re-queries page 1 with no cursor and puts books not yet listed first. It leaves page and
     * lastDocument as they are, so load-more carries on from where it was.
     */
    @Override
    public void onRefresh() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Book> list = (List<Book>) msg.obj;
                        // Walks the rows from last to first while inserting at index 0, so new
                        // books keep their page order at the top; with rows A, B, C where only A
                        // and B are new, the list becomes A, B, then the old books.
                        for(int i = list.size() - 1; i >= 0; i--) {
                            addDataItem(list.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // stop refresh
                    swipeLayout.setRefreshing(false);
                }
            }
        };
        new Thread(new Runnable() {
            public void run() {
                try {
                    Page<Book> bookPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookSeries(book.getBookSeries(),
                            1, getPageSize(), null);

                    Message message = new Message();
                    // A what of 1 marks an empty page; a failure sends an empty message with the
                    // same code. Either way the handler only stops the refresh spinner.
                    message.what = bookPage.getRows().size() > 0 ? 0 : 1;
                    message.obj = bookPage.getRows();
                    handler.sendMessage(message);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Uses contains, so Book.equals decides what counts as a duplicate; repeated pages or refresh
     * results are never added twice. When atIdx0 is true the book goes first, otherwise last.
     */
    private void addDataItem(Book book, boolean atIdx0) {
        if (this.dataList == null || this.dataList.contains(book)) {
            return;
        } else {
            if (atIdx0) {
                this.dataList.add(0, book);
            } else {
                this.dataList.add(book);
            }
        }
    }

    private void addDataItem(List<Book> bookList, boolean atIdx0) {
        for (Book book : bookList) {
            addDataItem(book, atIdx0);
        }
    }

    /**
     * Called from worker threads, so the change is posted to the UI thread; any exception here is
     * swallowed.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }

    private int getPageSize() {
        try {
            // PAGE_SIZE_20 where the isTablet resource is true, else PAGE_SIZE_15; PAGE_SIZE_15 is
            // also used when resources cannot be read.
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            return isTablet ? Const.PAGE_SIZE_20 : Const.PAGE_SIZE_15;
        } catch (Exception e) {
            return Const.PAGE_SIZE_15;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so onViewStateRestored can bring the book back after the fragment is recreated.
        ViewStateUtils.saveBook(outState, this.book);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Optional<Book> bookOptional = ViewStateUtils.restoreBook(savedInstanceState);
        // An absent value keeps the book already held, such as one passed to the constructor.
        if (bookOptional.isPresent()) {
            this.book = bookOptional.get();
        }
    }
}
