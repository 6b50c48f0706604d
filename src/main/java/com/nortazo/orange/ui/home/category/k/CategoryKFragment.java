/*
 * Shows a grid of categories from the TAMARIND_FIREBASE search service, with a first load,
 * load-more on scroll and pull-to-refresh. onResume calls fetchDataList, which fills the static
 * dataList from cache or network only while it is empty. The scroll listener appends the next page
 * once the grid can't scroll further down, and onRefresh puts page 1 at the top. Network calls run
 * on plain threads, and each list change is applied on the main thread through runOnUiThread or a
 * Handler made there, then followed by notifyDataSetChanged and showResult. The list, adapter,
 * layout manager and saved scroll state are static, so they outlive the view and are reused when
 * the fragment is created again.
 */
package com.nortazo.orange.ui.home.category.k;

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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.home.category.CategoryViewModel;
import com.nortazo.orange.ui.home.category.listview.CategoryParentAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class CategoryKFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Activity activity;
    private View root;
    private RecyclerView recyclerView;
    private CategoryViewModel viewModel;
    /**
     * Static, so it is shared by every instance of this fragment and kept across view re-creation;
     * fetchDataList skips loading while it holds any item, and each new adapter is built over this
     * same list.
     */
    private static List<Category> dataList = new ArrayList<>();
    private static CategoryParentAdapter recyclerViewAdapter;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Scroll position saved by onPause and restored in initDataList; being static, it survives the
     * fragment being destroyed and recreated.
     */
    private static Parcelable recyclerViewState;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    /**
     * Number of the last page requested: fetchDataList resets it to 1 and each load-more
     * pre-increments it, so the first load-more asks for page 2.
     */
    private int page = 1;
    /**
     * Lets only one load-more request run at a time; it is set in the scroll listener and cleared
     * through loadMoreHandler.
     */
    private boolean isLoadingMore = false;
    /**
     * Cursor passed to searchCategory so the next query continues after it; only non-empty pages
     * update it, so an empty page leaves the previous cursor in place.
     */
    private DocumentSnapshot last;
    private AlertDialog progressDialog;
    private Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(CategoryViewModel.class);
        root = inflater.inflate(R.layout.fragment_category, container, false);
        // Kept in a field so the worker threads can post to it and pass it as a Context.
        activity = this.getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        initDataList(root);
        // showResult uses the adapter that initDataList creates, so it must run after it when the
        // static list already holds items.
        showResult();

    }

    private void showResult() {
        // An empty list hides the result layout, so the grid only shows once there is data.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the pool drops cached item views, so after a full data change every row is
            // bound from a freshly created view.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Two columns by default, four when the isTablet boolean resource is true.
        int spanCount = 2;
        if(getResources().getBoolean(R.bool.isTablet)){
            spanCount = 4;
        }
        RecyclerView.LayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, spanCount);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerViewAdapter = new CategoryParentAdapter(activity, dataList);

        recyclerView.setAdapter(recyclerViewAdapter);
        // Stored in the static field so onPause can save its scroll state.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the main thread during onCreateView, so the flag is cleared there; the worker
        // posts to it from finally, which clears the flag after success or failure.
        final Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                isLoadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the end of the list is reached; with no
                // load already running, one request for the next page starts.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The prefix increment advances the page counter before the call,
                                // for example from 1 to 2, even if the request then fails.
                                final Page<Category> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCategory(null, ++CategoryKFragment.this.page, Const.PAGE_SIZE_1000, last);
                                if (page.getRows().size() > 0) {
                                    CategoryKFragment.this.last = page.getLast();
                                }
                                // This runnable is queued on the main thread before the message
                                // sent in finally, so the rows are appended before isLoadingMore
                                // clears.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(page.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult();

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

        // Restores the position saved by the last onPause, if any; a failure is only logged.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when there is no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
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
        fetchDataList();
    }

    private void fetchDataList() {
        // Loads only while the shared list is empty, so returning to this fragment keeps the
        // existing items and the saved scroll position.
        if (!CollectionUtils.isEmpty(dataList)) return;
        progressDialog = new SpotsDialog(this.activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {

                    NetworkInfo network = CategoryKFragment.this.getNetwork(CategoryKFragment.this.activity);
                    // With no network, the error dialog is shown on the main thread; the return
                    // still runs the finally block, which hides the progress bar.
                    if (network == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    } else {
                        // Resets the field; the local Page declared next shadows it, hence
                        // CategoryKFragment.this.page in the query.
                        page = 1;
                        // Use the cached list if still fresh, otherwise fetch and cache it
                        Page<Category> page = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_CATEGORY_K", Const.SEVEN_DAY, new TypeToken<List<Category>>() {
                        });
                        // On a cache miss, page 1 is fetched from the service and its rows are
                        // stored under the same key for later loads.
                        if(page == null){
                            page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCategory(null, CategoryKFragment.this.page, Const.PAGE_SIZE_1000, last);
                            BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_CATEGORY_K", page.getRows());
                        }
                        final List<Category> rows = page.getRows();
                        if (page.getRows().size() > 0) {
                            last = page.getLast();
                        }
                        CategoryKFragment.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rows are appended without duplicates; the progress bar is hidden
                                // here and again by hideProgressBar in finally.
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult();
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on every exit path, including the offline return and any exception.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();

    }

    @Override
    public void onRefresh() {
        // Created on the main thread by the refresh callback, so handleMessage can change the list
        // and views; what 0 carries rows, what 1 means empty or failed, and both stop the refresh
        // spinner.
        final Handler fetchNewsDone = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Category> list = (List<Category>) msg.obj;
                        // Inserting at index 0 from the last row backwards keeps the page's order
                        // at the head: rows A, B, C over an existing X give A, B, C, X, and rows
                        // already present are skipped.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            addDataItem(list.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult();
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Always fetches page 1 with a null cursor and leaves page and last unchanged,
                    // so load-more carries on from its own position.
                    Page<Category> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCategory(null, 1, Const.PAGE_SIZE_1000, null);
                    Message msg = new Message();
                    // The value is 0 only when rows came back; an empty page is sent as 1, so
                    // nothing is added.
                    msg.what = page.getRows().size() > 0 ? 0 : 1;
                    msg.obj = page.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // A message is still sent so the handler stops the refresh spinner.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Adds one category unless the list already contains an equal one, as judged by Category's
     * equals; addToTop chooses index 0 instead of the end.
     */
    private void addDataItem(Category data, boolean addToTop) {
        if (dataList != null) {
            if(!dataList.contains(data)){
                if (addToTop) {
                    dataList.add(0, data);
                } else {
                    dataList.add(data);
                }
            }

        }
    }

    /**
     * Appending in iteration order keeps the page's order; callers that add to the top iterate
     * backwards instead.
     */
    private void addDataItem(List<Category> list, boolean addToTop) {
        for (Category data : list) {
            addDataItem(data, addToTop);
        }
    }

    /**
     * Posts the hide to the main thread so worker threads can call it; any exception thrown while
     * posting is dropped.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }
}
