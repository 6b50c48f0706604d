/*
 * Shows the signed-in user's favourite quotations in a paged list with pull-to-refresh. Each load
 * runs on a background thread: it fetches a page of favourite records for the current Firebase
 * user, turns their quotation ids into Quotations, then merges them into the static dataList on
 * the UI thread and calls showResult. onResume loads the first page only when dataList is empty.
 * Scrolling to the bottom appends the next page from the lastDocument cursor, and a swipe prepends
 * the first page. EventBus events clear the list on logout or rebuild it when a favourite changes.
 */
package com.nortazo.orange.ui.favourite.quotations;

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
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.Quotations;
import com.nortazo.orange.model.UserFavouriteQuotations;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnUpdateFavouriteQuotationStatusEvent;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavouriteQuotationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private FavouriteQuotationsViewModel viewModel;

    private View root;

    private Activity activity;

    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;

    private SwipeRefreshLayout swipeLayout;

    /**
     * These are static, so all instances share them. onCreateView replaces the adapter and layout
     * manager each time, and the saved scroll state carries over from onPause to the next
     * initDataList.
     */
    private static QuotationsAdapter recyclerViewAdapter;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;

    private static Parcelable recyclerViewState;

    private RecyclerView recyclerView;

    private ProgressBar progressLoadMore;

    private AlertDialog progressDialog;

    private Gson gson = new Gson();

    /**
     * Page number sent to the search service: fetchDataList resets it to 0, and each scroll load
     * increments it before the request.
     */
    private int page = 0;

    /**
     * Stops a second scroll load from starting while one is running. It is set on the main thread
     * and cleared only through loadMoreHandler.
     */
    private boolean isLoadingMore = false;

    /**
     * Static, so loaded items outlive the view and fetchDataList can skip the network when
     * returning to this tab. lastDocument holds the last snapshot of the most recent non-empty
     * page and serves as the cursor for the next one.
     */
    private static List<Quotations> dataList = new ArrayList<Quotations>();
    private static DocumentSnapshot lastDocument;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(FavouriteQuotationsViewModel.class);
        root = inflater.inflate(R.layout.fragment_favourite_quotations, container, false);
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

        // The views must be looked up first, because initDataList and showResult use them. Passing
        // false hides the empty result area without touching txtNoData.
        initDataList(root);
        showResult(false);

    }

    /**
     * Only fetchDataList passes true, so scroll loads and refreshes never show or hide the no-data
     * text. A non-empty list is rebound to the adapter, and the recycled view pool is cleared so
     * that every row is bound again.
     */
    private void showResult(boolean noDataMessage) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (noDataMessage) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (noDataMessage) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter is built over the shared static list, so later changes to dataList only need
        // a notify call to appear.
        recyclerViewAdapter = new QuotationsAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // A Handler built without a Looper is bound to the thread that creates it, here the main
        // thread, so handleMessage can touch progressLoadMore.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reached the bottom: load the next page
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    // The flag is set before the thread starts, so later scroll-state callbacks at
                    // the bottom do not start a second load.
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {

                                final List<Quotations> list;

                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    // After fetchDataList sets page to 0, the first scroll
                                    // requests page 1 and the next requests page 2. The cursor
                                    // from the previous non-empty page goes with the request.
                                    Page<UserFavouriteQuotations> pageResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteQuotations(null, FirebaseAuth.getInstance().getUid(), ++page, getPageSize(), lastDocument);
                                    list = convertFavouriteQuotationsToQuotations(pageResult.getRows());
                                    // The cursor only advances on a non-empty page, so an empty
                                    // result leaves it unchanged and the next scroll asks from the
                                    // same place.
                                    if(pageResult.getRows().size() > 0) {
                                        lastDocument = pageResult.getLast();
                                    }
                                } else {
                                    list = new ArrayList<>();
                                }

                                // The list is merged on the UI thread because the adapter and the
                                // views may only be changed there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(list, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // This runs whether the load succeeded or failed, so the spinner
                                // always hides and later scrolls can load again.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        try {
            // Restores the scroll position that onPause saved, so returning to the tab keeps its
            // place in the list.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, and fetchDataList treats
     * that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                // Saved into a static field so the position outlives this view and is restored by
                // the next initDataList.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    private void fetchDataList() {
        // A non-empty list means data is already loaded, so resuming keeps the current items and
        // scroll position without a new request.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog text is looked up by this string resource name.
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Resetting to 0 means the first scroll load afterwards asks for page 1.
                        // lastDocument is null after logout or clearAndRefetch, so the request
                        // then starts from the beginning.
                        page = 0;
                        final List<Quotations> list;
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            Page<UserFavouriteQuotations> pageResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteQuotations(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                            list = convertFavouriteQuotationsToQuotations(pageResult.getRows());
                            if(pageResult.getRows().size() > 0) {
                                lastDocument = pageResult.getLast();
                            }
                        } else {
                            list = new ArrayList<>();
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(list, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // true is passed here, so an empty result shows the no-data text
                                // and a non-empty one hides it.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the list is still shown, or the no-data text is shown if
                            // the list is empty.
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs on every path, including offline. hideProgressBar posts the visibility
                    // change to the UI thread because this code is on the worker thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // what 0 carries the fetched rows. what 1 means an empty result or a failure, and only
        // stops the refresh spinner.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    if (message.what == 0) {
                        List<Quotations> rows = (List<Quotations>) message.obj;

                        // Going backwards while inserting at index 0 keeps the fetched order. For
                        // rows A, B, C, C goes in first, then B, then A, so the list starts A, B,
                        // C. Rows already in the list are skipped.
                        for (int i = rows.size() - 1; i >= 0; i--) {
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

        final Runnable fetchNewsRun = new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Quotations> list;
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        // Always asks for page 0 with no cursor, so it returns the newest page.
                        // page and lastDocument are left alone, so scroll paging continues where
                        // it was.
                        Page<UserFavouriteQuotations> pageResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteQuotations(null, FirebaseAuth.getInstance().getUid(), 0, getPageSize(), null);
                        list = convertFavouriteQuotationsToQuotations(pageResult.getRows());
                    } else {
                        list = new ArrayList<>();
                    }

                    Message msg = new Message();
                    msg.what = list.size() > 0 ? 0 : 1;
                    msg.obj = list;
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        };

        new Thread(fetchNewsRun).start();
    }

    /**
     * Duplicates are found with contains, which uses the equals method of Quotations. A matching
     * item is dropped instead of moved.
     */
    private void addDataItem(Quotations item, boolean atTop) {
        if (dataList == null || dataList.contains(item)) {
            return;
        }

        if (atTop) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    private void addDataItem(List<Quotations> items, boolean atTop) {
        for (Quotations item : items) {
            addDataItem(item, atTop);
        }
    }

    /**
     * Can be called from any thread because the change is posted to the UI thread. Exceptions from
     * posting are swallowed.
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
            //do nothing
        }
    }

    private List<Quotations> convertFavouriteQuotationsToQuotations(List<UserFavouriteQuotations> rows) throws Exception{
        // A null or empty page returns an empty list without asking the service for quotations.
        if(CollectionUtils.isEmpty(rows)) {
            return new ArrayList<Quotations>();
        }

        List<String> quotationsIdList = new ArrayList<>();
        for(UserFavouriteQuotations row : rows) {
            quotationsIdList.add(row.getQuotationsId());
        }

        return convertQuotationsIdToQuotations(quotationsIdList);
    }

    private List<Quotations> convertQuotationsIdToQuotations(List<String> quotationsIdList) throws Exception{
        // One request fetches all the ids on the page, and the map below puts the results back in
        // the requested order.
        List<Quotations> rows = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getQuotations(quotationsIdList);
        Map<String, Quotations> quotationsById = new HashMap<>();
        for(Quotations row : rows) {
            quotationsById.put(row.getId(), row);
        }

        // Keep the order of the requested ids
        List<Quotations> quotationsList = new ArrayList<>();
        for(String id : quotationsIdList) {
            // An id that the service did not return adds a null entry here, because map.get
            // returns null for a missing key.
            quotationsList.add(quotationsById.get(id));
        }

        return quotationsList;
    }

    private int getPageSize() {
        try {
            // Both branches give Const.PAGE_SIZE_10. The catch covers getResources throwing when
            // the fragment is not attached.
            return getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_10 : Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    /**
     * Runs on the main thread and is only delivered while the fragment is between onStart and
     * onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // Clears only when a cursor is set, and resets lastDocument too.
        if(lastDocument != null) {
            lastDocument = null;
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits both subscribers to the time
        // the fragment is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    private void clearAndRefetch() {
        try {
            // fetchDataList sees the now-empty list and reloads. Its worker thread then sets page
            // back to 0, so this value is overwritten.
            page = 1;
            lastDocument = null;
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            fetchDataList();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateFavouriteQuotationStatusEvent event) {
        try {
            // Any change to a favourite's status rebuilds the whole list from the first page.
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
