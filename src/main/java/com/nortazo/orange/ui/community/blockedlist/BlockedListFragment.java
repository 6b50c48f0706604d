/*
 * Displays the signed-in user's blocked users in a wrapping flexbox list. It loads the first page
 * on resume and loads more pages when a scroll settles at the bottom. Both loads run on background
 * threads that call UserBlockListService, then post back to the UI thread to merge rows into
 * dataList and toggle the result, no-data and progress views. page and loadingMore are shared
 * between the scroll listener and fetchDataList, and fetchDataList runs only while dataList is
 * empty, so every reload clears the list first. EventBus subscriptions, active between onStart and
 * onStop, clear the list on logout, drop a deleted user, reload on clean or status events, and
 * show or hide the move-to-top button. With no user signed in, both loads use an empty page
 * instead of calling the service.
 */
package com.nortazo.orange.ui.community.blockedlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.UserBlockedItem;
import com.nortazo.orange.model.event.OnCleanBlockedListCommunityEvent;
import com.nortazo.orange.model.event.OnDeleteBlockedUserEvent;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateBlockedlistStatusEvent;
import com.nortazo.orange.service.UserBlockListService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.community.CommentFilterDismissListener;
import com.nortazo.orange.ui.community.blockedlist.listview.BlockedItemAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlockedListFragment extends Fragment implements DialogInterface.OnDismissListener, CommentFilterDismissListener {

    private BlockedListViewModel viewModel;

    /**
     * Shared with the adapter, which gets this same list in initDataList and again through
     * setDataList; items enter only through addDataItem, which skips items the list already
     * contains.
     */
    public List<UserBlockedItem> dataList = new ArrayList<>();

    private Fragment fragment;
    private View root;
    private Activity activity;

    private Gson gson = new Gson();

    /**
     * Zero-based index of the last page fetched: fetchDataList sets it to 0, and each successful
     * load-more requests page + 1 and then increments it, so loads go 0, 1, 2 and so on.
     */
    private int page = 0;

    /**
     * Stops a second load-more thread from starting while one runs; it is set on the UI thread
     * before the thread starts and cleared by loadMoreHandler after the thread ends.
     */
    private boolean loadingMore = false;

    private AlertDialog progressDialog;

    /**
     * Compared with the tab position carried by OnShowCommentTypeFilterEvent so that only this tab
     * answers; it stays 0 when the no-argument constructor is used.
     */
    private int tabPosition;

    public RecyclerView recyclerView;
    private BlockedItemAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Layout-manager state saved in onPause and restored in initDataList when the view is built
     * again.
     */
    private Parcelable recyclerViewState;

    private FloatingActionButton btnMoveToTop;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult, progressLoadMore;
    private TextView txtNoData;

    private FloatingActionButton btnAddComment;

    public BlockedListFragment() {
        super();
    }

    public BlockedListFragment(int tabPosition) {
        super();
        this.tabPosition = tabPosition;
    }

    /**
     * activity and fragment are set before init because initDataList builds the layout manager and
     * the adapter from activity.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(BlockedListViewModel.class);
        root = inflater.inflate(R.layout.fragment_community_blocked_list, container, false);
        activity = getActivity();
        fragment = this;

        init(root);

        return root;
    }

    private void init(View rootView) {
        btnMoveToTop = rootView.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = rootView.findViewById(R.id.layoutSearchResult);
        progressSearchResult = rootView.findViewById(R.id.progressSearchResult);
        txtNoData = rootView.findViewById(R.id.txtNoData);
        progressLoadMore = rootView.findViewById(R.id.progressLoadMore);

        btnAddComment = rootView.findViewById(R.id.btnAddComment);

        initDataList(rootView);

        // On a fresh fragment dataList is empty, so this only hides the result layout; false
        // leaves the no-data label for the first fetch to set.
        showResult(false);

        checkMoveToTopBtn();
    }

    /**
     * With items, rebinds the list, clears the recycled view pool so item views are created again
     * rather than reused, and shows the results; without items, hides them. The no-data label
     * changes only when showNoData is true, so load-more and clearAndRefetch leave it as it was.
     */
    private void showResult(boolean showNoData) {
        if (!CollectionUtils.isEmpty(dataList)) {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);

            if (showNoData) txtNoData.setVisibility(View.GONE);
        } else {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) txtNoData.setVisibility(View.VISIBLE);
        }
    }

    private void initDataList(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(activity);
        // WRAP makes items flow onto a new line when a row is full.
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);

        recyclerView.setLayoutManager(flexboxLayoutManager);
        recyclerViewAdapter = new BlockedItemAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the UI thread, so the message sent from the worker's finally block is handled
        // there: the spinner is hidden and loadingMore is reset whether the load succeeded or
        // threw.
        Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        // Every scroll-state change also posts OnScrollAtEndEvent, which this fragment receives to
        // show or hide the move-to-top button.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false at the bottom, and also when the content is
                // shorter than the view. A scroll-state change there starts a load unless one is
                // already running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    // Set before the thread starts so that scroll-state changes arriving during
                    // the load are ignored.
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Page<UserBlockedItem> pageDTO;
                                // With no signed-in user an empty page replaces the server result,
                                // so nothing is added and page is not advanced.
                                if (UserService.getInstance().getCurrentUser() == null) {
                                    pageDTO = new Page<>(0, Const.PAGE_SIZE_10);
                                    pageDTO.setRows(new ArrayList<>());
                                } else {
                                    // The first load requests page 0, so load-more requests 1, 2, 3
                                    // and so on, advancing page only after the request succeeds.
                                    pageDTO = UserBlockListService.getInstance().findAll(page + 1, getPageSize());
                                    page++;
                                }

                                final List<UserBlockedItem> rows = pageDTO.getRows();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends at the end; rows already in dataList, compared
                                        // with equals, are skipped.
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                // A failed load is only logged; the list stays as it was and the
                                // next bottom scroll retries the same page.
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs in finally, so loadingMore is cleared even after an
                                // exception and cannot block later loads.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // move to top btn
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // recyclerViewState is null on first creation; on a rebuilt view this restores the
        // position saved in onPause, and a failure is only logged.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A click jumps to the first item without animation and hides the button on the main looper
     * 2000 ms later.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recyclerView.scrollToPosition(0);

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
     * Returns null when no network is active, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        // Get the network info
        ConnectivityManager connectivityManager
                = (ConnectivityManager)activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Saves the scroll position so initDataList can restore it when the view is recreated.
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

    /**
     * Runs on every resume, but fetchDataList returns at once while the list has items, so coming
     * back to this screen does not reload.
     */
    public void onResume() {
        super.onResume();

        fetchDataList();
    }

    /**
     * Loads page 0 only when dataList is empty, and callers that need a reload must clear the list
     * first, as clearAndRefetch does.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // A new dialog is built on each fetch; the finally block dismisses it on every path the
        // thread takes.
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(getActivity());

                    // With no active network, the no-internet dialog is shown on the UI thread and
                    // no request is made; finally still hides the spinner.
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Reset before the request so that load-more continues from page 1 after
                        // this first page.
                        page = 0;

                        Page<UserBlockedItem> pageDTO;
                        if (UserService.getInstance().getCurrentUser() == null) {
                            pageDTO = new Page<>(0, Const.PAGE_SIZE_10);
                            pageDTO.setRows(new ArrayList<>());
                        } else {
                            pageDTO = UserBlockListService.getInstance().findAll(page, getPageSize());
                        }

                        final List<UserBlockedItem> rows = pageDTO.getRows();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // true lets an empty first page show the no-data label.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Compares with dataList.contains, so duplicates by UserBlockedItem.equals are dropped. atTop
     * inserts at index 0, otherwise the item is appended, and a null list makes this do nothing.
     */
    private void addDataItem(UserBlockedItem item, boolean atTop) {
        if (dataList == null || dataList.contains(item)) {
            return;
        }

        if (atTop) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Items are inserted one at a time, so with atTop true the list [a, b] would end up as b, a at
     * the head.
     */
    private void addDataItem(List<UserBlockedItem> items, boolean atTop) {
        for (UserBlockedItem item : items) {
            addDataItem(item, atTop);
        }
    }

    /**
     * Posts to the UI thread so worker threads can call it; any exception from posting is ignored.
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
     * Both paths return Const.PAGE_SIZE_10, so every load asks for pages of that size.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Events are received only between onStart and onStop; anything posted while the fragment
        // is stopped is missed here.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusUtils.unregister(this);
    }

    /**
     * Empties the shared list, so the next resume finds it empty and fetches again, which gives an
     * empty page when no user is signed in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        dataList.clear();
        recyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * canScrollVertically(-1) is false when the list is already at the top, so the button is
     * hidden there and shown anywhere below it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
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

    /**
     * Each tab's fragment may receive this event; only the one whose tabPosition matches posts the
     * not-supported warning toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowCommentTypeFilterEvent event) {
        try {
            int position = event.getTabPosition();

            if (position == tabPosition) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_not_support", CuteToast.WARN));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCleanBlockedListCommunityEvent event) {
        try {
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Collects the items whose id equals the event's blocked-user id before removing any, so the
     * list is not changed while it is being indexed. The adapter is refreshed only if something
     * matched, and showResult(true) shows the no-data label if the list is now empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBlockedUserEvent event) {
        try {
            List<UserBlockedItem> deletedItems = new LinkedList<>();
            for (int i = 0; i < dataList.size(); i++) {
                UserBlockedItem item = dataList.get(i);
                if (item.getId().equals(event.getBlockedUserId())) {
                    deletedItems.add(item);
                }
            }

            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(deletedItems)) {
                for (UserBlockedItem item : deletedItems) {
                    dataList.remove(item);
                }
                recyclerViewAdapter.notifyDataSetChanged();

                showResult(true);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateBlockedlistStatusEvent event) {
        try {
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Because fetchDataList returns early on a non-empty list, closing a dialog reloads only when
     * the list is empty.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        fetchDataList();
    }

    @Override
    public void onFilterApply() {
        clearAndRefetch();
    }

    /**
     * Clearing dataList is what lets fetchDataList run, since it returns at once on a non-empty
     * list. showResult(false) hides the old results and leaves the no-data label for the fetch to
     * set.
     */
    private void clearAndRefetch() {
        try {
            page = 0;
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();

            showResult(false);

            fetchDataList();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
