/*
 * Shows a grid of the newest books related to a book type, a category, a language or another
 * related id. When the list is empty on resume it loads a first page, it loads more pages when
 * scrolled to the bottom, and it adds new rows at the top on pull-to-refresh. Each load runs on a
 * background thread that picks a searchBookNewest overload by relatedType, then hands the rows to
 * the UI thread, where addDataItem grows the shared dataList and listSize and showResult pushes
 * them into the adapter. page and lastDocument carry the paging cursor between loads, and applying
 * a category filter clears both and fetches again. Event-bus events, received only between onStart
 * and onStop, toggle the move-to-top button and open the filter dialog for the matching tab.
 */
package com.nortazo.orange.ui.activity.bookrelated.recent;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.Lang;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.categoryfilter.CategoryFilterType;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnShowCategoryTypeFilterEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.bookrelated.BookRelatedExt;
import com.nortazo.orange.ui.activity.bookrelated.CategoryFilterDialog;
import com.nortazo.orange.ui.activity.bookrelated.CategoryFilterDismissListener;
import com.nortazo.orange.ui.common.BaseBookFragment;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own swipe-refresh listener and filter-dismiss listener, so pull gestures land in
 * onRefresh and an applied filter lands in onFilterApply.
 */
public class RecentFragment extends BaseBookFragment implements SwipeRefreshLayout.OnRefreshListener, CategoryFilterDismissListener {

    private RecentViewModel viewModel;
    private View root;
    private Activity activity;
    private Fragment fragment;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private FavouriteAdapter recyclerViewAdapter;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressLoadMore;
    private ProgressBar progressSearchResult;
    private SwipeRefreshLayout swipeLayout;
    private TextView txtNoData;
    private FloatingActionButton btnMoveToTop;
    /**
     * Page number passed to the search. fetchDataList resets it to 1, and each load-more
     * increments it before the call, so the first extra page requests 2.
     */
    private int page = 1;
    /**
     * Set on the UI thread when a load-more thread starts and cleared through loadMoreDoneHandler,
     * so a second bottom-of-list scroll does not start another load while one is running.
     */
    private boolean isLoadingMore = false;
    /**
     * Cursor taken from the last row of the previous non-empty result and passed to the next
     * search; null starts from the beginning, as refresh and clearAndRefetch use.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Backing list shared with the adapter and read by the span lookup; it holds books plus
     * Book(0) placeholders, so its size is not the number of books.
     */
    private List<Book> dataList = new ArrayList<>();
    /**
     * Scroll position saved in onPause and applied in initDataList when the view is built again.
     */
    private Parcelable recyclerViewState;
    /**
     * Slot count used by addDataItem to pick the next slot type; a placeholder counts as three
     * slots, so it differs from dataList.size().
     */
    private int listSize = 0;
    private AlertDialog progressDialog;
    private RelatedTypeEnum relatedType;
    /**
     * Every search branch except CATEGORY reads relatedIds.get(0), so the list needs at least one
     * id; CATEGORY passes the whole list.
     */
    private List<String> relatedIds;
    private Gson gson = new Gson();
    /**
     * Compared with the tab position carried by filter events, so only this tab's fragment opens
     * the dialog.
     */
    private int tabPosition;
    /**
     * Key into CategoryFilterDialog.selectedDataListByType, from which every load reads the
     * selected category ids.
     */
    private CategoryFilterType categoryFilterType;

    /**
     * Leaves relatedType, relatedIds, tabPosition and categoryFilterType at their defaults; only
     * the three-argument constructor sets them.
     */
    public RecentFragment() {

    }

    public RecentFragment(RelatedTypeEnum relatedType, List<String> relatedIds, int tabPosition) {
        this.relatedType = relatedType;
        this.relatedIds = relatedIds;
        this.tabPosition = tabPosition;
        // The filter type is derived once here, so every later load reads the category selection
        // stored under this one key.
        categoryFilterType = BookRelatedExt.calcType(relatedType, relatedIds);
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(RecentViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_related_recent, container, false);
        activity = getActivity();
        // Kept so the event handler, inside its own scope, can hand this fragment to the filter
        // dialog.
        fragment = this;
        init(root);
        return root;
    }

    /**
     * Binds views, then builds the grid before showResult, because showResult uses the recycler
     * view and adapter that initDataList creates.
     */
    private void init(@NonNull View root) {
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        initDataList(root);
        showResult(false);
        checkMoveToTopBtn();
    }

    /**
     * checkNoData also toggles the no-data text; only fetchDataList passes true, so later loads
     * never show or hide that text.
     */
    private void showResult(boolean checkNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (checkNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // Hands the current dataList to the adapter before notifying, so the adapter binds
            // against the same list the span lookup reads.
            recyclerViewAdapter.setDataList(dataList);
            // Dropping pooled views makes every row bind to a freshly created view after the data
            // change.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (checkNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(@NonNull View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Column count comes from the screen and becomes the grid's span count, which the span
        // lookup below divides among view types.
        int numOfItems = UIUtils.calcNumOfItemsFavourite(activity);
        GridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, numOfItems);
        recyclerView.setLayoutManager(layoutManager);
        // Each position takes the span its view type asks for; a position outside dataList, for
        // example while the list is changing, falls back to one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    return FavouriteAdapter.getItemSpanSize(dataList.get(position).getViewType());
                } catch (Exception ex) {
                    return 1;
                }
            }
        });
        // The adapter gets the same dataList instance, so additions made through addDataItem show
        // after notifyDataSetChanged.
        recyclerViewAdapter = new FavouriteAdapter(activity, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the UI thread, so handleMessage runs there; the load thread sends to it from
        // finally, which hides the load-more spinner and clears isLoadingMore even after a
        // failure.
        Handler loadMoreDoneHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView v, int scrollState) {
                super.onScrollStateChanged(v, scrollState);
                // canScrollVertically(1) is false once the list is at the bottom. A scroll-state
                // change there starts a load thread unless one is already running, and each one
                // advances page and the cursor.
                if (!v.canScrollVertically(1) && !isLoadingMore) {
                    // Set before the thread starts, so a further scroll-state change at the bottom
                    // sees the load as running.
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Category ids come from the filter selection stored under this
                                // fragment's filter type; with nothing selected the list is empty
                                // and the search gets no category constraint from it.
                                List<String> categoryIds = CategoryFilterDialog.selectedDataListByType.getOrDefault(categoryFilterType, new ArrayList<Category>()).stream().map(e -> e.getId()).collect(Collectors.toList());
                                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                Page<Book> bookPage;
                                // Every branch increments page before the call runs, so page
                                // already holds the new number even if the search throws.
                                if (RecentFragment.this.relatedType == RelatedTypeEnum.BOOK_TYPE) {
                                    bookPage = newsSearchService.searchBookNewest(null, null, categoryIds, RecentFragment.this.relatedIds.get(0), (++RecentFragment.this.page), getPageSize(), lastDocument);
                                } else if (RecentFragment.this.relatedType == RelatedTypeEnum.CATEGORY) {
                                    bookPage = newsSearchService.searchBookNewest(null, null, relatedIds, (++RecentFragment.this.page), getPageSize(), lastDocument);
                                } else if (RecentFragment.this.relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
                                    // The two language types search by language code, English here
                                    // and en_vi in the next branch, with SearchMode.ALMOST and no
                                    // related id.
                                    bookPage = newsSearchService.searchBookNewest(null, null, categoryIds, null, Lang.en.name(), (++RecentFragment.this.page), getPageSize(), lastDocument, SearchMode.ALMOST);
                                } else if (RecentFragment.this.relatedType == RelatedTypeEnum.BILINGUAL_LANGUAGE) {
                                    bookPage = newsSearchService.searchBookNewest(null, null, categoryIds, null, Lang.en_vi.name(), (++RecentFragment.this.page), getPageSize(), lastDocument, SearchMode.ALMOST);
                                } else {
                                    bookPage = newsSearchService.searchBookNewest(null, RecentFragment.this.relatedIds.get(0), categoryIds, (++RecentFragment.this.page), getPageSize(), lastDocument);
                                }
                                final List<Book> rows = bookPage.getRows();
                                // An empty page leaves lastDocument unchanged, so the next bottom
                                // scroll asks again from the same cursor.
                                if (bookPage.getRows().size() > 0) {
                                    lastDocument = bookPage.getLast();
                                }
                                // Rows are added on the UI thread because dataList is the list the
                                // adapter binds from.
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
                                loadMoreDoneHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    t.start();
                }
                // Posted on every scroll-state change, not only at the bottom; onMessageEvent uses
                // it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        try {
            // Restores the position saved in onPause when the view is recreated; the first
            // creation has no saved state.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkMoveToTopBtn() {
        // Jumps to the first item at once and hides the button two seconds later on the main
        // looper.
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
        final ConnectivityManager connectivityManager = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Saves the scroll position so initDataList can restore it when the view is built
                // again.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // fetchDataList returns early when dataList already has items, so coming back to this
        // screen keeps the loaded list and its position.
        fetchDataList();
    }

    /**
     * Loads the first page on a background thread. A non-empty dataList returns at once. Otherwise
     * a cached page under the key below, with maximum age Const._1_HOUR, is used before the search
     * service, and a fresh result's rows are saved back under the same key.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // The dialog is created here and dismissed in finally; progressSearchResult is the
        // indicator the user sees.
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    // With no active network the error dialog is shown on the UI thread and
                    // nothing is loaded; finally still hides the spinner.
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Reset to 1 so that load-more continues from page 2 after this first
                        // page.
                        page = 1;
                        Page<Book> bookPage;
                        List<String> categoryIds = CategoryFilterDialog.selectedDataListByType.getOrDefault(categoryFilterType, new ArrayList<Category>()).stream().map(e -> e.getId()).collect(Collectors.toList());
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // Cache key depends on the related type, the related ids and the selected category filter
                        String cacheFileName = "LAST_DATA_RELATED_RECENT_" + RecentFragment.this.relatedType.name() + "_" + StringUtils.join(RecentFragment.this.relatedIds, ":") + "_CATS_" + StringUtils.join(categoryIds, ":");
                        bookPage = BookCacheService.getInstance().loadCacheData(activity, cacheFileName, Const._1_HOUR, new TypeToken<List<Book>>(){});
                        // A cache hit skips both the search and the lastDocument update; only a
                        // miss, which is null, runs the search below.
                        if (bookPage == null) {
                            if (RecentFragment.this.relatedType == RelatedTypeEnum.BOOK_TYPE) {
                                // Unlike load-more, page is passed as it is, without incrementing,
                                // since this is the first page.
                                bookPage = newsSearchService.searchBookNewest(null, null, categoryIds, RecentFragment.this.relatedIds.get(0), RecentFragment.this.page, getPageSize(), lastDocument);
                            } else if (RecentFragment.this.relatedType == RelatedTypeEnum.CATEGORY) {
                                bookPage = newsSearchService.searchBookNewest(null, null, RecentFragment.this.relatedIds, RecentFragment.this.page, getPageSize(), lastDocument);
                            } else if (RecentFragment.this.relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
                                bookPage = newsSearchService.searchBookNewest(null, null, categoryIds, null, Lang.en.name(), RecentFragment.this.page, getPageSize(), lastDocument, SearchMode.ALMOST);
                            } else if (RecentFragment.this.relatedType == RelatedTypeEnum.BILINGUAL_LANGUAGE) {
                                bookPage = newsSearchService.searchBookNewest(null, null, categoryIds, null, Lang.en_vi.name(), RecentFragment.this.page, getPageSize(), lastDocument, SearchMode.ALMOST);
                            } else {
                                bookPage = newsSearchService.searchBookNewest(null, RecentFragment.this.relatedIds.get(0), categoryIds, RecentFragment.this.page, getPageSize(), lastDocument);
                            }
                            if (bookPage.getRows().size() > 0) {
                                lastDocument = bookPage.getLast();
                            }
                            // Only the rows are cached, so a later cache hit restores the rows but
                            // not a cursor.
                            BookCacheService.getInstance().saveCacheData(activity, cacheFileName, bookPage.getRows());
                        }
                        final List<Book> rows = bookPage.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true lets the no-data text appear when this first page
                                // came back empty.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // finally runs on every path, including the offline one, so the progress
                    // indicators are hidden however the load ends.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        t.start();
    }


    /**
     * Fetches page 1 with no cursor and puts rows not already shown at the top; page and
     * lastDocument stay as they are, so load-more continues where it was.
     */
    @Override
    public void onRefresh() {
        // msg.what 0 means rows were found and 1 means an empty page or a failure. Only 0 changes
        // the list, but the refresh indicator stops in both cases.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    if (status == 0) {
                        // obj is the row list that the refresh thread below attached to the
                        // message.
                        List<Book> refreshList = (List<Book>) msg.obj;
                        // Walking the page from its end and inserting each row at index 0 keeps
                        // the page's order at the top. Example: rows A, B, C insert C, then B,
                        // then A, so the list starts A, B, C.
                        for (int i = refreshList.size() - 1; i >= 0; i--) {
                            Book item = refreshList.get(i);
                            addDataItem(item, true);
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
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> categoryIds = CategoryFilterDialog.selectedDataListByType.getOrDefault(categoryFilterType, new ArrayList<Category>()).stream().map(e -> e.getId()).collect(Collectors.toList());
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page<Book> bookPage;
                    if (RecentFragment.this.relatedType == RelatedTypeEnum.BOOK_TYPE) {
                        // Refresh always asks for page 1 with a null cursor, so it gets the newest
                        // rows whatever has been loaded so far.
                        bookPage = newsSearchService.searchBookNewest(null, null, categoryIds, RecentFragment.this.relatedIds.get(0), 1, getPageSize(), null);
                    } else if (RecentFragment.this.relatedType == RelatedTypeEnum.CATEGORY) {
                        bookPage = newsSearchService.searchBookNewest(null, null, relatedIds, 1, getPageSize(), null);
                    } else if (RecentFragment.this.relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
                        bookPage = newsSearchService.searchBookNewest(null, null, categoryIds, null, Lang.en.name(), 1, getPageSize(), null, SearchMode.ALMOST);
                    } else if (RecentFragment.this.relatedType == RelatedTypeEnum.BILINGUAL_LANGUAGE) {
                        bookPage = newsSearchService.searchBookNewest(null, null, categoryIds, null, Lang.en_vi.name(), 1, getPageSize(), null, SearchMode.ALMOST);
                    } else {
                        bookPage = newsSearchService.searchBookNewest(null, RecentFragment.this.relatedIds.get(0), categoryIds, 1, getPageSize(), null);
                    }
                    // what is 1 for an empty page, so handleMessage leaves the list untouched and
                    // only stops the refresh indicator.
                    Message message = new Message();
                    if (bookPage.getRows().size() <= 0) {
                        message.what = 1;
                    } else {
                        message.what = 0;
                    }
                    message.obj = bookPage.getRows();
                    handler.sendMessage(message);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    handler.sendEmptyMessage(1);
                }
            }
        });
        t.start();
    }

    /**
     * Skips items already in dataList, using Book equality. Prepending ignores the slot layout and
     * counts one slot. Appending asks calcItemType for the slot at listSize. When it is not 1, a
     * Book(0) placeholder is appended before the incoming item, and listSize grows by 3 for the
     * placeholder and 1 for the item. Example: listSize 15 with a non-book slot gives listSize 19.
     */
    private void addDataItem(Book item, boolean addToFirst) {
        // A null dataList also returns without touching listSize, so the slot count stays in step
        // with the list.
        if (dataList == null || dataList.contains(item)) {
            return;
        }
        if (addToFirst) {
            dataList.add(0, item);
            ++listSize;
        } else {
            // Slots that are not book items get a placeholder entry spanning three positions
            int currentViewType = FavouriteAdapter.calcItemType(listSize);
            if (1 == currentViewType) {
                dataList.add(item);
                ++listSize;
            } else {
                dataList.add(new Book(0));
                dataList.add(item);
                listSize += 4;
            }
        }
    }

    /**
     * Adds in iteration order, so each item's slot type depends on how many slots earlier items in
     * the same batch used.
     */
    private void addDataItem(List<Book> items, boolean addToFirst) {
        for (Book item : items) {
            addDataItem(item, addToFirst);
        }
    }

    /**
     * Posts to the UI thread so load threads can call it; an exception from posting, for example
     * with no activity, is swallowed.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Page size follows the isTablet resource: PAGE_SIZE_25 on tablets, PAGE_SIZE_15 otherwise or
     * when the resource lookup throws, for example once the fragment is detached.
     */
    private int getPageSize() {
        try {
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_25;
            } else {
                return Const.PAGE_SIZE_15;
            }
        } catch (Exception ex) {
            return Const.PAGE_SIZE_15;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events posted while the fragment is stopped do not
        // reach it.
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
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowCategoryTypeFilterEvent event) {
        try {
            // Every tab's fragment receives this event. Only the one whose tabPosition matches
            // opens the dialog, and a copy that the pager doesn't show (restored after a rotation)
            // opens none, so only one dialog appears.
            if (event.getTabPosition() == tabPosition && isVisible()) {
                // The dialog gets the filter type from the event, not this fragment's own
                // categoryFilterType, plus this fragment as the one it reports back to.
                CategoryFilterDialog filterDialog = new CategoryFilterDialog(activity, fragment, event.getCategoryFilterType());
                // Not cancelable, so back press or an outside touch does not dismiss it; it closes
                // only through the dialog's own controls.
                filterDialog.setCancelable(false);
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                filterDialog.show(fm, "categoryFilterDialog");
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onFilterApply() {
        clearAndRefetch();
    }

    /**
     * Resets page, cursor, slot count and dataList together, so addDataItem starts the slot
     * pattern at 0 and fetchDataList, which returns early on a non-empty list, runs again and sets
     * page to 1 itself. The new category ids also change the cache key it uses.
     */
    private void clearAndRefetch() {
        try {
            page = 0;
            lastDocument = null;
            dataList.clear();
            listSize = 0;
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            fetchDataList();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
