/*
 * Shows the signed-in user's activity log entries in a single-column list, loaded from
 * ActivityLogService on worker threads. onCreate resets the service's time state and wires the
 * views. onResume fills the list once while it is empty, reaching the bottom of the list appends
 * the next batch read from the service's lastTime, and pull-to-refresh puts the newest entries at
 * the top. All three paths hand their rows to the UI thread, merge them into the shared dataList
 * through addDataItem, which drops duplicates, and then notify the adapter and update visibility
 * through showResult. EventBus handlers, registered from onStart to onStop, empty the list on
 * logout and show or hide the move-to-top button.
 */
package com.nortazo.orange.ui.notification.activitylog;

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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.realtime.ActivityLog;
import com.nortazo.orange.service.ActivityLogService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.notification.activitylog.listview.ActivityLogAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.TooltipUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityLogNotificationActivity extends NoInternetBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Prefix that userIdFromToken puts before DataUtils.MD5Hash of a token, so every id it builds
     * starts with "USER_ID_TOKEN_".
     */
    public static final String TOKEN_AS_USER_ID_PREFIX = "USER_ID_TOKEN_";

    private Activity activity;
    private View root;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private SwipeRefreshLayout swipeLayout;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnGuide;
    private LinearLayout layoutClose;
    private TextView txtTitle;
    private String title;

    private ActivityLogAdapter recyclerViewAdapter;
    /**
     * Rows shown by the adapter, which gets this same list at construction and again in
     * showResult; rows are added only through addDataItem and removed only by the logout handler,
     * both on the UI thread.
     */
    private List<ActivityLog> dataList = new ArrayList<>();
    /**
     * Makes scrolling at the bottom start at most one next-batch load at a time; it is set on the
     * UI thread before the worker starts and cleared by the handler in initDataList after the
     * worker ends.
     */
    private boolean isLoadingMore = false;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Layout manager state captured in onPause and applied when initDataList runs and this field
     * is not null.
     */
    private Parcelable recyclerViewState;
    private RecyclerView recyclerView;
    public String lastCacheCoverUrl = null;
    private AlertDialog progressDialog;
    private BookRelatedViewModel viewModel;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_notification);
        activity = this;
        // Runs before any load starts, because the scroll loader and the fallback in fetchDataList
        // read ActivityLogService.lastTime.
        ActivityLogService.getInstance().resetTime();

        Bundle extra = getIntent().getExtras();
        // The title extra is optional; without it the title stays null and txtTitle shows no text.
        if (extra.containsKey("title")) {
            this.title = extra.getString("title");
        }
        // init runs after the title is read because it writes the title into txtTitle.
        init(activity);
    }

    private void init(Activity activity) {
        loadAds(activity);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        swipeLayout = activity.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);

        layoutClose = activity.findViewById(R.id.layoutClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });
        txtTitle.setText(title);

        // initDataList must run first because it creates recyclerView and the adapter that
        // showResult and the move-to-top click use; showResult(false) with the list still empty
        // hides the results and leaves txtNoData untouched until the first fetch decides it.
        initDataList(activity);
        initHistoryHint(activity);
        showResult(false);
        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }


    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scroll waits 50 ms, then a smooth scroller with SNAP_TO_START runs to
                // position 0, so the first row ends up aligned with the top edge rather than only
                // made visible.
                final Handler handlerScrollToTop = new Handler();
                handlerScrollToTop.postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50);
            }
        });
    }

    /**
     * isInitOrRefresh only controls txtNoData: with false, an empty list hides the results but
     * leaves the no-data text as it was, so a load-more that returns nothing does not switch the
     * message on.
     */
    private void showResult(boolean isInitOrRefresh) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isInitOrRefresh) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled view pool keeps view holders cached from earlier data from
            // being reused after the list is replaced.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isInitOrRefresh) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);

        // A grid with a span count of 1 lays the rows out as a single column.
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));

        recyclerViewAdapter = new ActivityLogAdapter(this.activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // This handler is created on the UI thread while onCreate runs, so handleMessage runs
        // there too; it ends a load-more by hiding the spinner and clearing isLoadingMore.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only at the bottom edge, so this runs on a
                // scroll state change made there unless a load is already running; the duplicate
                // check in addDataItem keeps rows unique.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                Page page = new Page(0, Const.PAGE_SIZE_10);
                                // Signed-out users get an empty row list, so nothing is appended
                                // and only the spinner is reset.
                                if (!UserService.getInstance().isSignedIn()) {
                                    page.setRows(new ArrayList<>());
                                } else {
                                    User currentUser = UserService.getInstance().getCurrentUser();
                                    // The next batch is requested from the service's lastTime, not
                                    // from the Page's own offset.
                                    page.setRows(ActivityLogService.getInstance().getNextActivityLogs(currentUser.getId(), ActivityLogService.getInstance().lastTime));
                                }
                                final List<ActivityLog> rows = page.getRows();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // false appends each row at the end and skips rows already
                                        // in the list.
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // The message is sent from finally, so isLoadingMore is cleared
                                // and the spinner hidden even when the fetch throws.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, not only at the bottom; the
                // OnScrollAtEndEvent handler below uses it to show or hide btnMoveToTop.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // On first creation nothing has been saved yet, so nothing is restored.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, and fetchDataList treats that
     * null as being offline.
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
        // fetchDataList runs on every resume but returns at once while the list has rows, so a
        // full load happens only on the first resume or after logout has emptied the list.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    NetworkInfo nwInfo = getNetwork(activity);
                    // With no active network the error dialog is posted to the UI thread and no
                    // data is requested.
                    if (nwInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        Page page = new Page(0, Const.PAGE_SIZE_10);
                        if (!UserService.getInstance().isSignedIn()) {
                            page.setRows(new ArrayList<>());
                        } else {
                            User currentUser = UserService.getInstance().getCurrentUser();
                            // The first query passes the current time negated as its cursor; when
                            // it returns nothing, up to two more queries are made from lastTime,
                            // and the second is used only when the first of them is also empty.
                            List<ActivityLog> result = ActivityLogService.getInstance().getNextActivityLogs(currentUser.getId(), -1 * DateTimeUtils.getNowTime());
                            page.setRows(result);
                            // if nothing found, retry from the last loaded time
                            if (CollectionUtils.isEmpty(result)) {
                                List<ActivityLog> latest = ActivityLogService.getInstance().getNextActivityLogs(currentUser.getId(), ActivityLogService.getInstance().lastTime);
                                page.setRows(CollectionUtils.isEmpty(latest) ? ActivityLogService.getInstance().getNextActivityLogs(currentUser.getId(), ActivityLogService.getInstance().lastTime) : latest);
                            }

                        }
                        final List<ActivityLog> rows = page.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // true lets showResult show txtNoData when the initial load
                                // returned no rows and hide it when rows came back.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // finally dismisses the dialog and hides the spinner after success, the
                    // offline path or an exception; hideProgressBar posts the change because this
                    // still runs on the worker thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // Created on the UI thread that calls onRefresh; what 0 carries a non-empty row list,
        // while 1 means nothing came back or the fetch failed, which skips the merge but still
        // stops the refresh spinner in finally.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<ActivityLog> rows = (List<ActivityLog>) msg.obj;
                        // Walking from the last row to the first and inserting each at index 0
                        // keeps the service's order at the top: for rows A, B, C the inserts are
                        // C, then B, then A, giving A, B, C before the old rows.
                        for (int i = (rows.size() - 1); i >= 0; i--) {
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
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Page page = new Page(0, Const.PAGE_SIZE_10);
                    if (!UserService.getInstance().isSignedIn()) {
                        page.setRows(new ArrayList<>());
                    } else {
                        User currentUser = UserService.getInstance().getCurrentUser();
                        page.setRows(ActivityLogService.getInstance().getNewestActivityLogs(currentUser.getId()));
                    }
                    Message message = new Message();
                    message.what = page.getRows().size() > 0 ? 0 : 1;
                    message.obj = page.getRows();
                    fetchNewsDone.sendMessage(message);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // An exception still sends a message, so the refresh spinner always stops.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * contains compares with ActivityLog.equals and scans the whole list, so merging n rows into m
     * existing ones costs about n times m comparisons; the null check returns without adding
     * anything.
     */
    private void addDataItem(ActivityLog dataItem, boolean isNewData) {
        if (this.dataList == null) {
            return;
        }
        if (this.dataList.contains(dataItem)) {
            return;
        }
        if (isNewData) {
            // New rows from a refresh go to the front, and rows from a load go to the end.
            this.dataList.add(0, dataItem);
        } else {
            this.dataList.add(dataItem);
        }
    }

    private void addDataItem(List<ActivityLog> dataItemList, boolean isNewData) {
        for (ActivityLog dataItem : dataItemList) {
            addDataItem(dataItem, isNewData);
        }
    }

    /**
     * Posts the change to the UI thread so it can be called from worker threads; any exception
     * raised while posting is ignored.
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
     * Returns PAGE_SIZE_10 on every path, for tablets, for other devices and when the isTablet
     * resource cannot be read.
     */
    private int getPageSize() {
        try {
            if (getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_10;
            } else {
                return Const.PAGE_SIZE_10;
            }
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    private String userIdFromToken(String token) {
        // The same token always yields the same id because only the fixed prefix and its hash are
        // used.
        return TOKEN_AS_USER_ID_PREFIX + DataUtils.MD5Hash(token);
    }

    /**
     * Runs on the main thread; after the list is emptied, the next onResume finds it empty and
     * loads it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        dataList.clear();
        recyclerViewAdapter.notifyDataSetChanged();
    }

    private void loadAds(Activity activity) {

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        // Users without a registered plan get a bottom banner; registered users have the whole ad
        // container hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adContainerView, R.string.orange_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layout = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so the two onMessageEvent handlers get events only
        // while the activity is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false only when the list is at its top, where the button
            // is hidden; anywhere else it is shown.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void initHistoryHint(Activity activity) {
        try {
            // The button is looked up into a local variable that the click listener captures; any
            // exception while setting it up is ignored, so the screen still opens.
            FloatingActionButton btnGuide = activity.findViewById(R.id.btnGuide);
            btnGuide.setVisibility(View.VISIBLE);
            btnGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hint text is looked up by resource name through a LangUtils built on
                    // MainActivity.mainActivityInstance, and the tooltip is anchored to the guide
                    // button.
                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                    TooltipUtils.show(ActivityLogNotificationActivity.this.activity, btnGuide, langUtils.getStringResourceByName("title_activity_log_history_hint"));
                }
            });
        } catch (Exception e) {

        }
    }
}
