/*
 * Lists the books of one collection that arrives as JSON in the intent, paging through the
 * collection's own list of book ids and resolving each page to full Book records through the
 * Firebase-backed search service. onCreate parses the extras, then init wires the views and the
 * RecyclerView; onResume triggers the first load, and reaching the bottom of the list loads the
 * next page. Both loads run on worker threads and hand their results to the UI thread with
 * runOnUiThread, where they are appended to dataList, the same list the adapter holds. The page
 * counter and loadMoreLock coordinate successive page loads.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.AlertDialog;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Collection;
import com.nortazo.orange.model.CollectionBook;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.home.top.listview.TopAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCollectionActivity extends NoInternetBarActivity {
    private Activity activity;
    private Collection collection;
    private TextView txtTitle;
    private FloatingActionButton btnClose;
    /**
     * Shown as the screen title; stays empty when the intent carries no relatedNote.
     */
    private String relatedNote = "";

    private TextView txtNoData;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressLoadMore;
    private RecyclerView recyclerView;
    private TopAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Scroll position captured in onPause and reapplied by initDataList when it has already been
     * set.
     */
    private Parcelable recyclerViewState;
    private View root;
    private BookRelatedViewModel viewModel;
    private AlertDialog progressDialog;
    private ProgressBar progressSearchResult;
    private SwipeRefreshLayout swipeLayout;

    private Gson gson = new Gson();
    /**
     * Zero-based page index into the collection's book ids; fetchDataList overwrites it with 0
     * before the first query and each load-more pre-increments it.
     */
    private int page = 1;
    private DocumentSnapshot lastDocument = null;
    /**
     * The one list shared with the adapter; it is changed only through addDataItem, which both
     * loads call from runOnUiThread.
     */
    private List<Book> dataList = new ArrayList<Book>();
    /**
     * Serializes load-more threads so each one reads and increments page in turn and pages are
     * posted to the UI thread in order.
     */
    private final Object loadMoreLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_book_collection);
        activity = this;
        Bundle intentExtras = getIntent().getExtras();
        // The collection is deserialized from a JSON string through a TypeToken; getAll later
        // pages over its collectionBooks list.
        collection = JsonUtils.jsonToObject(intentExtras.containsKey("collection") ? (String)intentExtras.get("collection") : null, new TypeToken<Collection>(){});
        if (intentExtras.containsKey("relatedNote")) {
            relatedNote = (String)intentExtras.get("relatedNote");
        }
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtTitle.setText(relatedNote);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        initDataList(activity);
        // With false the no-data text is left alone; since dataList is still empty, this only
        // hides the result layout until the first fetch completes.
        showResult(false);
    }

    private void showResult(boolean isShowNoDataText) {
        // Empty list: hide the results and, if asked, show the no-data text. Otherwise push the
        // list to the adapter, clear recycled views so rows are rebound fresh, and show the
        // results.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isShowNoDataText) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isShowNoDataText) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        // A grid with a span count of 1 lays the books out in a single column.
        RecyclerView.LayoutManager topLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(topLayoutManager);
        recyclerViewAdapter = new TopAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the UI thread during onCreate, so this Handler is bound to the main looper
        // and hides the load-more spinner there even when a worker thread sends the message.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        // Load the next page when the list can no longer scroll down
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot scroll further down; every
                // scroll-state change while at the bottom starts another load thread.
                if (!recyclerView.canScrollVertically(1)) {
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread thread = new Thread() {
                        public void run() {
                            // Overlapping threads wait on this lock, so each ++page yields a
                            // distinct page.
                            synchronized (loadMoreLock) {
                                try {
                                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                    // Pre-increment: after the first load used page 0, the first
                                    // load-more asks for page 1. Once page times pageSize exceeds
                                    // the number of book ids, subList in getAll throws
                                    // IndexOutOfBoundsException, which the catch below logs.
                                    Page<CollectionBook> nextRows = getAll(++page, Const.PAGE_SIZE_10);
                                    List<Book> nextRowData = convertBookIdsToBook(nextRows.getRows());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addDataItem(nextRowData, false);
                                            recyclerViewAdapter.notifyDataSetChanged();
                                            showResult(false);
                                        }
                                    });
                                } catch (Exception ex) {
                                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                } finally {
                                    // Runs whether the page loaded, came back empty or failed, so
                                    // the spinner is always hidden afterwards.
                                    loadMoreHandler.sendEmptyMessage(0);
                                }
                            }
                        }
                    };
                    thread.start();
                }
            }
        });

        try {
            // Restoring can throw on a mismatched state object, so it is wrapped and only logged.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which fetchDataList
     * treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager conManager = (ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);
        return conManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Saved here so initDataList can reapply the scroll position.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, but fetchDataList returns at once when the list already has
        // items, so data loads only while the list is still empty.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            public void run() {
                try {
                    NetworkInfo internetInfo = getNetwork(activity);
                    // No active network: show the no-internet dialog on the UI thread and return;
                    // the finally block still runs and hides the search progress bar.
                    if (internetInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Reset to the first page so this load starts from the beginning of the
                    // collection.
                    page = 0;
                    Page<CollectionBook> rows = getAll(page, Const.PAGE_SIZE_10);
                    List<Book> rowData = convertBookIdsToBook(rows.getRows());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rowData, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // True here, so the no-data text appears when the collection resolved
                            // to no books.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the list is shown as it stands, which for an empty list
                            // means the no-data text appears.
                            showResult(true);
                        }
                    });
                } finally {
                    // Wrapped in its own try so a failed dismiss cannot skip hiding the progress
                    // bar.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    private Comparator favouriteComparator = new Comparator<Book>() {
        @Override
        public int compare(Book a, Book b) {
            return a.getStatistic().getFavoriteCount().compareTo(b.getStatistic().getFavoriteCount());
        }
    };

    private Comparator timeComparator = new Comparator<Book>() {
        @Override
        public int compare(Book a, Book b) {
            return a.getTime().compareTo(b.getTime());
        }
    };

    /**
     * Skips duplicates through List.contains, which relies on Book.equals; isTop inserts at the
     * front instead of appending.
     */
    private void addDataItem(Book item, boolean isTop) {
        if (dataList == null || dataList.contains(item)) {
            return;
        }
        if (isTop) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Adds items in order; with isTop true each one goes to index 0, so the batch ends up reversed
     * at the front of the list.
     */
    private void addDataItem(List<Book> items, boolean isTop) {
        for (Book item : items) {
            addDataItem(item, isTop);
        }
    }

    /**
     * Posts the hide to the UI thread so worker threads can call this.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {}
    }

    /**
     * A null or empty input returns an empty list without querying. The output follows the order
     * of bookIds, not the order of the fetch. An id with no returned book is skipped.
     */
    private List<Book> convertBookIdsToBook(List<CollectionBook> bookIds) throws Exception {
        if (CollectionUtils.isEmpty(bookIds)) {
            return new ArrayList<Book>();
        }
        List<String> ids = new ArrayList<String>();
        for (CollectionBook collectionBook : bookIds) {
            ids.add(collectionBook.getBookId());
        }
        // One batched query for every id on the page; the map built below restores the order of
        // bookIds.
        List<Book> data = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(ids);
        Map<String, Book> dataCache = new HashMap<String, Book>();
        for (Book b : data) {
            // If the service returns two books with the same id, the later one wins.
            dataCache.put(b.getId(), b);
        }
        List<Book> result = new ArrayList<Book>();
        for (CollectionBook collectionBook : bookIds) {
            Book book = dataCache.get(collectionBook.getBookId());
            if (book != null) {
                result.add(book);
            }
        }
        return result;
    }

    /**
     * Slices the collection's book id list in memory and returns a subList view of it. Example
     * with pageSize 10 and 25 ids: page 2 gives fromIndex 20 and toIndex min(25, 30) = 25, so ids
     * 20 to 24; page 3 gives fromIndex 30, past the end, and subList throws.
     */
    public Page<CollectionBook> getAll(int page, int pageSize) {
        List<CollectionBook> listPage = collection.getCollectionBooks();
        long count = collection.getCollectionBooks().size();
        int fromIndex = (page * pageSize);
        int toIndex = (int)Math.min(count, fromIndex + pageSize);
        List<CollectionBook> rows = listPage.subList(fromIndex, toIndex);
        return new Page<>(rows, page, pageSize, count);
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        FrameLayout frameLayoutAdContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
        BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, frameLayoutAdContainerBottom, R.string.orange_book_related_bottom);
        bannerAdsInstance.setup();
    }
}
