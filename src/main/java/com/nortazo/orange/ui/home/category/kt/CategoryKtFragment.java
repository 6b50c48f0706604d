/*
 * Shows a two-column grid of the categories under the fixed PARENT_ID, loaded from the
 * TAMARIND_FIREBASE service with searchCategoryByParent. onResume calls fetchDataList, which fills
 * the static dataList from a cache entry or from page 1 only while the list is empty. Scrolling to
 * the bottom appends the next page, and pull-to-refresh puts page 1 at the top. Each request runs
 * on its own thread and hands results to the main thread through runOnUiThread or a Handler, where
 * addDataItem skips duplicates and showResult refreshes the grid. The list, adapter, layout
 * manager and saved scroll state are static and carry over to the next instance of the fragment.
 */
package com.nortazo.orange.ui.home.category.kt;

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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.home.category.CategoryViewModel;
import com.nortazo.orange.ui.home.category.listview.CategoryAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class CategoryKtFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View root;
    private RecyclerView recyclerView;
    private CategoryViewModel viewModel;
    /**
     * Shared by all instances and kept between views; fetchDataList loads only while it is empty,
     * and each new adapter is built over this same list.
     */
    private static List<Category> dataList = new ArrayList<>();
    private static CategoryAdapter recyclerViewAdapter;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Written in onPause and read back in initDataList, so the grid reopens at the last position.
     */
    private static Parcelable recyclerViewState;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    /**
     * Page number last requested; reset to 1 by fetchDataList and pre-incremented by each
     * load-more, so the first scroll to the bottom requests page 2.
     */
    private int page = 1;
    /**
     * Lets only one load-more run at a time: it is set in the scroll listener and cleared through
     * loadMoreHandler after the worker ends.
     */
    private boolean isLoadingMore = false;
    /**
     * Query cursor for searchCategoryByParent; only a non-empty page moves it forward.
     */
    private DocumentSnapshot last;
    /**
     * Passed as the parent id to every searchCategoryByParent call in this fragment.
     */
    public static final String PARENT_ID = "4a1cc97a60b304531915f0059a308130";
    private AlertDialog progressDialog;
    private Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(CategoryViewModel.class);
        root = inflater.inflate(R.layout.fragment_category, container, false);
        init(root);
        return root;
    }

    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        // showResult runs before initDataList here. On first creation the list is empty, so only
        // the layout is hidden. With items left from an earlier instance, it updates the static
        // adapter from that view, which initDataList then replaces with a new one over the same
        // list.
        showResult();
        initDataList(root);

    }

    private void showResult() {
        // With no items, the result layout stays hidden.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Fixed at two columns.
        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(this.getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerViewAdapter = new CategoryAdapter(this.getActivity(), dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        // Kept in the static field so onPause can save its state.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the main thread inside onCreateView, so clearing the flag happens there; the
        // worker signals it from finally whether the request worked or not.
        final Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                isLoadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Starts one request when the grid can't scroll further down and none is already
                // running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The counter is advanced before the call, for example from 1 to
                                // 2, and stays advanced if the call throws.
                                final Page<Category> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCategoryByParent(null, PARENT_ID, ++CategoryKtFragment.this.page, Const.PAGE_SIZE_1000, last);
                                if (page.getRows().size() > 0) {
                                    CategoryKtFragment.this.last = page.getLast();
                                }
                                // The host activity is looked up when the page arrives; the append
                                // runnable is queued before loadMoreHandler's message, so rows are
                                // added before the flag clears.
                                CategoryKtFragment.this.getActivity().runOnUiThread(new Runnable() {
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

        // Restores the position saved by the last onPause, if any, logging any failure.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when no network is active; fetchDataList uses that as its offline check.
     */
    private NetworkInfo getNetwork(Activity context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any exception while saving the state is caught and logged.
            recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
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

        // Skips loading when items are already present, keeping them and the restored scroll
        // position.
        if (!CollectionUtils.isEmpty(dataList)) return;
        progressDialog = new SpotsDialog(this.getActivity(), R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo network = CategoryKtFragment.this.getNetwork(CategoryKtFragment.this.getActivity());
                    // Offline: the error dialog is shown on the main thread, and the return still
                    // passes through finally, which hides the progress bar.
                    if (network == null) {
                        progressDialog.dismiss();
                        CategoryKtFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(CategoryKtFragment.this.getActivity(), "title_error_no_internet");
                            }
                        });
                        return;
                    } else {
                        // Resets the field before the query; the local Page declared next shadows
                        // it, hence CategoryKtFragment.this.page.
                        page = 1;
                        // Use the cached list if still fresh, otherwise fetch and cache it
                        Page<Category> page = BookCacheService.getInstance().loadCacheData(CategoryKtFragment.this.getActivity(), "LAST_DATA_CATEGORY_KT", Const.SEVEN_DAY, new TypeToken<List<Category>>() {
                        });
                        // On a cache miss, page 1 under PARENT_ID is fetched and its rows are
                        // saved under LAST_DATA_CATEGORY_KT for later loads.
                        if (page == null) {
                            page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCategoryByParent(null, PARENT_ID, CategoryKtFragment.this.page, Const.PAGE_SIZE_1000, last);
                            BookCacheService.getInstance().saveCacheData(CategoryKtFragment.this.getActivity(), "LAST_DATA_CATEGORY_KT", page.getRows());
                        }
                        final List<Category> rows = page.getRows();
                        // As in load-more, an empty page keeps the existing cursor.
                        if (page.getRows().size() > 0) {
                            last = page.getLast();
                        }
                        CategoryKtFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Appended without duplicates; the progress bar is hidden here and
                                // again in finally.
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
                    // Runs for the offline return, success and any exception alike.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();

    }

    @Override
    public void onRefresh() {
        // Built on the main thread by the refresh callback; what 0 carries rows to add, what 1
        // means empty or failed, and either way the spinner stops.
        final Handler fetchNewsDone = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Category> list = (List<Category>) msg.obj;
                        // Walking the rows from last to first while inserting at index 0 keeps
                        // their order at the head: rows A, B, C over an existing X give A, B, C,
                        // X.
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
                    // Always fetches page 1 with no cursor; page and last are not touched, so
                    // load-more keeps its place.
                    Page<Category> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCategoryByParent(null, PARENT_ID, 1, Const.PAGE_SIZE_1000, null);
                    Message msg = new Message();
                    // An empty result is reported as 1 so the handler adds nothing.
                    msg.what = page.getRows().size() > 0 ? 0 : 1;
                    msg.obj = page.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // A message is sent even on failure so the refresh spinner is turned off.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Skips a category already in the list, as judged by Category's equals; otherwise it is
     * inserted at index 0 or appended at the end, depending on addToTop.
     */
    private void addDataItem(Category data, boolean addToTop) {
        if (dataList != null) {
            if (!dataList.contains(data)) {
                if (addToTop) {
                    dataList.add(0, data);
                } else {
                    dataList.add(data);
                }
            }
        }
    }

    /**
     * Adds in iteration order, so appending keeps the page's order.
     */
    private void addDataItem(List<Category> list, boolean addToTop) {
        for (Category data : list) {
            addDataItem(data, addToTop);
        }
    }

    /**
     * Hides the bar on the main thread so worker threads can call it; any exception raised while
     * posting, for example from getActivity() returning null, is dropped.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }
}
