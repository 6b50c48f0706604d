/*
 * Shows a scrollable list of system notifications, with pull-to-refresh, paging when the list
 * reaches its bottom, and a button that scrolls back to the top. onResume starts the first load on
 * a worker thread, from a short-lived cache or from the notification search service. The scroll
 * listener then fetches further pages using the page counter and the lastDocument cursor, and
 * onRefresh fetches the first page again and puts unseen items at the front. Every result is
 * merged into dataList through addDataItem, which skips duplicates, and the list view's adapter is
 * bound to that same list. Screen changes are posted back to the main thread, and EventBus
 * delivers logout and scroll events only between onStart and onStop.
 */
package com.nortazo.orange.ui.notification.system;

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
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Notification;
import com.nortazo.orange.model.NotificationTypeEnum;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.notification.listview.NotificationAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SystemNotificationActivity extends NoInternetBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    private String title;

    private AlertDialog progressDialog;
    private Activity activity;
    private View root;
    private BookRelatedViewModel viewModel;

    private SwipeRefreshLayout swipeLayout;

    private LinearLayout layoutClose;
    private TextView txtTitle;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;

    private RecyclerView recyclerView;
    private NotificationAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private Parcelable recyclerViewState;
    private FloatingActionButton btnMoveToTop;

    /**
     * Index of the last page requested. fetchDataList resets it to 0, and each load-more raises it
     * by one before asking for that page.
     */
    private int page = 0;
    /**
     * Set while a load-more fetch is running, so repeated scroll-state changes at the bottom start
     * only one fetch at a time.
     */
    private boolean isLoadingMore = false;
    /**
     * Cursor for the search service: the last document of the most recent non-empty page, passed
     * back so the next page continues after it. The logout handler sets it back to null.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Single store of displayed notifications. It is handed to the adapter in initDataList and
     * again in showResult, and items are added only through addDataItem.
     */
    private List<Notification> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_notification);

        activity = this;
        // Without a "title" extra, title stays null and the header text is set from null in init.
        Bundle b = getIntent().getExtras();
        if (b.containsKey("title")) {
            title = b.getString("title");
        }
        this.init(this.activity);
    }

    /**
     * Order matters here: initDataList must create recyclerView and its adapter before showResult
     * uses them. showResult(false) runs while dataList is still empty, so it only hides the result
     * layout and leaves the no-data text as it is.
     */
    private void init(Activity activity) {
        this.loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        swipeLayout = activity.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener( this);

        this.btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);

        layoutClose = activity.findViewById(R.id.layoutClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                SystemNotificationActivity.this.finish();
            }
        });

        txtTitle.setText(title);

        this.initDataList(activity);

        this.showResult(false);
        this.checkMoveToTop(activity);

        this.doOnChangeHomeCover();
    }

    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scroll starts after a 50 ms delay. Any failure, such as a missing layout
                // manager, is logged instead of crashing the click.
                new android.os.Handler().postDelayed(
                        () -> {
                            try {
                                RecyclerView.SmoothScroller smoothScroller =
                                        new LinearSmoothScroller(SystemNotificationActivity.this.activity) {
                                            @Override protected int getVerticalSnapPreference() {
                                                // SNAP_TO_START makes item 0 line up with the top
                                                // edge of the list rather than stopping as soon as
                                                // it becomes visible.
                                                return LinearSmoothScroller.SNAP_TO_START;
                                            }
                                        };
                                smoothScroller.setTargetPosition(0);
                                recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        },
                        50
                );
            }
        });
    }

    /**
     * firstLoad only decides whether the no-data text is changed. Later updates leave it as the
     * first load set it, and an empty list after paging or refresh just hides the results.
     */
    private void showResult(boolean firstLoad) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (firstLoad) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled view pool forces rows to be rebuilt from new views after the
            // whole data set is replaced.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (firstLoad) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        // The grid layout manager has a span count of 1, so it lays items out as a single column.
        NoCrashGridLayoutManager layoutManager=new NoCrashGridLayoutManager(activity,1);

        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new  NotificationAdapter(this.activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // This Handler is created in onCreate on the main thread, so handleMessage runs there. It
        // clears the loading flag and hides the spinner after each load-more attempt, whether the
        // fetch succeeded or failed.
        final Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                SystemNotificationActivity.this.progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Reached the bottom: load the next page
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    SystemNotificationActivity.this.progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // The pre-increment means the first load-more after the initial
                                // page 0 asks for page 1, then 2, and so on. The field rises even
                                // if the fetch later throws.
                                Page<Notification> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(NotificationTypeEnum.system, null, ++SystemNotificationActivity.this.page, SystemNotificationActivity.this.getPageSize(), SystemNotificationActivity.this.lastDocument);
                                // The cursor moves forward only when rows came back, so an empty
                                // page leaves it at the last real document.
                                if (page.getRows().size() > 0) {
                                    SystemNotificationActivity.this.lastDocument = page.getLast();
                                }
                                final List<Notification> rows = page.getRows();
                                // The rows are merged on the UI thread because dataList is shared
                                // with the adapter. This runnable is queued before the finally
                                // message below, so the spinner hides after the rows are added.
                                SystemNotificationActivity.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SystemNotificationActivity.this.addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        SystemNotificationActivity.this.showResult(false);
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

                // The event is posted on every scroll-state change, not only at the end. Its
                // handler shows or hides the jump-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // A scroll state captured by onPause is applied only if one exists.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, which fetchDataList treats as having no
        // internet.
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save RecyclerView state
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

        // fetchDataList returns at once when the list already has items, so coming back to this
        // screen does not reload it.
        this.fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }

        // The dots dialog is created here and dismissed in finally. Progress is shown through
        // progressSearchResult.
        progressDialog = new SpotsDialog(this.activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(activity);
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(SystemNotificationActivity.this.activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // This assigns the field. The local variable declared on the next line
                        // shadows it, so the field is reached as
                        // SystemNotificationActivity.this.page when requesting page 0.
                        page = 0;
                        Page<Notification> page;
                        // The key resolves to "LAST_NOTIFICATION_DATA_system". Data loaded under
                        // it is used only within Const._15_MINUTES, and otherwise the network is
                        // queried and its rows are saved back under the same key.
                        String cacheKey = "LAST_NOTIFICATION_DATA_" + NotificationTypeEnum.system.name();
                        page = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._15_MINUTES, new TypeToken<List<Notification>>() {});
                        if (page == null) {
                            page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(NotificationTypeEnum.system, null, SystemNotificationActivity.this.page, getPageSize(), lastDocument);
                            if (page.getRows().size() > 0) {
                                lastDocument = page.getLast();
                            }
                            // The cache is written only after a network fetch. A cache hit leaves
                            // lastDocument unchanged.
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, page.getRows());
                        }
                        final List<Notification> rows = page.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // showResult(true) is the one call that sets the no-data text,
                                // making it visible when neither cache nor network returned rows.
                                SystemNotificationActivity.this.showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on every path, including failures, so the first-load spinner is always
                    // hidden. hideProgressBar posts that change to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // A what value of 0 carries a non-empty row list in obj. A what value of 1 means no rows
        // or a failed fetch, and then only the refresh indicator is stopped in finally.
        final Handler fetchNewsDone = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Notification> newDataList = (List<Notification>) msg.obj;
                        // Walking the rows backwards while inserting each at index 0 keeps their
                        // order. For fresh rows A, B, C, it inserts C, then B, then A, giving A,
                        // B, C at the top. Rows already present are skipped.
                        for (int i = newDataList.size() - 1; i >= 0; i--) {
                            addDataItem(newDataList.get(i), true);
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
            public void run() {
                try {
                    // Refresh always asks for page 0 with no cursor and leaves the page counter
                    // and lastDocument as they are, so later paging continues from where it was.
                    Page<Notification> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(NotificationTypeEnum.system, null, 0, getPageSize(), null);

                    Message msg = new Message();
                    msg.what = page.getRows().size() > 0 ? 0 : 1;
                    msg.obj = page.getRows();

                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Duplicates are detected with List.contains, which relies on Notification.equals. Each check
     * scans the whole list, so adding n items to a list of m costs about n times m comparisons.
     */
    private void addDataItem(Notification item, boolean first) {
        if (this.dataList == null) {
            return;
        }
        if (this.dataList.contains(item)) {
            return;
        }

        if (first) {
            // When first is true, the item is inserted at the head; otherwise it is appended.
            // Refresh uses the head and paging uses the tail.
            this.dataList.add(0, item);
        } else {
            this.dataList.add(item);
        }
    }

    private void addDataItem(List<Notification> newDataList, boolean first) {
        for (Notification item : newDataList) {
            this.addDataItem(item, first);
        }
    }

    /**
     * Posting through runOnUiThread lets worker threads call this safely. Any exception while
     * posting is ignored.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            SystemNotificationActivity.this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) { }
    }

    /**
     * Returns Const.PAGE_SIZE_10 in every case. That size is used for the first load, for
     * load-more and for refresh.
     */
    private int getPageSize() {
        int pageSize = Const.PAGE_SIZE_10;

        try {
            getResources().getBoolean(R.bool.isTablet);
        } catch (Exception e) { }

        return pageSize;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // The list is cleared only when a cursor exists, that is, after a network page with rows
        // was loaded. Resetting the cursor makes the next fetch start from the first document.
        if (lastDocument != null) {
            this.dataList.clear();
            lastDocument = null;
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }


    private void loadAds(Activity activity) {
        String appVersion = AppUtils.getVersion();
        boolean disableAds = ConfigCacheService.isFilterCopyright(appVersion);
        if (disableAds) {
            return;
        }
        // Users who are not registered get a bottom banner. Registered users have the whole ad
        // layout hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout fl = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance flInstance = new BannerAdsInstance(this, fl, R.string.orange_book_related_bottom);
            flInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means logout and scroll events reach this
        // screen only while it is visible.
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
            // canScrollVertically(-1) is false at the very top of the list. There the jump-to-top
            // button is hidden, and anywhere lower it is shown.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
