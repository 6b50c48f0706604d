/*
 * Shows a grid of books ranked by star count, with a one-day local cache for the first page,
 * scroll-to-load paging, pull-to-refresh and a move-to-top button. The book list, slot count,
 * Firestore cursor and scroll state are static, so they outlive the fragment's view. onResume
 * fetches only when that list is empty, and onPause saves the scroll position that initDataList
 * restores. Searches run on plain threads, and their rows are merged through addDataItem on the UI
 * thread before showResult redraws. Paging advances page and lastDocument together, refresh
 * prepends unseen books from page 1, and EventBus registration between onStart and onStop drives
 * the button's visibility.
 */
package com.nortazo.orange.ui.home.top;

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

/**
 * Implements OnRefreshListener so the swipe layout, which init registers this fragment with, calls
 * onRefresh on a pull gesture.
 */
public class TopFragment extends BaseBookFragment implements SwipeRefreshLayout.OnRefreshListener {
    private Activity activity;
    private TopViewModel viewModel;
    private LinearLayout layoutSearchResult;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    /**
     * Last page number requested: fetchDataList resets it to 1 and each load-more pre-increments
     * it, so the first scroll load asks for page 2.
     */
    private int page = 1;
    /**
     * Lets only one load-more fetch run at a time; it is set on the UI thread before the worker
     * starts and cleared by the fetchNewsDone handler.
     */
    private boolean isLoadingMore = false;
    private FavouriteAdapter recyclerViewAdapter;
    /**
     * Static, so the books survive view recreation and fetchDataList skips loading while it is
     * non-empty; it can hold Book(0) placeholders between real books.
     */
    private static List<Book> dataList = new ArrayList<>();
    /**
     * Slot count given to FavouriteAdapter.calcItemType; it grows by 1 per book and by 4 when a
     * placeholder and a book are appended together, so it can differ from dataList.size().
     */
    private static int listSize = 0;
    private FloatingActionButton btnMoveToTop;
    private TextView txtNoData;
    private ProgressBar progressSearchResult, progressLoadMore;
    private AlertDialog progressDialog;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Static scroll state written in onPause and read back in initDataList after the adapter is
     * attached.
     */
    private static Parcelable recyclerViewState;
    /**
     * Firestore cursor handed to the next search; it only moves when a page returns rows, so an
     * empty page keeps the previous cursor.
     */
    private static DocumentSnapshot lastDocument;
    private Gson gson = new Gson();
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(TopViewModel.class);
        root = inflater.inflate(R.layout.fragment_top, container, false);
        activity = getActivity();

        // activity must already be set here, since the adapter, layout manager and ad banner are
        // built from it.
        init(root);

        return root;
    }

    private void init(View view) {
        loadAds(view);

        btnMoveToTop = view.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressLoadMore = view.findViewById(R.id.progressLoadMore);
        swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        initDataList(view);
        // Passing false leaves the no-data text alone; a list kept from an earlier view shows at
        // once, otherwise the result layout stays hidden until a fetch finishes.
        showResult(false);
        checkMoveToTopBtn();
    }

    /**
     * The flag only decides whether txtNoData is toggled; only the initial fetch passes true, so
     * load-more and refresh never change the empty message.
     */
    private void showResult(boolean empty) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (empty)
                txtNoData.setVisibility(View.VISIBLE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clears recycled row holders before the full rebind, so no cached row view is reused
            // for the changed list.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (empty)
                txtNoData.setVisibility(View.GONE);
        }
    }

    private void initDataList(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);

        // Column count comes from UIUtils for this activity; each position's span is then taken
        // from its item's view type.
        int numOfItems = UIUtils.calcNumOfItemsFavourite(activity);
        GridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, numOfItems);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Any failure, such as a position past the end of dataList while it is changing,
                // falls back to a span of one column.
                try {
                    return FavouriteAdapter.getItemSpanSize(dataList.get(position).getViewType());
                } catch (Exception ex) {
                    // DO NOTHING
                }
                return 1;
            }
        });
        recyclerViewAdapter = new FavouriteAdapter(activity, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Built on the UI thread, so handleMessage runs there; the worker's finally always sends
        // to it, which clears isLoadingMore and hides the spinner even after an error.
        Handler fetchNewsDone = new Handler() {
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

                // False means the list cannot scroll further down, i.e. it is at the bottom. The
                // next page loads on a worker thread unless one is already running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread td = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Prefix increment: with page at 1 this asks for page 2, and page
                                // stays 2 afterwards even if the fetch fails.
                                final Page<Book> page = NewsSearchFactory
                                        .pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchBookMostStar(
                                                null, null, null,
                                                ++TopFragment.this.page,
                                                getPageSize(),
                                                lastDocument
                                        );

                                if (page.getRows().size() > 0)
                                    lastDocument = page.getLast();

                                TopFragment.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rows go into the list on the UI thread, just before the
                                        // adapter is notified.
                                        addDataItem(page.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();

                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                fetchNewsDone.sendEmptyMessage(0);
                            }
                        }
                    };
                    td.start();
                }

                // Posted on every scroll-state change, not only at the bottom; onMessageEvent uses
                // it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // Reapplies the scroll state saved by the last onPause, after the adapter is attached; a
        // failure is only logged.
        try {
            if (recyclerViewState != null)
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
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
                    // The button hides 2000 ms after the jump, on the main looper; a later scroll
                    // event can show it again.
                    new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }, 2000);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Returns null when no network is active, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivity = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause(); 
        // Stored in a static field so the next view of this fragment comes back at the same scroll
        // position.
        try {
            if (recyclerViewLayoutManager != null)
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    private void fetchDataList() {
        // Data already loaded, even by an earlier view, is kept, so resuming does not fetch again.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        Thread td = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo infoAvailable = getNetwork(TopFragment.this.activity);
                    // Offline: the no-internet dialog is shown on the UI thread and nothing is
                    // loaded.
                    if (infoAvailable == null) {
                        progressDialog.dismiss();
                        TopFragment.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(TopFragment.this.activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Resets paging so the first load-more after this load asks for page 2.
                        TopFragment.this.page = 1;

                        // Rows cached under LAST_DATA_TOP are used when loadCacheData returns a
                        // page within Const.ONE_DAY; a null result falls through to the network
                        // search.
                        Page<Book> page = BookCacheService.getInstance().loadCacheData(
                                TopFragment.this.activity,
                                "LAST_DATA_TOP",
                                Const.ONE_DAY,
                                new TypeToken<List<Book>>() {
                                }
                        );

                        if (page == null) {
                            page = NewsSearchFactory
                                    .pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchBookMostStar(
                                            null, null, null,
                                            TopFragment.this.page,
                                            getPageSize(),
                                            lastDocument
                                    );
                            // The fetched rows are cached under the same key, so a later load into
                            // an empty list within the cache window can skip the network.
                            BookCacheService.getInstance().saveCacheData(
                                    TopFragment.this.activity,
                                    "LAST_DATA_TOP",
                                    page.getRows());
                        }

                        final List<Book> rows = page.getRows();

                        if (page.getRows().size() > 0)
                            lastDocument = page.getLast();

                        TopFragment.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();

                                // Passing true lets showResult show or hide txtNoData depending on
                                // whether any rows arrived.
                                showResult(true);

                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Runs after success, offline or error alike, so the spinners never stay up;
                    // hideProgressBar posts the hide to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        td.start();
    }

    @Override
    public void onRefresh() {
        // Built on the UI thread; it always stops the refresh spinner, and only what 0, meaning a
        // non-empty page, merges rows.
        Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Book> lstBookFeatured = (List<Book>) msg.obj;
                        // Prepends while walking the page backwards, so rows [A, B, C] end up as
                        // A, B, C at the top; books already listed are skipped by addDataItem.
                        for (int i = lstBookFeatured.size() - 1; i >= 0; i--) {
                            addDataItem(lstBookFeatured.get(i), true);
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

        Thread td = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Refresh always asks for page 1 with no cursor and leaves page and
                    // lastDocument unchanged, so load-more carries on from its last position.
                    Page<Book> page = NewsSearchFactory
                            .pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchBookMostStar(
                                    null, null, null,
                                    1,
                                    getPageSize(),
                                    null
                            );

                    Message msg = new Message();
                    // what 1 marks an empty page; errors also send 1, so the handler then only
                    // ends the refresh.
                    msg.what = page.getRows().size() > 0 ? 0 : 1;
                    msg.obj = page.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });
        td.start();
    }

    /**
     * Skips books already in the list, using Book equality. Prepending always adds the book and
     * counts one slot. Appending asks calcItemType with the current slot count: 1 adds the book
     * itself, anything else adds a Book(0) placeholder counted as three slots, then the book.
     */
    private void addDataItem(Book item, boolean ascending) {
        if (dataList == null
                || dataList.contains(item)) {
            return;
        }

        if (ascending) {
            dataList.add(0, item);
            listSize = listSize + 1;
        } else if (1 == FavouriteAdapter.calcItemType(listSize)) {
            dataList.add(item);
            listSize = listSize + 1;
        } else {
            // Placeholder item that takes up three slots
            dataList.add(new Book(0));
            dataList.add(item);
            listSize = listSize + 4;
        }
    }

    /**
     * Books are added in the given order, so appended rows keep the order the search returned.
     */
    private void addDataItem(List<Book> items, boolean ascending) {
        for (Book item : items) {
            addDataItem(item, ascending);
        }
    }

    /**
     * Posts to the UI thread so worker threads can call it; a failure such as a null activity is
     * ignored.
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
     * Tablets, per the isTablet resource, get 25 books per page and others 15; if getResources
     * throws, for example while the fragment is detached, 15 is used.
     */
    private int getPageSize() {
        try {
            if (getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_25;
            }
        } catch (Exception ex) {
        }

        return Const.PAGE_SIZE_15;
    }

    /**
     * Load Ads
     */
    private void loadAds(View view) {
        loadAdmobAds(view);
    }

    private void loadAdmobAds(View view) {
        LinearLayout layoutAdViewContainerBottom = view.findViewById(R.id.layoutAdViewContainerBottom);
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            layoutAdViewContainerBottom.setVisibility(View.VISIBLE);

            FrameLayout adViewContainerBottom = view.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance adsInstanceBottom = new BannerAdsInstance(activity, adViewContainerBottom, R.string.orange_home_top_bottom);
            adsInstanceBottom.setup();
        } else {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so scroll events reach onMessageEvent only while the fragment is
        // started.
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
            // canScrollVertically(-1) is false only at the top of the list, where the button is
            // hidden; anywhere below, it shows.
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
