/*
 * Shows the newest public user collections in a grid and pages through them. On each resume,
 * fetchDataList loads page 1 on a background thread, first from a cache and otherwise from the
 * search service. Scrolling to the bottom fetches the next page, keyed by the page counter and the
 * lastDocument cursor, and appends it. A swipe refresh queries page 1 again and puts rows not yet
 * held at the top. All three paths feed the shared dataList through addDataItem, which skips
 * duplicates, and then call showResult to redraw the grid.
 */
package com.nortazo.orange.ui.activity.publiccollection.recent;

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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.publiccollection.listview.UserCollectionAdapter;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class RecentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecentViewModel viewModel;
    private Activity activity;
    private View root;

    private UserCollectionAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private Parcelable recyclerViewState;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;

    /**
     * Page counter. fetchDataList resets it to 1 and load-more pre-increments it, so the first
     * load-more after a fresh load requests page 2.
     */
    private int page = 1;
    /**
     * Cursor taken from the last non-empty page and passed to the next newest-first query; a page
     * with no rows leaves it unchanged.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Backs the adapter; it changes only through addDataItem, and every call to that method is
     * posted to the UI thread.
     */
    private List<UserCollection> dataList = new ArrayList<>();
    private RecyclerView recyclerView;
    private AlertDialog progressDialog;
    private Gson gson = new Gson();
    /**
     * Set when a load-more thread starts and cleared by loadMoreHandler once it ends, so further
     * scroll events during a fetch start no second request.
     */
    private boolean loadingMore = false;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(RecentViewModel.class);
        root = inflater.inflate(R.layout.fragment_user_book_recent, container, false);
        // Cached before init because initDataList needs it for the layout manager and adapter.
        this.activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        initDataList(root);
        // With an empty list this hides the result layout but leaves the no-data text alone until
        // the first fetch decides it.
        showResult(false);
    }

    /**
     * Only the initial load and a refresh that brought rows (isInit true) switch the no-data text;
     * load-more leaves it as it is. An empty list hides the result layout.
     */
    private void showResult(boolean isInit) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isInit) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Drops cached view holders so the full rebind below inflates fresh ones for the new
            // list.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isInit) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Four grid columns when R.bool.isTablet is true, two otherwise.
        int columns = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new UserCollectionAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created here on the UI thread, so handleMessage runs there; it is the only place that
        // ends a load-more.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message resultMsg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the list cannot move further down, so any
                // scroll-state change at the bottom, including settling to idle, starts a load
                // when none is running.
                if (!loadingMore && ((!recyclerView.canScrollVertically(1)))) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        public void run() {
                            try {
                                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // The counter advances before the query, whatever the query's
                                // outcome.
                                final Page<UserCollection> page = service.searchUserCollectionNewest(null, null, PublicAccessEnum.public_mode, ++RecentFragment.this.page, getPageSize(), lastDocument);
                                if (page.getRows().size() > 0) {
                                    lastDocument = page.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends while skipping rows already present;
                                        // showResult(false) keeps the no-data text as it was.
                                        addDataItem(page.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent from finally so loadingMore is cleared and the spinner
                                // hidden even after an exception.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });
        // Reapplies the scroll position saved in onPause when the view is rebuilt; it is null on
        // first creation.
        try {
            if (this.recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(this.recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when there is no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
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
        // Runs on every resume, but fetchDataList returns at once while dataList holds rows, so a
        // load happens only while the list is empty.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // A fresh dialog on each load; it is dismissed in the finally block below.
        progressDialog = new SpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    NetworkInfo activeNetworkInfo = getNetwork(activity);
                    if (activeNetworkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Resets the field; the local variable page declared just below shadows
                        // it, hence RecentFragment.this.page in the query.
                        page = 1;
                        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // The cache holds only the row list, so on a cache hit lastDocument keeps
                        // its previous value; only when loadCacheData returns null is the service
                        // queried and its rows saved under this key.
                        final String cacheKey = "LAST_DATA_RELATED_RECENT_" + RelatedTypeEnum.USER_COLLECTION;
                        Page<UserCollection> page = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._15_MINUTES, new TypeToken<List<UserCollection>>() {
                        });
                        if (page == null) {
                            page = service.searchUserCollectionNewest(null, null, PublicAccessEnum.public_mode, RecentFragment.this.page, getPageSize(), lastDocument);
                            if (page.getRows().size() > 0) {
                                lastDocument = page.getLast();
                            }
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, page.getRows());
                        }

                        // Rows are added on the UI thread, just before the adapter is notified.
                        final List<UserCollection> rows = page.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // true lets this first load show or hide the no-data text
                                // according to whether rows arrived.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs after success, offline or failure alike, so the dialog and the progress
                    // bar are always cleared.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Always asks for page 1 with no cursor and leaves page and lastDocument untouched, so paging
     * continues from where load-more left off.
     */
    @Override
    public void onRefresh() {
        // what 0 means rows arrived, and 1 means none or a failure; only 0 changes the list, but
        // the refresh spinner stops in both cases.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message resultMsg) {
                try {
                    if (resultMsg.what == 0) {
                        List<UserCollection> dataList = (List<UserCollection>) resultMsg.obj;
                        // Walking backwards while inserting at index 0 keeps the query order on
                        // top: rows [A, B, C] go in as C, then B, then A, giving [A, B, C, ...old
                        // rows]. Rows already held are skipped and stay where they were.
                        for (int i = dataList.size() - 1; i >= 0; i--) {
                            addDataItem(dataList.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(true);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Runnable fetchNewNews = new Runnable() {
            public void run() {
                try {
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page<UserCollection> page = service.searchUserCollectionNewest(null, null, PublicAccessEnum.public_mode, 1, getPageSize(), null);
                    Message resultMsg = new Message();
                    resultMsg.what = page.getRows().size() > 0 ? 0 : 1;
                    resultMsg.obj = page.getRows();
                    fetchNewsDone.sendMessage(resultMsg);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        };
        new Thread(fetchNewNews).start();
    }

    private void addDataItem(UserCollection item, boolean addItemToTop) {
        // Duplicates are detected with UserCollection.equals via contains, which is a linear scan
        // of the list.
        if (this.dataList == null || this.dataList.contains(item)) {
            return;
        }

        if (addItemToTop)
            this.dataList.add(0, item);
        else
            this.dataList.add(item);
    }

    private void addDataItem(List<UserCollection> list, boolean addItemToTop) {
        for (UserCollection item : list) {
            addDataItem(item, addItemToTop);
        }
    }

    /**
     * Posts the hide to the UI thread; any exception raised while posting is ignored.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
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
     * Fragment.getResources throws when the fragment is not attached, which can happen when a
     * background thread calls this, so that case falls back to PAGE_SIZE_15.
     */
    private int getPageSize() {
        try {
            return getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_20 : Const.PAGE_SIZE_15;
        } catch (Exception e) {
            return Const.PAGE_SIZE_15;
        }
    }
}
