/*
 * Shows the signed-in user's collections in a grid, loading pages from a Firebase-backed search
 * service on background threads and merging the results on the UI thread into a static list that
 * outlives the fragment's views. onResume loads the first page only when that list is empty,
 * scrolling to the bottom loads later pages using the static cursor lastDocument, and
 * pull-to-refresh loads page 0 with no cursor and puts new rows in front. EventBus events,
 * delivered only between onStart and onStop, add or remove rows, and logout or a status change
 * clears the list. Signed-out users always get an empty page.
 */
package com.nortazo.orange.ui.favourite.mycollection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.event.OnCreatedCollectionEvent;
import com.nortazo.orange.model.event.OnDeletedCollectionEvent;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateCollectionEvent;
import com.nortazo.orange.model.event.OnUpdateMyCollectionStatusEvent;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.CollectionNameDialog;
import com.nortazo.orange.ui.favourite.mycollection.listview.UserCollectionAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyCollectionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private AlertDialog progressDialog;
    private Activity activity;
    private Gson gson = new Gson();

    private View root;
    private MyCollectionViewModel viewModel;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private LinearLayout layoutAddCollection;
    private TextView txtNoData;
    private RecyclerView recyclerView;
    /**
     * Static, as are the adapter, layout manager, saved scroll state and cursor below, so they are
     * shared across fragment instances. Each onCreateView binds a fresh adapter to this same list,
     * and fetchDataList skips loading while it holds rows.
     */
    private static List<UserCollection> dataList = new ArrayList<>();
    private static UserCollectionAdapter recyclerViewAdapter;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Written in onPause and applied in initDataList, so a recreated view returns to the last
     * scroll position.
     */
    private static Parcelable recyclerViewState;
    /**
     * Cursor for the next page. It is set only when a page returns rows and cleared by
     * clearAndRefetch and on logout.
     */
    private static DocumentSnapshot lastDocument;

    /**
     * fetchDataList resets this to 0 and each scroll load pre-increments it, so the first scroll
     * load asks for page 1. doRefresh neither reads nor changes it.
     */
    private int page = 0;

    /**
     * Set to true on the UI thread when a scroll load starts and back to false only by
     * loadMoreHandler, so a second bottom-of-list scroll cannot start a parallel request.
     */
    private boolean isLoadingMore = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(MyCollectionViewModel.class);
        root = inflater.inflate(R.layout.fragment_my_collection, container, false);

        // For init
        activity = getActivity();

        // activity must be set before init, because the layout manager, adapter and background
        // callbacks all use it.
        init(root);

        return root;
    }

    private void init(final View root) {
        // Prepare
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        layoutAddCollection = root.findViewById(R.id.layoutAddCollection);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        // Init listener
        swipeLayout = root.findViewById(R.id.swipeLayout);
        // This fragment is the refresh listener, so a pull gesture goes to onRefresh and then
        // doRefresh.
        swipeLayout.setOnRefreshListener(this);

        // First, init data
        initDataList(root);
        // Shows rows that the static list already holds from an earlier view without touching the
        // no-data text; only fetchDataList passes true.
        showResult(false);
        checkAddCollection();
    }

    /**
     * On an empty list it hides the results and, only when flagNoData is true, shows the no-data
     * text. Otherwise it rebinds the adapter to dataList, clears the recycled view pool so every
     * item view is built afresh, and shows the results. With false, txtNoData keeps whatever
     * visibility it had.
     */
    private void showResult(boolean flagNoData) {
        // Check no data
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (flagNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (flagNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(final View root) {
        /** RecyclerView **/
        recyclerView = root.findViewById(R.id.recyclerView);
        // Two columns, or four when the R.bool.isTablet resource is true.
        int gridSize = 2;
        if (getResources().getBoolean(R.bool.isTablet)) {
            gridSize = 4;
        }
        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, gridSize);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerViewAdapter = new UserCollectionAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Create handler to hide the load more progress
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        // add onScroll load more
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // False means the list cannot scroll further down. A scroll state change at the
                // bottom starts a request unless one is already running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Page<UserCollection> newMatchNews;

                                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                                if (currentUser != null) {
                                    // The request passes both the incremented page and the cursor.
                                    // lastDocument moves only when rows come back, so an empty
                                    // page leaves the cursor where it was while page keeps growing
                                    // on each later attempt.
                                    newMatchNews = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchUserCollectionNewest(
                                            null, FirebaseAuth.getInstance().getUid(), null, ++page, getPageSize(), lastDocument);
                                    if (newMatchNews.getRows().size() > 0) {
                                        lastDocument = newMatchNews.getLast();
                                    }
                                } else {
                                    // Signed out: an empty page sized PAGE_SIZE_10, so nothing is
                                    // appended and no request is made.
                                    newMatchNews = new Page<>(0, Const.PAGE_SIZE_10);
                                    newMatchNews.setRows(new ArrayList<>());
                                }

                                final List<UserCollection> rows = newMatchNews.getRows();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the UI thread and appends to the shared list,
                                        // skipping rows already present.
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                // A failure is only logged, so no rows are added; the finally
                                // block still frees the loader.
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        //Restore RecyclerView state
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Signed out, a tap shows a spinner, posts a sign-in toast event and starts LoginActivity with
     * an empty bundle. The spinner is dismissed in finally right after the start call, so it only
     * flashes. Signed in, a tap opens CollectionNameDialog, which cannot be cancelled.
     */
    private void checkAddCollection() {
        layoutAddCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Animation
                AlphaAnimationUtils.start(view);

                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                if (currentUser == null) {
                    progressDialog = new SpotsDialog(activity, R.style.CustomSend);
                    progressDialog.show();
                    try {
                        // Show info require signin
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                        // Open signin activity
                        Bundle bundle = new Bundle();
                        Intent applicationIntent = new Intent(activity, LoginActivity.class);
                        applicationIntent.putExtras(bundle);
                        activity.startActivity(applicationIntent);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        // Signin error
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    } finally {
                        progressDialog.dismiss();
                    }
                } else {
                    CollectionNameDialog dialog = new CollectionNameDialog(getActivity());
                    dialog.setCancelable(false);

                    //Show collection name dialog
                    dialog.show(getActivity().getSupportFragmentManager(), "collectionNameDialog");
                }
            }
        });
    }

    /**
     * Returns null when there is no active network, and fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Saves the scroll position into the static field before the view can be destroyed.
     */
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
        // Runs on every resume, but fetchDataList returns at once while the list holds rows, so a
        // real load happens only the first time or after the list was cleared.
        fetchDataList();
    }

    private void fetchDataList() {
        // If has data return it
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Needed network to continue
                    if (getNetwork(getActivity()) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Reset so that the next scroll load requests page 1. The cursor sent is
                    // whatever lastDocument holds, which is null at first and after logout or
                    // clearAndRefetch.
                    page = 0;
                    Page<UserCollection> newMatchNews;

                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (currentUser != null) {
                        newMatchNews = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchUserCollectionNewest(
                                null, FirebaseAuth.getInstance().getUid(), null, page, getPageSize(), lastDocument);
                        if (newMatchNews.getRows().size() > 0) {
                            lastDocument = newMatchNews.getLast();
                        }
                    } else {
                        newMatchNews = new Page<>(0, Const.PAGE_SIZE_10);
                        newMatchNews.setRows(new ArrayList<>());
                    }

                    final List<UserCollection> rows = newMatchNews.getRows();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // This is the full load, so true lets an empty result show the no-data
                            // text.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs on the worker thread; hideProgressBar posts the hide to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        doRefresh();
    }

    /**
     * Worker and handler agree on message codes: 0 means rows arrived in msg.obj, and 1 means the
     * page was empty or the request failed. Both paths stop the refresh indicator in finally.
     */
    private void doRefresh() {
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<UserCollection> newsList = (List) msg.obj;
                        // Walks backwards because each row goes to index 0. For rows [A, B, C] it
                        // inserts C, then B, then A, leaving A, B, C ahead of the old rows. Rows
                        // already present are skipped and keep their old place.
                        for (int index = newsList.size() - 1; index >= 0; index--) {
                            addDataItem(newsList.get(index), true);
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

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Page<UserCollection> newNews;

                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (currentUser != null) {
                        // Always asks for page 0 with no cursor and stores neither the result's
                        // cursor nor a page number, so scroll paging is unaffected.
                        newNews = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchUserCollectionNewest(null,
                                FirebaseAuth.getInstance().getUid(), null, 0, getPageSize(), null);
                    } else {
                        newNews = new Page<>(0, Const.PAGE_SIZE_10);
                        newNews.setRows(new ArrayList<>());
                    }

                    Message msg = new Message();
                    msg.what = newNews.getRows().size() > 0 ? 0 : 1;
                    msg.obj = newNews.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Duplicates are found with List.contains, that is by equals. isAddFirst inserts at index 0,
     * otherwise the item is appended.
     */
    private void addDataItem(UserCollection dataItem, boolean isAddFirst) {
        if (dataList != null && !dataList.contains(dataItem)) {
            if (isAddFirst) {
                dataList.add(0, dataItem);
            } else {
                dataList.add(dataItem);
            }
        }
    }

    /**
     * Adds in iteration order. With isAddFirst each item lands in front of the previous one, which
     * reverses the input, so callers wanting the original order pass the list reversed.
     */
    private void addDataItem(List<UserCollection> newDataList, boolean isAddFirst) {
        for (UserCollection dataItem : newDataList) {
            addDataItem(dataItem, isAddFirst);
        }
    }

    /**
     * Lets worker threads hide a progress bar by posting to the UI thread; any exception from
     * posting is swallowed.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * get Page Size
     *
     * @return the page size, currently the same for tablets and phones
     */
    private int getPageSize() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            return Const.PAGE_SIZE_10;
        } else {
            return Const.PAGE_SIZE_10;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // Clears the list and the cursor so the next fetch starts from the first page.
        lastDocument = null;
        dataList.clear();
        recyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the new collection first unless an equal one is already listed. showResult rebinds and
     * redraws the grid, and the success toast is posted only if nothing before it threw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreatedCollectionEvent event) {
        try {
            addDataItem(event.getCollection(), true);
            showResult(false);

            // Success
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_create_success", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCollectionEvent event) {
        // Success
        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_update_success", CuteToast.SUCCESS));
    }

    /**
     * Removes by equals; if no equal collection is listed the list stays as it was, but the
     * success toast is still posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeletedCollectionEvent event) {
        try {
            dataList.remove(event.getCollection());

            showResult(false);

            // Success
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_delete_success", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        // Registered in onStart and unregistered in onStop, so events posted while the fragment is
        // stopped do not reach these handlers.
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Clearing the list first is what stops fetchDataList from returning early. page is set to 1
     * here, but fetchDataList sets it back to 0 on its thread once the network check passes.
     */
    private void clearAndRefetch() {
        try {
            // Reset paging
            page = 1;
            lastDocument = null;
            // Clean data
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            // Fetch data
            fetchDataList();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Any status change triggers a full reload from an empty list and a null cursor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateMyCollectionStatusEvent event) {
        try {
            clearAndRefetch();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
