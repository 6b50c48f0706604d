/*
 * Shows one user's collections in a grid, fills it with a first page that is cached for an hour,
 * and fetches further pages when the list is scrolled to its bottom. onCreate reads the user id,
 * display name and access filter from the intent, then init wires the ads, the title, the close
 * button, the recycler view and the move-to-top button. Each onResume calls fetchDataList, which
 * loads only while dataList is empty. The page counter and the lastDocument cursor are shared
 * between the first load and the load-more thread. Every scroll state change posts an
 * OnScrollAtEndEvent that this activity receives only between onStart and onStop, and uses to show
 * or hide the move-to-top button.
 */
package com.nortazo.orange.ui.userdetail;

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
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.activity.publiccollection.listview.UserCollectionAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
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

public class UserDetailCollectionActivity extends NoInternetBarActivity {
    /**
     * Filled from intent extras in onCreate and left null when an extra is absent; userId and
     * publicAccess also form the cache key and the query filters.
     */
    private String userId;
    private String userName;
    private PublicAccessEnum publicAccess;

    private View root;
    private BookRelatedViewModel viewModel;

    private SwipeRefreshLayout swipeLayout;
    private TextView txtTitle;
    private RecyclerView recyclerView;
    private FloatingActionButton btnMoveToTop;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;
    private UserCollectionAdapter recyclerViewAdapter;

    private FloatingActionButton btnClose;

    /**
     * Always this activity; the worker threads use it for runOnUiThread and as the context for
     * services.
     */
    private Activity activity;

    /**
     * Reset to 1 by each first load and pre-incremented by load-more, so the first scroll to the
     * bottom asks for page 2, the next for page 3.
     */
    private int page = 1;
    private Book book;
    /**
     * Cursor handed to the search service; it moves only when a fetched page has rows, and a first
     * page served from cache leaves it unchanged.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Set on the UI thread before a load-more thread starts and cleared through loadMoreHandler,
     * so only one load-more request runs at a time.
     */
    private boolean isLoadingMore = false;

    private Gson gson;

    /**
     * The same list instance is given to the adapter, and it is only changed through addDataItem
     * inside runOnUiThread blocks.
     */
    private List<UserCollection> dataList = new ArrayList<>();
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Scroll position saved by onPause; initDataList restores it only when it is non-null.
     */
    private Parcelable recyclerViewState;

    public String lastCacheCoverUrl = null;

    private AlertDialog progressDialog;

    /**
     * The Gson instance is created once per activity.
     */
    public UserDetailCollectionActivity() {
        this.gson = new Gson();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies its own title and close button in place of the action bar.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_user_collection);

        this.activity = this;

        // Each extra is optional; publicAccess must hold a PublicAccessEnum constant name, or
        // valueOf throws IllegalArgumentException.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("userId")) {
            this.userId = extras.getString("userId");
        }
        if (extras.containsKey("userName")) {
            this.userName = extras.getString("userName");
        }
        if (extras.containsKey("publicAccess")) {
            this.publicAccess = PublicAccessEnum.valueOf(extras.getString("publicAccess"));
        }

        init(activity);
    }

    private void init(Activity activity) {
        this.loadAds(activity);

        this.swipeLayout = activity.findViewById(R.id.swipeLayout);

        this.layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        this.txtNoData = activity.findViewById(R.id.txtNoData);
        this.progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        this.progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        this.btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);

        this.btnClose = activity.findViewById(R.id.btnClose);
        this.txtTitle = activity.findViewById(R.id.txtTitle);

        this.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                UserDetailCollectionActivity.this.finish();
            }
        });

        // Set title
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        // The resource is used as a format string with userName as its only argument; a null name
        // is formatted as "null" by String.format.
        String titlePrefix = langUtils.getStringResourceByName("title_user_collection_prefix");
        String title = String.format(titlePrefix, this.userName);
        this.txtTitle.setText(title);

        this.initDataList(activity);
        // dataList is still empty here, so this call only hides the result layout; false leaves
        // txtNoData as the layout sets it.
        this.showResult(false);
        this.checkMoveToTop(activity);
        this.doOnChangeHomeCover();
    }

    /**
     * The click waits 50 ms, then smooth-scrolls to position 0 with SNAP_TO_START so the first row
     * lines up with the top edge; any failure is logged and ignored.
     */
    private void checkMoveToTop(Activity activity) {
        this.btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }, 50);
            }
        });
    }

    /**
     * Only the empty or non-empty state of dataList decides the result. A non-empty list is handed
     * to the adapter, and the recycled view pool is cleared before the refresh so no cached item
     * views are reused. The flag touches only txtNoData: the first load passes true so an empty
     * result shows it, while load-more passes false.
     */
    private void showResult(boolean showTxtNoData) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);

            if (showTxtNoData) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            this.recyclerViewAdapter.setDataList(this.dataList);
            this.recyclerView.getRecycledViewPool().clear();
            this.recyclerViewAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);

            if (showTxtNoData) {
                this.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        this.recyclerView = activity.findViewById(R.id.recyclerView);

        // Grid layout manager
        int spanCount = 2;
        if (getResources().getBoolean(R.bool.isTablet)) {
            spanCount = 4;
        }
        NoCrashGridLayoutManager mLayoutManager = new NoCrashGridLayoutManager(this.activity, spanCount);
        this.recyclerView.setLayoutManager(mLayoutManager);

        this.recyclerViewAdapter = new UserCollectionAdapter(this.activity, this.dataList);
        this.recyclerView.setAdapter(this.recyclerViewAdapter);

        // Keep the layout manager to save and restore the scroll position
        this.recyclerViewLayoutManager = this.recyclerView.getLayoutManager();

        // Created on the main thread during onCreate, so handleMessage runs there; the load-more
        // thread signals it from finally, which hides the spinner and clears the flag even when
        // the request fails.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        // Load more
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false only when the list cannot move further down.
                // A scroll state change at the bottom starts a load unless one is already running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    // Raised before the thread starts, so further state changes at the bottom are
                    // ignored until loadMoreHandler clears it.
                    isLoadingMore = true;
                    // Bottom of scroll view
                    progressLoadMore.setVisibility(View.VISIBLE);

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // page is incremented before the call runs, so a failed request
                                // still moves the counter; with page at 1 this asks for page 2
                                // after lastDocument.
                                Page<UserCollection> newsPage = newsService.searchUserCollectionNewest(null, userId, publicAccess, ++page,
                                                                                                       Const.PAGE_SIZE_10, lastDocument);
                                final List<UserCollection> rows = newsPage.getRows();

                                // An empty page keeps the previous cursor, so the next bottom
                                // scroll repeats the query from the same point with a higher page
                                // number.
                                if (newsPage.getRows().size() > 0) {
                                    lastDocument = newsPage.getLast();
                                }

                                // dataList is read by the adapter, so rows are appended on the UI
                                // thread rather than on this worker.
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
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();
                }

                // Posted on every scroll state change, not only at the bottom, so the move-to-top
                // button follows each scroll.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // Restore state
        try {
            if (this.recyclerViewState != null) {
                this.recyclerViewLayoutManager.onRestoreInstanceState(this.recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the active network, or null when there is none; fetchDataList treats null as
     * offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Save the current scroll position
            if (this.recyclerViewLayoutManager != null) {
                // Held in a field, not in the saved instance Bundle.
                this.recyclerViewState = this.recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but fetchDataList returns at once once rows exist, so coming back
        // from another screen does not reload.
        this.fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }

        // A new dialog is made per load and dismissed in the finally block.
        this.progressDialog = new SpotsDialog(this.activity, R.style.Custom);

        this.progressSearchResult.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The offline branch shows the error dialog on the UI thread; its return still
                    // runs finally, which hides progressSearchResult.
                    boolean hasInternet = getNetwork(activity) != null;
                    if (!hasInternet) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Restarts paging so the next load-more asks for page 2.
                    page = 1;

                    // For user "u1" and no access filter the key is
                    // "LAST_DATA_RELATED_TOP_USER_COLLECTION_u1_", so each user and access value
                    // gets its own cache entry.
                    String cacheName = "LAST_DATA_RELATED_TOP_"
                            + RelatedTypeEnum.USER_COLLECTION.name()
                            + "_" + userId
                            + "_" + (publicAccess == null ? "" : publicAccess.name());
                    INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // A null result means no usable cache entry and sends the request to the
                    // service; a cached page is used as is.
                    Page<UserCollection> newsPage = BookCacheService.getInstance().loadCacheData(activity, cacheName, Const._1_HOUR,
                                                                                                                        new TypeToken<List<UserCollection>>() {
                                                                                                                        });

                    if (newsPage == null) {
                        newsPage = newsService.searchUserCollectionNewest(null, userId, publicAccess, page,
                                                                          Const.PAGE_SIZE_10, lastDocument);
                        if (newsPage.getRows().size() > 0) {
                            lastDocument = newsPage.getLast();
                        }

                        // Only the rows are cached, matching the List<UserCollection> type token
                        // used when reading them back.
                        BookCacheService.getInstance().saveCacheData(activity, cacheName, newsPage.getRows());
                    }

                    final List<UserCollection> rows = newsPage.getRows();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true here, so a user with no collections sees txtNoData instead of
                            // an empty grid.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Runs whatever the outcome, so the spinner never stays visible after an
                    // error.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /**
     * Skips a row already in the list, using UserCollection equality, so a repeated page adds
     * nothing. addFirst inserts at index 0; both callers in this activity pass false.
     */
    private void addDataItem(UserCollection userCollection, boolean addFirst) {
        if (this.dataList == null || this.dataList.contains(userCollection)) {
            return;
        }

        if (addFirst) {
            this.dataList.add(0, userCollection);
        } else {
            this.dataList.add(userCollection);
        }
    }

    /**
     * Rows are handled in list order, so appending keeps their order while addFirst would reverse
     * them: [a, b] becomes b, a at the head.
     */
    private void addDataItem(List<UserCollection> userCollectionList, boolean addFirst) {
        for (UserCollection userCollection : userCollectionList) {
            this.addDataItem(userCollection, addFirst);
        }
    }

    /**
     * Posts the change to the UI thread so worker threads can call it; any exception from posting
     * is swallowed.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            // Ignored
        }
    }

    private void loadAds(Activity activity) {
        // For app versions where isFilterCopyright is true the method returns before touching any
        // ad views.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Registered users get the ad container hidden; all others get a bottom banner set up in
        // adViewContainerBottom.
        boolean hasRegistered = SubscriptionPlanService.hasRegistered();
        if (!hasRegistered) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adViewContainerBottom, R.string.orange_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so scroll events reach this activity only
        // while it is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Delivered on the main thread. canScrollVertically(-1) is false only at the top of the list,
     * where the move-to-top button is hidden; elsewhere it is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            if (!this.recyclerView.canScrollVertically(-1)) {
                this.btnMoveToTop.setVisibility(View.GONE);
            } else {
                this.btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
