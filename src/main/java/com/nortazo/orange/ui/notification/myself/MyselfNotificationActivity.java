/*
 * Shows the user's own notifications in a one-column list, fetched a page at a time from a
 * notification search service. Rows reach dataList by three paths. onResume runs a first fetch
 * when the list is empty, reaching the bottom edge loads the next page using the page counter and
 * the lastDocument cursor, and swipe-to-refresh re-reads the first page and puts new rows on top.
 * Each query runs on a worker thread and passes its rows to the main thread, where addDataItem
 * skips duplicates and showResult refreshes the adapter. EventBus events, received only between
 * onStart and onStop, toggle the move-to-top button and clear the list on logout.
 */
package com.nortazo.orange.ui.notification.myself;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Notification;
import com.nortazo.orange.model.NotificationTypeEnum;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.repository.StateRepository;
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
import com.nortazo.orange.utils.DataUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyselfNotificationActivity extends NoInternetBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Prefix for the synthetic user id built from the stored FCM token, so notifications addressed
     * to a device can be queried alongside those for the Firebase uid.
     */
    public static final String TOKEN_AS_USER_ID_PREFIX = "USER_ID_TOKEN_";

    private Activity activity;
    private String title;
    private View root;

    private LinearLayout layoutClose;
    private TextView txtTitle;
    private BookRelatedViewModel viewModel;

    /**
     * Page counter for load-more. fetchDataList resets it to 0, and each bottom-edge load
     * pre-increments it, so the first load-more asks for page 1.
     */
    private int page = 0;
    /**
     * Guard so only one load-more thread runs at a time. It is set on the main thread before the
     * thread starts and cleared by the handler in initDataList once that thread ends.
     */
    private boolean isLoadingMore = false;
    /**
     * Cursor passed to the search service so the next page continues after the last row already
     * fetched. It is only replaced when a fetch returns at least one row, and it stays null until
     * that happens.
     */
    private DocumentSnapshot lastDocument = null;

    private RecyclerView recyclerView;
    private NotificationAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private Parcelable recyclerViewState;
    /**
     * The same list instance is handed to the adapter, so adding rows here and calling
     * notifyDataSetChanged is enough to refresh the view.
     */
    private List<Notification> dataList = new ArrayList<>();

    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private SwipeRefreshLayout swipeLayout;

    public String lastCacheCoverUrl = null;

    private FloatingActionButton btnMoveToTop;
    private ProgressBar progressLoadMore;
    private ProgressBar progressSearchResult;

    private AlertDialog progressDialog;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_notification);
        activity = this;

        // The optional "title" extra feeds txtTitle. Without it, title stays null.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("title")) {
            title = extras.getString("title");
        }

        init(activity);
    }

    private void init(Activity self) {
        loadAds(self);

        layoutSearchResult = self.findViewById(R.id.layoutSearchResult);
        progressSearchResult = self.findViewById(R.id.progressSearchResult);
        txtNoData = self.findViewById(R.id.txtNoData);
        progressLoadMore = self.findViewById(R.id.progressLoadMore);

        swipeLayout = self.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        btnMoveToTop = self.findViewById(R.id.btnMoveToTop);
        layoutClose = self.findViewById(R.id.layoutClose);
        txtTitle = self.findViewById(R.id.txtTitle);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                MyselfNotificationActivity.this.finish();
            }
        });
        // Runs before initDataList, so the header is filled even if list setup later fails.
        txtTitle.setText(title);

        // Set the adapter
        initDataList(self);
        // Passing false keeps the no-data text untouched until the first real fetch in onResume
        // has finished.
        showResult(false);
        checkMoveToTop(self);
        doOnChangeHomeCover();
    }

    private void checkMoveToTop(Activity self) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The 50 ms delay posts the scroll to the main looper instead of starting it
                // inside the click. Any failure is only logged, so a tap can do nothing without
                // crashing.
                new Handler().postDelayed(() -> {
                    try {
                        // SNAP_TO_START aligns row 0 with the top edge of the list rather than
                        // merely bringing it into view.
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(self) {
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
     * With an empty list the result layout is hidden. Otherwise the adapter gets the list, the
     * recycled view pool is cleared so no stale row views are reused, and everything is rebound.
     * The no-data text is only changed when isShowMessage is true, which only the initial fetch
     * passes.
     */
    private void showResult(boolean isShowMessage) {
        if(CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if(isShowMessage) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if(isShowMessage) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity self) {
        recyclerView = self.findViewById(R.id.recyclerView);

        // A grid with a span count of 1 lays the rows out as a single column.
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(self, 1));

        recyclerViewAdapter = new NotificationAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // This handler is created on the main thread, so handleMessage runs there. It is posted
        // after the worker's runOnUiThread update, and both go to the main looper in order, so the
        // rows are shown before isLoadingMore is cleared.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A false result means the list is at its bottom edge. A scroll-state change there
                // starts a load unless one is already running; rows already in the list are
                // skipped by addDataItem.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // Up to two ids are queried: the Firebase uid when someone is
                                // signed in, and the hashed FCM token id when a token has been
                                // stored.
                                List<String> userIds = new ArrayList<>();

                                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                                if(currentUser != null) {
                                    userIds.add(FirebaseAuth.getInstance().getUid());
                                }

                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                if(stateRepository.isExists("LAST_FCM_TOKEN")) {
                                    userIds.add(userIdFromToken(stateRepository.getValueById("LAST_FCM_TOKEN")));
                                }

                                Page<Notification> returnData;
                                // With no id there is nothing to query, so an empty page stands in
                                // and the UI steps below still run.
                                if(CollectionUtils.isEmpty(userIds)) {
                                    returnData = new Page<>(0, Const.PAGE_SIZE_10);
                                    returnData.setRows(new ArrayList<>());
                                } else {
                                    // ++page makes each load-more ask for the next page number.
                                    // Together with lastDocument, this continues from where the
                                    // previous fetch stopped.
                                    returnData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(NotificationTypeEnum.user, userIds, ++page, getPageSize(), lastDocument);

                                    if(returnData.getRows().size() > 0) {
                                        lastDocument = returnData.getLast();
                                    }
                                }
                                final List<Notification> rows = returnData.getRows();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // In finally, so the spinner is hidden and isLoadingMore is
                                // cleared even when the query throws. Without it, no further
                                // load-more could start.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll-state change, not only at the bottom edge. The subscriber
                // at the end of this class uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // Restores a scroll position captured in onPause, if one exists. A failure is logged and
        // the list simply starts at the top.
        try {
            if(recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns null when there is no active network. fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity self) {
        ConnectivityManager connectivityManager = (ConnectivityManager) self.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if(recyclerViewLayoutManager != null) {
                // Captures the scroll position so initDataList can restore it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // fetchDataList returns at once when rows are already loaded, so coming back to this
        // screen does not refetch or reset paging.
        fetchDataList();
    }

    private void fetchDataList() {
        // A non-empty list means a fetch has already succeeded, so no reload is done.
        if(!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // The dialog is created here but only dismissed afterwards. The visible loading cue is
        // progressSearchResult.
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(activity);
                    // Offline: the error dialog is shown on the UI thread, and the return still
                    // runs finally, which hides progressSearchResult.
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Resets paging so this fetch asks for page 0 and the next load-more asks for
                    // page 1.
                    page = 0;
                    List<String> userIds = new ArrayList<>();

                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    if(currentUser != null) {
                        userIds.add(FirebaseAuth.getInstance().getUid());
                    }

                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    if(stateRepository.isExists("LAST_FCM_TOKEN")) {
                        userIds.add(userIdFromToken(stateRepository.getValueById("LAST_FCM_TOKEN")));
                    }

                    Page<Notification> returnData;
                    if(CollectionUtils.isEmpty(userIds)) {
                        returnData = new Page<>(page, Const.PAGE_SIZE_10);
                        returnData.setRows(new ArrayList<>());
                    } else {
                        // The query passes the current lastDocument cursor, which is null unless
                        // an earlier fetch in this activity returned rows.
                        returnData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(NotificationTypeEnum.user, userIds, page, getPageSize(), lastDocument);

                        if(returnData.getRows().size() > 0) {
                            lastDocument = returnData.getLast();
                        }
                    }
                    final List<Notification> rows = returnData.getRows();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true lets showResult show the no-data text when the first fetch
                            // comes back empty, or hide it when rows arrived.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Runs on the worker thread after success, failure or the offline return.
                    // hideProgressBar moves the visibility change onto the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    @Override
    public void onRefresh() {
        // Handles the refresh result on the main thread. Only what == 0 (a non-empty page) changes
        // the list, but finally always stops the swipe spinner, including after an empty or failed
        // fetch.
        @SuppressLint("HandlerLeak") Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                try {
                    if(msg.what == 0) {
                        List<Notification> items = (List<Notification>) msg.obj;
                        // Walking backwards while inserting at index 0 keeps server order. For
                        // rows [A, B, C], C is inserted, then B, then A, leaving A, B, C on top.
                        // Rows already present are skipped, so only new ones appear.
                        for(int i = items.size() - 1; i >= 0; i--) {
                            addDataItem(items.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> userIds = new ArrayList<>();

                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    if(currentUser != null) {
                        userIds.add(FirebaseAuth.getInstance().getUid());
                    }

                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    if(stateRepository.isExists("LAST_FCM_TOKEN")) {
                        userIds.add(userIdFromToken(stateRepository.getValueById("LAST_FCM_TOKEN")));
                    }

                    Page<Notification> returnData;
                    if(CollectionUtils.isEmpty(userIds)) {
                        returnData = new Page<>(0, Const.PAGE_SIZE_10);
                        returnData.setRows(new ArrayList<>());
                    } else {
                        // Always page 0 with a null cursor, so refresh reads the newest rows. It
                        // changes neither page nor lastDocument, so load-more paging goes on from
                        // where it was.
                        returnData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(NotificationTypeEnum.user, userIds, 0, getPageSize(), null);
                    }

                    Message message = new Message();
                    // what is 0 for a non-empty result and 1 for an empty one. The exception path
                    // below also sends 1, so the handler still stops the spinner.
                    message.what = returnData.getRows().size() > 0 ? 0 : 1;
                    message.obj = returnData.getRows();

                    fetchNewsDone.sendMessage(message);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Duplicates are found with List.contains, which depends on how Notification defines equality.
     * A null dataList is ignored. isAddTop chooses between inserting at the head and appending.
     */
    private void addDataItem(Notification item, boolean isAddTop) {
        if(dataList == null || dataList.contains(item)) {
            return;
        }

        if(isAddTop) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Each item goes through the single-item version, so duplicate checks apply to every row of a
     * page.
     */
    private void addDataItem(List<Notification> items, boolean isAddTop) {
        for(Notification item : items) {
            addDataItem(item, isAddTop);
        }
    }

    /**
     * Safe to call from a worker thread, because the visibility change is posted to the UI thread.
     * Any exception from posting is swallowed.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Every branch, including the fallback when the isTablet resource can't be read, returns
     * Const.PAGE_SIZE_10.
     */
    private int getPageSize() {
        int pageSize;
        try {
            boolean isTab = getResources().getBoolean(R.bool.isTablet);
            if(isTab) {
                pageSize = Const.PAGE_SIZE_10;
            } else {
                pageSize = Const.PAGE_SIZE_10;
            }
        } catch (Exception ex) {
            pageSize = Const.PAGE_SIZE_10;
        }
        return  pageSize;
    }

    /**
     * The token is hashed with DataUtils.MD5Hash and the prefix added, giving the id form that
     * notifications for this device are queried under.
     */
    private String userIdFromToken(String token) {
        return TOKEN_AS_USER_ID_PREFIX + DataUtils.MD5Hash(token);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // Only acts once a fetch has returned rows and set lastDocument. Clearing both the rows
        // and the cursor makes the next fetch start again from the first page.
        if(lastDocument != null) {
            dataList.clear();
            lastDocument = null;
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    private void loadAds(Activity context) {
        // When this check is true for the current app version, ad setup is skipped and the ad
        // container is left as it is.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Users without a subscription get a bottom banner. Subscribed users have the whole ad
        // container hidden.
        if(!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainerBottom = context.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsBottom = new BannerAdsInstance(this, adViewContainerBottom, R.string.orange_book_related_bottom);
            bannerAdsBottom.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = context.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means the logout and scroll events are
        // handled only while the activity is visible.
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
            // canScrollVertically(-1) is false when the list is already at its top, so the
            // move-to-top button is hidden there and shown anywhere lower.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
