/*
 * Shows the newest books in a grid. The first page loads on resume, further pages append when the
 * list is scrolled to the bottom, and fresh rows are prepended on swipe-to-refresh. The list,
 * adapter, paging cursor and saved scroll state are static, so they outlive one fragment instance,
 * and a recreated fragment with a filled list skips the first fetch. Each load runs on a plain
 * background thread and returns its rows to the main thread before dataList or any view changes.
 * Scroll-state changes post an event that this fragment, registered between onStart and onStop,
 * uses to toggle the move-to-top button.
 */
package com.nortazo.orange.ui.home.recent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.BaseBookFragment;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.UIUtils;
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

public class RecentFragment extends BaseBookFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared by every instance. It holds books plus the Book(0) placeholders that addDataItem
     * inserts, and both the span lookup and the adapter read it.
     */
    private static List<Book> dataList = new ArrayList<>();
    private static FavouriteAdapter recyclerViewAdapter;
    /**
     * Cursor for the next page. It is set from the last row of each non-empty result and passed
     * back to searchBookNewest, so a page with no rows leaves it unchanged.
     */
    private static DocumentSnapshot lastDocument;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Scroll state saved in onPause and restored when the next view is built.
     */
    private static Parcelable recyclerViewState;
    /**
     * Number of the last page loaded. fetchDataList resets it to 1 and each scroll load
     * pre-increments it, so the first scroll load asks for page 2.
     */
    private int page = 1;
    /**
     * Stops a second bottom-of-list load from starting while one is running; only the handler in
     * initDataList clears it.
     */
    private boolean isLoadingMore = false;
    /**
     * Weighted count that addDataItem uses to choose between a plain append and a
     * placeholder-plus-book append; it is not the number of entries in dataList.
     */
    private static int listSize = 0;

    private Activity activity;
    private Gson gson = new Gson();
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private View root;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressSearchResult, progressLoadMore;
    private FloatingActionButton btnMoveToTop;
    private AlertDialog progressDialog;
    private RecentViewModel viewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(RecentViewModel.class);
        root = inflater.inflate(R.layout.fragment_recent, container, false);

        activity = getActivity();
        init(root);
        return root;
    }

    /*
     * Private methods
     */
    private void init(View root) {
        loadAds(root);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        initDataList(root);

        // Passing false leaves txtNoData as it is, so no empty message shows before the first
        // fetch has run.
        showResult(false);
        checkMoveToTopBtn();
    }

    private void showResult(boolean showNoDataMsg) {
        // With an empty list only the result layout is hidden; the adapter is not told to redraw.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoDataMsg) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Discards recycled holders, so every row is rebound from new views after the list
            // changes.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);

            if (showNoDataMsg) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // The column count comes from UIUtils for this activity; each item then takes the span
        // that FavouriteAdapter gives its view type.
        int numOfItems = UIUtils.calcNumOfItemsFavourite(activity);
        GridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, numOfItems);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    return FavouriteAdapter.getItemSpanSize(dataList.get(position).getViewType());
                } catch (Exception ex) {
                    return 1;
                }
            }
        });
        recyclerViewAdapter = new FavouriteAdapter(activity, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);

        // The local variable above shadows this static field, so the manager is stored here
        // explicitly for onPause to save its state.
        RecentFragment.recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Built on the main thread from onCreateView, so handleMessage runs there and may touch
        // views. It ends every scroll load, whether it succeeded or failed.
        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) turns false once the last row is fully shown, and that is
                // what starts the next page load.
                boolean reachedEnd = !recyclerView.canScrollVertically(1);
                if (reachedEnd && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // page is pre-incremented before the call, and lastDocument
                                // carries the cursor from the previous page.
                                final Page<Book> resultPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookNewest(null, null, null, ++page, getPageSize(), lastDocument);
                                if (resultPage.getRows().size() > 0) {
                                    lastDocument = resultPage.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rows are appended on the main thread, and addDataItem
                                        // skips books already in dataList.
                                        addDataItem(resultPage.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Runs in finally, so isLoadingMore is cleared and the spinner
                                // hidden even after a failed load, which lets the next scroll
                                // retry.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll-state change, not only at the end; onMessageEvent uses it
                // to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Only set after an earlier onPause, so a view built for the first time starts at the
            // top.
            if (recyclerViewState != null) {
                RecentFragment.recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recyclerView.scrollToPosition(0);
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Hides the button two seconds after the jump so the scroll has time to
                    // settle; the runnable runs on the main looper.
                    handler.postDelayed(new Runnable() {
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

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means there is no active network, which fetchDataList treats as offline.
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (RecentFragment.recyclerViewLayoutManager != null) {
                // Stored statically, so the next view restores the same position even when it
                // belongs to a new fragment instance.
                RecentFragment.recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        fetchDataList();
    }

    @SuppressLint("HandlerLeak")
    private void fetchDataList() {
        // A non-empty static list means rows are already loaded, so returning to this tab neither
        // refetches nor duplicates them; only swipe-to-refresh pulls newer rows after that.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    // When offline, the error dialog is shown on the main thread and the load
                    // stops; the finally block still hides the spinner.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    page = 1;
                    // Rows cached under LAST_DATA_RECENT with the Const._15_MINUTES window are
                    // tried first. When loadCacheData returns null, a live query runs and its rows
                    // are saved under the same key.
                    Page<Book> resultPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_RECENT", Const._15_MINUTES, new TypeToken<List<Book>>() {
                    });
                    if (null == resultPage) {
                        resultPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookNewest(null, null, null, page, getPageSize(), lastDocument);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_RECENT", resultPage.getRows());
                    }
                    final List<Book> rows = resultPage.getRows();
                    if (resultPage.getRows().size() > 0) {
                        lastDocument = resultPage.getLast();
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // Passing true lets an empty first load show the no-data message.
                            showResult(true);

                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    // Runs after success, after failure and after the offline return, so the
                    // first-load spinner never stays visible.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onRefresh() {
        // Created on the main thread, so received rows are added and shown there. A message with
        // what 0 carries rows; what 1 means there is nothing to add.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                try {
                    switch (inputMessage.what) {
                        case 0:
                            List<Book> books = (List<Book>) inputMessage.obj;
                            // Walking backwards while inserting at index 0 keeps the server order
                            // at the top. For example, rows [A, B, C] with A already listed insert
                            // C first, then B in front of it, giving B, C, then the older entries.
                            for (int i = books.size() - 1; i >= 0; i--) {
                                addDataItem(books.get(i), true);
                            }
                            recyclerViewAdapter.notifyDataSetChanged();
                            showResult(false);
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Always stops the refresh indicator, including for empty results and for
                    // errors sent as what 1.
                    swipeLayout.setRefreshing(false);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Always requests page 1 with no cursor, so the newest rows come back however
                    // far paging has gone; page and lastDocument are left untouched.
                    Page<Book> resultPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookNewest(null, null, null, 1, getPageSize(), null);
                    Message message = new Message();
                    message.what = resultPage.getRows().size() > 0 ? 0 : 1;
                    message.obj = resultPage.getRows();
                    handler.sendMessage(message);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }


    private void addDataItem(Book book, boolean isFirst) {
        // contains relies on Book equality, so a book already in the list is not added again by
        // refresh or paging.
        if (dataList != null && !dataList.contains(book)) {
            if (isFirst) {
                dataList.add(0, book);
                // Prepends add no placeholder and count 1.
                listSize++;
            } else {
                // Appends are checked against the weighted size: type 1 adds the book and counts
                // 1; otherwise a placeholder Book(0) counting 3 is added before the book.
                if (1 == FavouriteAdapter.calcItemType(listSize)) {
                    // normal type
                    dataList.add(book);
                    listSize++;
                } else {
                    // insert empty object
                    dataList.add(new Book(0));
                    dataList.add(book);
                    // The placeholder and the book together add 4 to the weighted size, so
                    // listSize 5 becomes 9 while dataList grows by two entries.
                    listSize += 4;
                }
            }
        }
    }

    private void addDataItem(List<Book> books, boolean isFirst) {
        for (Book book : books) {
            addDataItem(book, isFirst);
        }
    }

    private void hideProgressBar(ProgressBar progressBar) {
        try {
            // Posts to the main thread because callers run on worker threads; any exception from
            // posting is swallowed.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    private int getPageSize() {
        try {
            // Uses Const.PAGE_SIZE_25 when the isTablet resource is true and Const.PAGE_SIZE_15
            // otherwise. Const.PAGE_SIZE_15 is also used when the resources cannot be read, for
            // example while the fragment is detached.
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_25;
            } else {
                return Const.PAGE_SIZE_15;
            }
        } catch (Exception ex) {
            return Const.PAGE_SIZE_15;
        }
    }

    private void loadAds(View root) {
        loadAdmobAds(root);
    }

    private void loadAdmobAds(View root) {
        LinearLayout bottomBar = root.findViewById(R.id.layoutAdViewContainerBottom);
        // When isFilterCopyright is true for this app version, the banner area stays hidden
        // whatever the subscription state.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            bottomBar.setVisibility(View.GONE);
        } else {
            // show banner only for users without a subscription
            if (!SubscriptionPlanService.hasRegistered()) {
                bottomBar.setVisibility(View.VISIBLE);

                FrameLayout adContainerViewBottom = root.findViewById(R.id.adViewContainerBottom);
                BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(activity, adContainerViewBottom, R.string.orange_home_recent_bottom);
                bannerAdsInstance.setup();
            } else {
                bottomBar.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while the fragment is started, so scroll events posted while it is
        // stopped are not delivered to this instance.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent scrollAtEndEvent) {
        try {
            // canScrollVertically(-1) is false at the very top, which is where the move-to-top
            // button is hidden.
            boolean reachedTop = !recyclerView.canScrollVertically(-1);
            if (reachedTop) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
