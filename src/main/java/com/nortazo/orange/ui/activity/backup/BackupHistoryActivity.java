/*
 * Lists the current user's backups page by page from the search service picked for
 * NewsProvider.TAMARIND_FIREBASE, passing a DocumentSnapshot cursor to continue after the previous
 * page. onResume starts the first load only while the list is empty, and reaching the bottom of
 * the list starts a load of the next page. Both loads make the request on a new thread and append
 * the rows on the UI thread. The same list instance is shared with UserBackupAdapter. The scroll
 * listener, its thread and a main-thread Handler that clears the flag all share the loading flag
 * and the page counter. Banner ads are set up for unregistered users, and the activity is
 * registered with the event bus from onStart until onStop.
 */
package com.nortazo.orange.ui.activity.backup;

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

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserBackup;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.backup.listview.UserBackupAdapter;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class BackupHistoryActivity extends NoInternetBarActivity implements UpdateBackupnameDismissListener {

    /**
     * Counts from 1. The first load resets it to 1, and it is incremented before each load-more
     * request, so the first scroll-triggered request asks for page 2.
     */
    private int page = 1;

    /**
     * Prevents overlapping load-more threads. It is set on the UI thread when a load starts and
     * cleared by handlerCommon when that thread finishes.
     */
    private boolean isLoadingMore = false;

    private Activity activity;
    private BookRelatedViewModel viewModel;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData, txtTitle;
    private LinearLayout layoutSearchResult;
    private AlertDialog progressDialog;
    private FloatingActionButton btnClose;
    private View root;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private UserBackupAdapter recyclerViewAdapter;
    private Parcelable recyclerViewState;
    /**
     * Cursor passed to every searchUserBackup call. It advances only when a page returns rows, so
     * an empty page leaves it on the last document seen.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * This same list instance is handed to the adapter and filled on the UI thread.
     */
    private List<UserBackup> dataList = new ArrayList<UserBackup>();
    public String lastCacheCoverUrl = null;

    private Gson gson = new Gson();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide action bar
        getSupportActionBar().hide();

        setContentView(R.layout.activity_backup_history);
        activity = this;

        init(this);
    }

    private void init(Activity activity) {
        loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        initDataList(activity);
        showResult(false);
        doOnChangeHomeCover();
    }

    /**
     * An empty list hides the result area; otherwise the adapter is pointed at dataList again and
     * fully redrawn. The no-data text is only touched when isShowingNoDataFlag is true, which only
     * the first load passes, so load-more results never show or hide it.
     */
    private void showResult(boolean isShowingNoDataFlag) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isShowingNoDataFlag) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // data exists
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled pool throws away cached row views, so every row is rebuilt
            // from scratch.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isShowingNoDataFlag) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        // A span count of 1 makes the grid act as a single-column list.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);

        recyclerViewAdapter = new UserBackupAdapter(this.activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the UI thread, so handleMessage runs there; the worker thread uses it to hide
        // the spinner and clear the flag even when the request throws.
        Handler handlerCommon = new Handler() {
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
                // canScrollVertically(1) is false at the bottom. A scroll-state change while at
                // the bottom starts a request thread unless one is still running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                User user = UserService.getInstance().getCurrentUser();
                                // page is pre-incremented, so after the first load on page 1 the
                                // next request asks for page 2, with Const.PAGE_SIZE_10 rows and
                                // the current lastDocument.
                                final Page<UserBackup> pageResponse = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchUserBackup(user.getId(), ++page, Const.PAGE_SIZE_10, lastDocument);

                                if (pageResponse.getRows().size() > 0) {
                                    lastDocument = pageResponse.getLast();
                                }

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Rows are appended on the UI thread, then the adapter
                                        // is told about them.
                                        addDataItem(pageResponse.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Calling sendEmptyMessage in finally queues the reset on the UI
                                // thread even when the request throws, so a failure does not leave
                                // isLoadingMore stuck at true.
                                handlerCommon.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // OnScrollAtEndEvent is posted on every scroll-state change, whether or not the
                // list is at its end.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState); // restore state
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns null when no network is active, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                // Keeps the layout manager's scroll state so initDataList can restore it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, but fetchDataList returns at once when the list already has rows.
        fetchDataList();
    }


    private void fetchDataList() {
        // A non-empty list means an earlier load already filled it, so returning to the screen
        // keeps the current rows and cursor.
        if (!CollectionUtils.isEmpty(dataList)) return;

        progressDialog = new SpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread()
        {
            public void run()
            {
                try {
                    // getNetwork runs on this worker thread; with no active network the offline
                    // dialog is shown on the UI thread and no request is made.
                    NetworkInfo networkInfo = getNetwork(activity);
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Resets the page counter for the first page; lastDocument is passed as it
                        // is.
                        page = 1;
                        User user = UserService.getInstance().getCurrentUser();
                        final Page<UserBackup> pageResponse = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchUserBackup(user.getId(), page, Const.PAGE_SIZE_10, lastDocument);
                        if (pageResponse.getRows().size() > 0) {
                            lastDocument = pageResponse.getLast();
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                addDataItem(pageResponse.getRows(), false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // true lets an empty first page show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // The finally block hides the search spinner through the UI thread whatever
                    // happens, including on the offline path.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Items already in the list by equals are skipped, so a page that overlaps earlier results
     * adds no duplicates; insertToTop puts new items at index 0 instead of the end.
     */
    private void addDataItem(UserBackup item, boolean insertToTop) {
        if (dataList != null && !dataList.contains(item)) {
            if (insertToTop) {
                dataList.add(0, item);
            } else {
                dataList.add(item);
            }
        }
    }

    /**
     * The parameter hides the field: it is the incoming page, and each element goes to the
     * single-item overload, which writes to the field.
     */
    private void addDataItem(List<UserBackup> dataList, boolean insertToTop) {
        for (UserBackup item : dataList) {
            addDataItem(item, insertToTop);
        }
    }

    private void hideProgressBar(ProgressBar progress) {
        try {
            // The change is posted to the UI thread because callers run on worker threads.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) { }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Unregistered users get a bottom banner; for registered users the whole ad container is
        // hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this, adContainerView, R.string.orange_book_related_bottom).setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister call in onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusUtils.unregister(this);
    }

    @Override
    public void onUpdateBackupnameApply() {
        try {
            // Redraws every row so that changes to the shared UserBackup objects become visible.
            recyclerViewAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
