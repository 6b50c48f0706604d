/*
 * Lists an author's quotations in a RecyclerView and loads them in three ways. On resume it loads
 * the first page, from a cache under an hour old or else from the search service. When the list is
 * scrolled to the bottom it loads further pages, and a swipe-to-refresh fetches page one again and
 * puts new rows at the head. Each fetch runs on a plain background thread and hands its rows back
 * to the main thread, through runOnUiThread or a Handler, where addDataItem merges them into
 * dataList and skips rows already present. The page and lastDocument fields carry the paging
 * cursor from one load-more to the next, and showResult switches between the result layout and the
 * no-data text.
 */
package com.nortazo.orange.ui.activity.authordetail.quotations;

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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.Quotations;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class QuotationsRelatedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeLayout;
    private QuotationsRelatedViewModel viewModel;
    private View root;
    private Activity activity;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Scroll position saved in onPause and applied again in initDataList when the view is rebuilt
     * for the same fragment instance.
     */
    private Parcelable recyclerViewState;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private RecyclerView recyclerView;
    private QuotationsAdapter recyclerViewAdapter;
    /**
     * One list shared by reference with QuotationsAdapter. Rows are added only through
     * addDataItem, called from main-thread callbacks.
     */
    private List<Quotations> dataList = new ArrayList<Quotations>();
    private AlertDialog progressDialog;
    /**
     * One-based number of the page last requested. fetchDataList resets it to 1, and each
     * load-more increments it before its request.
     */
    private int page = 1;
    /**
     * Firestore cursor holding the last document of the most recent non-empty page. It is passed
     * to the next load-more query so that results continue after it.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Stops a second load-more thread from starting while one is running. The scroll listener sets
     * it on the main thread and loadMoreHandler clears it.
     */
    private boolean isLoadingMore = false;
    private Gson gson = new Gson();
    private Author author;

    public QuotationsRelatedFragment() {}

    /**
     * With the no-argument constructor author stays null, so every fetch fails at author.getId()
     * inside its try block and is only logged.
     */
    public QuotationsRelatedFragment(Author author) {
        this.author = author;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(QuotationsRelatedViewModel.class);
        root = inflater.inflate(R.layout.fragment_quotations_related, container, false);
        activity = getActivity();
        init(root);
        return root;
    }

    /**
     * The views are looked up before initDataList creates the adapter, and showResult runs last
     * because it uses that adapter. On a rebuilt view dataList may already hold rows, and this
     * call shows them again without a fetch.
     */
    private void init(View rootView) {
        layoutSearchResult = rootView.findViewById(R.id.layoutSearchResult);
        progressSearchResult = rootView.findViewById(R.id.progressSearchResult);
        txtNoData = rootView.findViewById(R.id.txtNoData);
        progressLoadMore = rootView.findViewById(R.id.progressLoadMore);

        swipeLayout = rootView.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        initDataList(rootView);
        showResult(false);
    }

    /**
     * With showNoData false, txtNoData keeps whatever visibility it already has. Only the result
     * layout is toggled.
     */
    private void showResult(boolean showNoData) {
        // An empty list hides the result layout and returns before the adapter is touched.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Gives the adapter the same list again before notifying it, so it redraws from dataList.
        recyclerViewAdapter.setDataList(dataList);
        recyclerViewAdapter.notifyDataSetChanged();
        layoutSearchResult.setVisibility(View.VISIBLE);
        if (showNoData) {
            txtNoData.setVisibility(View.GONE);
        }
    }

    private void initDataList(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        NoCrashGridLayoutManager glm = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(glm);
        recyclerViewAdapter = new QuotationsAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread while onCreateView runs, so handleMessage runs there. The
        // fetch thread signals it from finally, so the spinner is hidden and the guard cleared
        // whether the fetch succeeded or threw.
        final Handler loadMoreHandler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page once the list can no longer scroll down
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    // Runs on a scroll-state change while at the bottom and starts a fetch thread
                    // unless one is already running.
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // The local named page shadows the field, so the field is reached
                                // through QuotationsRelatedFragment.this. The pre-increment
                                // happens before the call, so after the first load at page 1 the
                                // first load-more asks for page 2.
                                final Page<Quotations> page = service.searchQuotationsMostStar(null, author.getId(), null, BookType.quotations.name(), null, ++QuotationsRelatedFragment.this.page, Const.PAGE_SIZE_10, lastDocument, SearchMode.ALMOST);
                                // The cursor moves only on a non-empty page, so an empty result
                                // keeps the previous cursor for the next attempt.
                                if (page.getRows().size() > 0) {
                                    lastDocument = page.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends at the tail. showResult(false) below then leaves
                                        // the no-data text as it is.
                                        addDataItem(page.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        try {
            // recyclerViewState is set only in onPause, so it is null on the first view creation
            // and is applied only when the view is rebuilt.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, and fetchDataList treats that
     * as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once once rows are loaded, so a
        // request goes out only while the list is still empty.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }

        this.progressDialog = new SpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(QuotationsRelatedFragment.this.getActivity());
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Resets paging, so the next load-more asks for page 2.
                        page = 1;
                        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // The key is a fixed prefix plus the author id, so each author gets a
                        // separate cached first page.
                        String key = "LAST_DATA_DANH_NGON_CATEGORY_DETAILAUTHOR_DETAIL" + author.getId();
                        // Use the cached first page when it is less than an hour old
                        Page<Quotations> page = BookCacheService.getInstance().loadCacheData(activity, key, Const._1_HOUR, new TypeToken<List<Quotations>>() {});
                        // When loadCacheData gives null, the first page is fetched from the
                        // service and its rows are written back under the same key. A cache hit
                        // leaves lastDocument unchanged.
                        if (page == null) {
                            page = service.searchQuotationsMostStar(null, author.getId(), null, BookType.quotations.name(), null, QuotationsRelatedFragment.this.page, Const.PAGE_SIZE_10, lastDocument, SearchMode.ALMOST);
                            if (page.getRows().size() > 0) {
                                lastDocument = page.getLast();
                            }
                            BookCacheService.getInstance().saveCacheData(activity, key, page.getRows());
                        }
                        // rows is final so the UI runnable can capture it. The local page is
                        // reassigned above and could not be captured.
                        final List<Quotations> rows = page.getRows();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Unlike the other loads, this passes true, so the no-data text is
                                // shown or hidden to match the result.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // The finally block hides the progress bar on every path, including offline
                    // and failure. hideProgressBar posts the change to the UI thread because this
                    // code runs on the fetch thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // Built on the main thread, so the refreshed rows are merged there.
        final Handler fetchNewsDone = new Handler()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message message)
            {
                try {
                    // what 0 carries a non-empty row list. what 1 marks an empty result or a
                    // failure, and then only finally runs to stop the refresh spinner.
                    if (message.what == 0) {
                        List<Quotations> rows = (List<Quotations>) message.obj;
                        // Insert from the end so the newest rows keep their order at the head
                        for (int i = rows.size() - 1; i >= 0; i--) {
                            // Example: for rows [A, B, C], C, B and then A are each inserted at
                            // index 0, giving [A, B, C, old rows]. A row already present is
                            // skipped and stays where it was.
                            addDataItem(rows.get(i), true);
                        }

                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // Always asks for page 1 with a null cursor and never touches page or
                    // lastDocument, so a refresh does not disturb load-more paging.
                    Page<Quotations> page = service.searchQuotationsMostStar(null, author.getId(), null, BookType.quotations.name(), null, 1, Const.PAGE_SIZE_10, null, SearchMode.ALMOST);
                    Message message = new Message();
                    message.what = page.getRows().size() > 0 ? 0 : 1;
                    message.obj = page.getRows();
                    fetchNewsDone.sendMessage(message);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        };
        new Thread(runnable).start();
    }

    private void addDataItem(Quotations dataItem, boolean add2Head) {
        // contains relies on Quotations.equals, so equality decides which rows count as
        // duplicates. Each check scans the whole list.
        if (this.dataList == null || this.dataList.contains(dataItem)) {
            return;
        }
        if (add2Head) {
            this.dataList.add(0, dataItem);
        } else {
            this.dataList.add(dataItem);
        }
    }

    /**
     * Appending keeps the order of rows. Head insertion here would reverse them, which is why
     * onRefresh calls the single-row overload from the end.
     */
    private void addDataItem(List<Quotations> rows, boolean add2Head) {
        for (Quotations dataItem : rows) {
            addDataItem(dataItem, add2Head);
        }
    }


    private void hideProgressBar(final ProgressBar progress) {
        try {
            // Posts the change to the main thread, so this can be called from a worker thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch(Exception ee) {
        }
    }
}
