/*
 * Shows public user collections ordered by star count in a grid. The first page loads once, on
 * resume; further pages are appended when the list is scrolled to its bottom, and pull-to-refresh
 * puts fresh first-page rows at the top. Each fetch runs on a new background thread and hands its
 * rows back to the main thread through runOnUiThread or a Handler. There addDataItem merges them
 * into the shared dataList, and showResult pushes that list to the adapter and switches the result
 * and no-data views. onCreateView must run first, because it binds the views and the adapter that
 * every later step uses.
 */
package com.nortazo.orange.ui.activity.publiccollection.top;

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

public class TopFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private TopViewModel viewModel;
    private View root;
    private Activity activity;

    private LinearLayout layoutSearchResult;

    private ProgressBar progressSearchResult;
    private AlertDialog progressDialog;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private SwipeRefreshLayout swipeLayout;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private UserCollectionAdapter recyclerViewAdapter;
    /**
     * Saved in onPause and applied when initDataList rebuilds the view, so the scroll position
     * survives the view being recreated while this fragment instance lives on.
     */
    private Parcelable recyclerViewState;

    /**
     * Page number and query cursor for load-more. The first bottom-scroll asks for page 2, one past
     * page. page and lastDocument only advance when a page returns rows, so an empty page leaves
     * the cursor where it was.
     */
    private int page = 1;
    private DocumentSnapshot lastDocument = null;
    /**
     * Set on the main thread when a load-more thread starts and cleared by loadMoreHandler when it
     * ends, so repeated bottom-of-list scroll events start at most one load at a time.
     */
    private boolean isLoadingMore = false;
    /**
     * The list the adapter shows; the code here only adds to it, and addDataItem skips items the
     * list already contains, as judged by UserCollection.equals.
     */
    private List<UserCollection> dataList = new ArrayList<>();

    private Gson gson = new Gson();

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        viewModel = ViewModelProviders.of(this).get(TopViewModel.class);

        root = inflater.inflate(R.layout.fragment_user_book_top, container, false);

        // Kept so the background threads can post their results back with runOnUiThread.
        activity = getActivity();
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
        // The list is still empty here, so the result layout is hidden, and the no-data text is
        // left alone until the first load reports.
        showResult(false);
    }

    /**
     * The no-data text is only touched when showNoDataTxt is true. Load-more passes false, so it
     * leaves it as the initial load set it.
     */
    private void showResult(boolean showNoDataTxt) {
        // CollectionUtils.isEmpty treats a null list and an empty list the same way.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoDataTxt) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);

            // Clearing the recycled view pool makes every visible cell bind again from the new
            // list instead of reusing held view holders.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoDataTxt) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        // Tablets get four columns and phones two.
        Boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int spanCount = isTablet ? 4 : 2;

        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(layoutManager);

        recyclerViewAdapter = new UserCollectionAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // 取得もっと見るの処理が完了したら呼ばれるハンドラ
        final Handler loadMoreHandler = new Handler() {
            // This Handler is built without a Looper argument, so it binds to the thread that
            // constructs it, the main thread here, and handleMessage can touch views.
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        // もっと見るの処理
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // 最後まで行ったとき
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                INewsSearchService iNewsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                                // Asks for the page after the current one, starting after
                                // lastDocument; for example, after the first load page is 1, so
                                // this requests page 2 from the cursor left by page one.
                                final Page<UserCollection> rows = iNewsSearchService.searchUserCollectionMostStar(null, null, PublicAccessEnum.public_mode, page + 1, getPageSize(), lastDocument);
                                if (rows.getRows().size() > 0) {
                                    lastDocument = rows.getLast();
                                    page++;
                                }

                                // Both this Runnable and the handler message from finally go to
                                // the main thread's queue, so the list is updated before
                                // isLoadingMore is cleared.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });

                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent on success and on failure alike, so the spinner hides and a
                                // later scroll can try again after an error.
                                loadMoreHandler.sendEmptyMessage(0);
                            }

                        }
                    }.start();
                }
            }
        });


        // リスト状態を復元する
        try {
            // Null on the first creation; set only after onPause, for example when the view is
            // rebuilt on return from the back stack.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A null result means no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        // リスト状態を保存する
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
        // fetchDataList returns at once when rows are already loaded, so resuming does not fetch
        // again.
        fetchDataList();
    }

    private void fetchDataList() {
        // 既にデータロード済みの場合は処理しない
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    // no network
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // The initial load always starts again from page 1.
                    page = 1;
                    INewsSearchService iNewsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    // キャッシュデータを取得
                    String cacheKey = "LAST_DATA_RELATED_TOP_" + RelatedTypeEnum.USER_COLLECTION;
                    // A null result is taken as no usable cached list, for example none saved
                    // under this key within Const.ONE_DAY, and falls through to a live search.
                    Page<UserCollection> rows = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const.ONE_DAY,
                            new TypeToken<List<UserCollection>>() {
                            });

                    // キャッシュデータがない場合
                    if (rows == null) {
                        // lastDocument is only advanced here when the live search returned rows; a
                        // list taken from the cache leaves it unchanged.
                        rows = iNewsSearchService.searchUserCollectionMostStar(null, null, PublicAccessEnum.public_mode, page, getPageSize(), lastDocument);
                        if (rows.getRows().size() > 0) {
                            lastDocument = rows.getLast();
                        }
                        // データをキャッシュ
                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, rows.getRows());
                    }

                    // The anonymous Runnable needs an effectively final variable, and rows may
                    // have been reassigned above.
                    final Page<UserCollection> loadedRows = rows;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(loadedRows.getRows(), false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // Passing true lets showResult show the no-data text when neither the
                            // cache nor the search produced rows.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on every path, including the early return when offline and any
                    // exception, so the load spinner never stays visible.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // what is 0 when page one had rows and 1 when it was empty or failed. Only 0 changes the list, but
        // the refresh indicator is cleared either way.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<UserCollection> rows = (List<UserCollection>) msg.obj;
                        // Walking backwards while inserting at index 0 keeps page order at the
                        // top: rows A, B, C are inserted as C, then B, then A, and the list starts
                        // A, B, C. Rows already present are skipped and keep their old place.
                        for (int i = rows.size() - 1; i >= 0; i--) {
                            addDataItem(rows.get(i), true);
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

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService iNewsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // Always page 1 with a null cursor, independent of page and lastDocument, so a
                    // refresh leaves the load-more position untouched.
                    Page<UserCollection> rows = iNewsSearchService.searchUserCollectionMostStar(null, null, PublicAccessEnum.public_mode, 1, getPageSize(), null);
                    Message msg = new Message();
                    msg.what = rows.getRows().size() > 0 ? 0 : 1;
                    msg.obj = rows.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // The failure still sends a message, so the handler clears the refreshing
                    // indicator.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Adds one item at the front when isInserted is true and at the end otherwise; a null list or
     * an item equal to one already present leaves dataList unchanged.
     */
    private void addDataItem(UserCollection item, boolean isInserted) {
        if (dataList == null) {
            return;
        }

        if (dataList.contains(item)) {
            return;
        }

        if (isInserted) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Preserves the given order when appending; for front insertion callers pass rows in reverse,
     * as onRefresh does.
     */
    private void addDataItem(List<UserCollection> items, boolean isInserted) {
        for (UserCollection item : items) {
            addDataItem(item, isInserted);
        }
    }

    /**
     * Posts the hide to the main thread so background threads can call it; any exception from
     * posting is ignored.
     */
    private void hideProgressBar(final ProgressBar progress) {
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

    /**
     * ページサイズの取得
     *
     * @return ページサイズ
     */
    private int getPageSize() {
        // Tablets get Const.PAGE_SIZE_20 and phones Const.PAGE_SIZE_15. getResources throws when
        // the fragment is not attached, which can happen while these background threads run, and
        // PAGE_SIZE_15 is then used.
        int pageSize;
        try {
            Boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            pageSize = isTablet ? Const.PAGE_SIZE_20 : Const.PAGE_SIZE_15;
        } catch (Exception e) {
            pageSize = Const.PAGE_SIZE_15;
        }
        return pageSize;
    }
}
