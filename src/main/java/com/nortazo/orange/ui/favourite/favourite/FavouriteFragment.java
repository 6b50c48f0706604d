/*
 * Shows the user's favourite books in a RecyclerView, loading them a page at a time on background
 * threads and posting results back to the UI thread. When someone is signed in, favourites come
 * from the remote search service, with a one-day cache for the first page and the count; otherwise
 * they come from the local FavouriteBookRepository. Either way, the book ids are then resolved
 * into Book objects and merged without duplicates into a static list that the adapter renders as a
 * multi-column grid or a single-column list. Reaching the bottom loads the next page through a
 * static cursor, and pull-to-refresh puts unseen first-page rows at the top. A reading-status
 * change, the filter dialog closing or a shelf-status event clears the list and fetches again.
 */
package com.nortazo.orange.ui.favourite.favourite;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.ReadingStatus;
import com.nortazo.orange.model.RealmFavouriteBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.model.UserFavouriteBook;
import com.nortazo.orange.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnUpdateBookShelfStatusEvent;
import com.nortazo.orange.repository.FavouriteBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.BookCacheKey;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.BookFavouriteFilterDialog;
import com.nortazo.orange.ui.favourite.BookFilterDismissListener;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.ui.home.top.listview.TopAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own swipe-refresh, dialog-dismiss and filter-apply listener, so those
 * callbacks call straight into it, and both dialog callbacks end in clearAndRefetch.
 */
public class FavouriteFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener, BookFilterDismissListener {
    /**
     * Zero-based page index passed to the search service and the repository. fetchDataList sets it
     * to 0 and each load-more increments it before the call, so the first bottom-scroll asks for
     * page 1.
     */
    private int page = 0;

    private View root;
    private RecyclerView recyclerView;
    private LinearLayout layoutSearchResult;
    /**
     * The adapter, layout manager and saved scroll state are static, so they outlive this view.
     * onPause stores the layout state and initDataList restores it when the list is rebuilt.
     */
    private static RecyclerView.Adapter recyclerViewAdapter;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    private static Parcelable recyclerViewState;
    private TextView txtNumberOfBooks;
    private TextView txtNoData;
    private ImageView imageViewGridType;
    private ImageView imageViewFilter;
    private SwipeRefreshLayout swipeLayout;

    private MaterialButtonToggleGroup btnGroupReadingStatus;

    /**
     * Static, so every instance and both adapter types share the same list. fetchDataList does
     * nothing while the list holds rows, so an earlier load is shown again without a fetch; only
     * the logout handler and clearAndRefetch empty it.
     */
    private static List<Book> dataList = new ArrayList<>();
    /**
     * Count shown in txtNumberOfBooks. fetchCountOfBook writes it from a worker thread and
     * showCountOfBook reads it on the UI thread.
     */
    private static long countOfBooks = 0;

    private FavouriteViewModel viewModel;

    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private AlertDialog progressDialog;

    private Activity activity;
    private Fragment fragment;

    private FloatingActionButton btnMoveToTop;

    /**
     * Toggled by imageViewGridType. FAVOURITE_THREE_COLUMN selects FavouriteAdapter on a
     * multi-column grid, and any other value selects TopAdapter on one column.
     */
    private ListItemSizeTypeEnum gridType = ListItemSizeTypeEnum.FAVOURITE_THREE_COLUMN;

    /**
     * Filter sent by name to every search and count and made part of the cache keys, so each
     * status is cached separately. It starts at ALL for each new instance.
     */
    private ReadingStatus readingStatus = ReadingStatus.ALL;

    /**
     * Cursor from the last non-empty remote page, passed to the next search so it continues after
     * that page. It is static, and null means start from the beginning.
     */
    private static DocumentSnapshot lastDocument;

    /**
     * Guard so that only one load-more thread runs at a time. The scroll listener sets it on the
     * UI thread, and loadMoreHandler clears it after the worker finishes.
     */
    private boolean isLoadingMore = false;

    private Gson gson = new Gson();

    // orders books by their favourite count, ascending
    private Comparator favouriteComparator = new Comparator<Book>() {
        @Override
        public int compare(Book first, Book second) {
            return first.getStatistic().getFavoriteCount().compareTo(second.getStatistic().getFavoriteCount());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(FavouriteViewModel.class);

        root = inflater.inflate(R.layout.fragment_favourite, container, false);
        activity = getActivity();
        // Kept so the anonymous click listener can pass the fragment itself to the filter dialog,
        // because inside that listener this refers to the listener.
        fragment = this;

        init(root);

        return root;
    }

    /**
     * Binds the views, then builds the list before showResult, because showResult needs
     * recyclerView and recyclerViewAdapter to exist. It then wires the status toggle and the
     * move-to-top button.
     */
    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        txtNumberOfBooks = root.findViewById(R.id.txtNumberOfBooks);
        imageViewGridType = root.findViewById(R.id.imageViewGridType);
        imageViewFilter = root.findViewById(R.id.imageViewFilter);
        btnGroupReadingStatus = root.findViewById(R.id.btnGroupReadingStatus);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        // setup refresh listener which triggers new data loading
        swipeLayout.setOnRefreshListener(this);

        initDataList(root);
        // Renders rows that survived in the static list from an earlier view, leaving the no-data
        // label alone.
        showResult(false);
        checkReadingStatus();
        checkMoveToTopBtn();
    }

    /**
     * forceRefresh only decides whether txtNoData is updated: with false the label keeps its
     * state. An empty list hides the result layout. Otherwise the current list is handed to
     * whichever adapter type is installed, and the recycled view pool is cleared so no cached item
     * views are reused after a layout switch.
     */
    private void showResult(boolean forRefresh) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (forRefresh) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {

            if (recyclerViewAdapter instanceof FavouriteAdapter) {
                ((FavouriteAdapter) recyclerViewAdapter).setDataList(dataList);
            } else if (recyclerViewAdapter instanceof TopAdapter) {
                ((TopAdapter) recyclerViewAdapter).setDataList(dataList);
            }

            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (forRefresh) {
                txtNoData.setVisibility(View.GONE);
            }
        }
        // These run on every call. setOnClickListener replaces the previous listener, so repeated
        // calls do not stack click handlers.
        showCountOfBook();
        checkListType();
        checkSortAndFilter();
    }

    /**
     * Checks the button for the current status before adding the listener, so that this initial
     * selection does not trigger a refetch.
     */
    private void checkReadingStatus() {
        showReadingStatus();

        btnGroupReadingStatus.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Events for a button being unchecked are ignored, so each new selection refetches
                // once.
                if (isChecked) {
                    switch (checkedId) {
                        case R.id.btnUnreadStatus:
                            readingStatus = ReadingStatus.UNREAD;
                            break;
                        case R.id.btnReadingStatus:
                            readingStatus = ReadingStatus.READING;
                            break;
                        case R.id.btnReadStatus:
                            readingStatus = ReadingStatus.READ;
                            break;
                        case R.id.btnAllStatus:
                            readingStatus = ReadingStatus.ALL;
                            break;
                        default:
                            break;
                    }
                    // An unknown id falls through the default case with readingStatus unchanged,
                    // and showReadingStatus then puts the check back on the button for the current
                    // status before the refetch.
                    showReadingStatus();
                    clearAndRefetch();
                }
            }
        });
    }

    /**
     * Mirrors readingStatus onto the toggle group, one button per enum value.
     */
    private void showReadingStatus() {
        switch (readingStatus) {
            case ALL:
                btnGroupReadingStatus.check(R.id.btnAllStatus);
                break;
            case UNREAD:
                btnGroupReadingStatus.check(R.id.btnUnreadStatus);
                break;
            case READING:
                btnGroupReadingStatus.check(R.id.btnReadingStatus);
                break;
            case READ:
                btnGroupReadingStatus.check(R.id.btnReadStatus);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the localized suffix by resource name through the main activity's instance. For
     * example, a count of 12 becomes "12 " followed by that suffix.
     */
    private void showCountOfBook() {
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_suffix");
        String countOfBooksMsg = String.format("%s %s", countOfBooks, title);
        txtNumberOfBooks.setText(countOfBooksMsg);
    }

    /**
     * Each tap flips between one and three columns, updates the icon, then rebuilds the whole
     * list, because the two layouts use different adapter classes and swapping the layout manager
     * alone would keep the wrong item views.
     */
    private void checkListType() {
        showListType();
        imageViewGridType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (ListItemSizeTypeEnum.FAVOURITE_ONE_COLUMN == gridType) {
                        gridType = ListItemSizeTypeEnum.FAVOURITE_THREE_COLUMN;
                    } else {
                        gridType = ListItemSizeTypeEnum.FAVOURITE_ONE_COLUMN;
                    }
                    showListType();
                    initDataList(root);
                    // Passing true updates the no-data label to match the rebuilt list.
                    showResult(true);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Opens the filter dialog, handing it the activity and this fragment. Its static fields
     * (searchBookTypeMode, searchLang, searchSortType) are what every fetch here reads.
     */
    private void checkSortAndFilter() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BookFavouriteFilterDialog bookFavouriteFilterDialog = new BookFavouriteFilterDialog(getActivity(), fragment);
                    bookFavouriteFilterDialog.show(getActivity().getSupportFragmentManager(), "bookFavouriteFilterDialog");
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        };
        imageViewFilter.setOnClickListener(onClickListener);
    }

    /**
     * The icon reflects the layout currently shown, not the one a tap would switch to.
     */
    private void showListType() {
        if (ListItemSizeTypeEnum.FAVOURITE_ONE_COLUMN == gridType) {
            imageViewGridType.setImageResource(R.drawable.ic_baseline_layout_list_16);
        } else {
            imageViewGridType.setImageResource(R.drawable.ic_baseline_layout_grid_15);
        }
    }

    /**
     * Builds a layout manager and adapter that match gridType over the shared dataList, attaches
     * the load-more scroll listener, and restores any saved scroll position.
     */
    private void initDataList(View root) {
        // Initialize
        recyclerView = root.findViewById(R.id.recyclerView);
        if (ListItemSizeTypeEnum.FAVOURITE_THREE_COLUMN == gridType) {
            // The column count is computed by UIUtils from the activity.
            int size = UIUtils.calcNumOfItemsFavourite(activity);
            recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, size);
            recyclerView.setLayoutManager(recyclerViewLayoutManager);
            recyclerViewAdapter = new FavouriteAdapter(activity, dataList, true);
            ((FavouriteAdapter) recyclerViewAdapter).setInFavouriteScreen(true);
        } else {
            recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 1);
            recyclerView.setLayoutManager(recyclerViewLayoutManager);
            recyclerViewAdapter = new TopAdapter(activity, dataList);
            ((TopAdapter) recyclerViewAdapter).setInFavouriteScreen(true);
        }
        recyclerView.setAdapter(recyclerViewAdapter);
        // Reads the layout manager back from the RecyclerView, so the static field refers to the
        // one actually attached when state is saved in onPause.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
// load more
        final Handler loadMoreHandler = new Handler() {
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
                // canScrollVertically(1) is false only when the list cannot move further down, so
                // a load runs on a scroll state change at the bottom unless one is already running.
                // Rows already present are dropped by addDataItem.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {//check for scroll down
                    //LoadMore
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // The worker fetches the next page without the cache. A signed-in user gets
                    // the remote search continued from lastDocument, and anyone else gets the next
                    // page of the local repository.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                List<Book> loadMoreDataList = new ArrayList<>();
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                    String searchBookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                                    String langCode = BookFavouriteFilterDialog.searchLang.getLangAsString();
                                    boolean sortByTimeDesc = SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType;
                                    // The pre-increment advances the field before the call. For
                                    // example, after fetchDataList has set page to 0, the first
                                    // load-more requests page 1 and the next one page 2.
                                    Page<UserFavouriteBook> favouriteBookPage = newsService
                                            .searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), searchBookTypeMode, langCode,
                                                    readingStatus.name(), sortByTimeDesc, ++page, getPageSize(), lastDocument);
                                    loadMoreDataList = convertFavouriteBookToBook(favouriteBookPage.getRows());
                                    // An empty page leaves the cursor where it was, so a later
                                    // bottom-scroll asks again from the same point.
                                    if (favouriteBookPage.getRows().size() > 0) {
                                        lastDocument = favouriteBookPage.getLast();
                                    }
                                } else {
                                    FavouriteBookRepository favouriteBookRepository = new FavouriteBookRepository(activity.getApplicationContext());
                                    Page<RealmFavouriteBook> favouriteBookPage = favouriteBookRepository.getAll(++page, getPageSize());
                                    loadMoreDataList = convertRealmBookToBook(favouriteBookPage.getRows());
                                }

                                final List<Book> rows = loadMoreDataList;
                                // The list and the views may only be touched on the UI thread.
                                // Rows are appended in page order, and any already shown are
                                // skipped.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent from finally, so the spinner hides and loading is allowed
                                // again even when the fetch throws.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    t.start();
                }
                // Posted on every scroll state change, at the bottom or not. The
                // OnScrollAtEndEvent handler below uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // recyclerViewState is null until the first onPause, so nothing is restored on the
            // first display.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Jumps straight to the first row, then hides the button 2000 ms later through a main-looper
     * handler rather than at once.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    recyclerView.scrollToPosition(0);

                    Handler handler = new Handler(Looper.getMainLooper());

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

    /**
     * Returns null when no network is active, and fetchDataList treats that null as having no
     * internet.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Saves the scroll position into the static field so the next initDataList can restore it.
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
     * Runs on every resume. Both calls only display existing data when the list already has rows:
     * fetchDataList returns at once and fetchCountOfBook just shows the stored count.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchDataList();
        fetchCountOfBook(false);
    }

    /**
     * Loads the first page only when the list is empty, which is why clearAndRefetch clears the
     * list before calling it. All network and storage work runs on a new thread.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // check internet
                    NetworkInfo network = getNetwork(getActivity());
                    if (network == null) {
                        progressDialog.dismiss();
                        // show dialog no internet
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Reset so that the load-more after this first page asks for page 1.
                        page = 0;
                        List<Book> list = new ArrayList<>();
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            String searchBookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                            String langCode = BookFavouriteFilterDialog.searchLang.getLangAsString();
                            boolean sortByTimeDesc = SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType;
                            INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            // ---- load from cache
                            String cacheKey = BookCacheKey.getInstance()
                                    .buildSearchFavouriteBookKey(null, FirebaseAuth.getInstance().getUid(), searchBookTypeMode, langCode,
                                            readingStatus.name(), sortByTimeDesc, lastDocument);
                            // The key combines user id, type mode, language, status, sort order
                            // and cursor, so each combination is cached separately. On a null
                            // result the remote search runs and its rows are saved under the same
                            // key.
                            Page<UserFavouriteBook> favouriteBookPage = BookCacheService.getInstance().loadCacheData(activity, cacheKey,
                                    Const.ONE_DAY, new TypeToken<List<UserFavouriteBook>>() {
                                    });
                            if (favouriteBookPage == null) {
                                favouriteBookPage = newsService
                                        .searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), searchBookTypeMode, langCode,
                                                readingStatus.name(), sortByTimeDesc, page, getPageSize(), lastDocument);
                                // The cursor moves only when rows came back.
                                if (favouriteBookPage.getRows().size() > 0) {
                                    lastDocument = favouriteBookPage.getLast();
                                }
                                BookCacheService.getInstance().saveCacheData(activity, cacheKey, favouriteBookPage.getRows());
                            }
                            list = convertFavouriteBookToBook(favouriteBookPage.getRows());
                        } else {
                            FavouriteBookRepository favouriteBookRepository = new FavouriteBookRepository(activity.getApplicationContext());
                            Page<RealmFavouriteBook> favouriteBookPage = favouriteBookRepository.getAll(page, getPageSize());
                            list = convertRealmBookToBook(favouriteBookPage.getRows());
                        }
                        final List<Book> rows = list;
                        // showResult(true) shows the no-data label when the page turned out empty.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                // show Data
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // On failure the list is still rendered with forceRefresh set, so an empty
                    // list shows the no-data label instead of nothing.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // close progress
                    progressDialog.dismiss();
                    // Runs on every outcome (no network, success or failure), and hideProgressBar
                    // moves the visibility change onto the UI thread.
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        t.start();
    }

    /**
     * A forced reload or an empty list triggers a count. Otherwise the stored count is simply
     * shown again. With no user signed in, the current value is only redisplayed, never computed.
     */
    private void fetchCountOfBook(boolean forceReload) {
        if (forceReload || CollectionUtils.isEmpty(dataList)) {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCountOfBook();
                    }
                });
            } else {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The count is cached in StateRepository as a string under a key made
                            // of user, type mode, language and status. Sort order is left out,
                            // because it does not change the count.
                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                            INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            String searchBookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                            String langCode = BookFavouriteFilterDialog.searchLang.getLangAsString();

                            String cacheKey = BookCacheKey.getInstance()
                                    .buildCountFavouriteBookKey(null, FirebaseAuth.getInstance().getUid(), searchBookTypeMode, langCode, readingStatus.name());

                            // The cached value is used only when not forced and when
                            // isExistsWithExpiration confirms it against Const.ONE_DAY. A forced
                            // call, such as after a deletion, asks the service and overwrites the
                            // cached value.
                            if (!forceReload && stateRepository.isExistsWithExpiration(cacheKey, Const.ONE_DAY)) {
                                // If the stored text cannot be parsed, the exception is caught
                                // below and the previous count stays on screen.
                                countOfBooks = Long.parseLong(stateRepository.getValueById(cacheKey));
                            } else {
                                countOfBooks = newsService.countFavouriteBook(null, FirebaseAuth.getInstance().getUid(), searchBookTypeMode, langCode, readingStatus.name());
                                stateRepository.save(new RealmState(cacheKey, String.valueOf(countOfBooks)));
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showCountOfBook();
                                }
                            });
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                };
                t.start();
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCountOfBook();
                }
            });
        }
    }

    /**
     * Always fetches page 0 with a null cursor, so lastDocument and page are not touched and
     * load-more continues where it stopped.
     */
    @Override
    public void onRefresh() {
        // onRefresh is called on the main thread, so this Handler delivers the result there.
        // msg.what 1 means the first page was empty or the fetch failed; only the refresh spinner
        // is stopped then.
        final Handler fetchNewsDone = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Book> newsList = (List<Book>) msg.obj;
                        // Goes backwards and inserts at index 0 to keep the page order at the top.
                        // For example, a page [A,B,C] inserts C, then B, then A, which gives
                        // [A,B,C,...]. Rows already in the list are skipped.
                        for (int i = newsList.size() - 1; i >= 0; i--) {
                            addDataItem(newsList.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                        // A refresh can bring in new favourites, so the count bypasses its cache.
                        fetchCountOfBook(true);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Stops the refresh spinner on every outcome, including an empty page and a
                    // failed fetch.
                    swipeLayout.setRefreshing(false);
                }

            }
        };
        new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                try {
                    List<Book> newsList = new ArrayList<>();
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        String searchBookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                        String langCode = BookFavouriteFilterDialog.searchLang.getLangAsString();
                        boolean sortByTimeDesc = SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType;
                        Page<UserFavouriteBook> favouriteBookPage = newsService
                                .searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), searchBookTypeMode, langCode,
                                        readingStatus.name(), sortByTimeDesc, 0, getPageSize(), null);
                        newsList = convertFavouriteBookToBook(favouriteBookPage.getRows());
                    } else {
                        FavouriteBookRepository favouriteBookRepository = new FavouriteBookRepository(activity.getApplicationContext());
                        Page<RealmFavouriteBook> favouriteBookPage = favouriteBookRepository.getAll(0, getPageSize());
                        newsList = convertRealmBookToBook(favouriteBookPage.getRows());
                    }
                    Message msg = new Message();
                    msg.what = newsList.size() > 0 ? 0 : 1;
                    msg.obj = newsList;
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Duplicates are found with List.contains, so Book.equals decides what counts as already
     * present, and each insert scans the whole list. If the list is null, nothing happens.
     */
    private void addDataItem(Book data, boolean atFirst) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(data)) {
            return;
        }
        if (atFirst) {
            dataList.add(0, data);
        } else {
            dataList.add(data);
        }
    }

    /**
     * Applies the single-item rule to each element in order, so appending keeps the page order.
     */
    private void addDataItem(List<Book> data, boolean atFirst) {
        for (Book item : data) {
            addDataItem(item, atFirst);
        }
    }


    /**
     * Called from worker threads, so the visibility change is posted to the UI thread. Any
     * exception from posting, for example when activity is null, is swallowed.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Collects the ids in page order, plus a map from id to favourite record so the record's
     * extras can be copied onto each Book. If an id repeats, the map keeps the last record, the
     * book appears twice in the result, and addDataItem later drops the second copy.
     */
    private List<Book> convertFavouriteBookToBook(List<UserFavouriteBook> favoriteBooks) throws Exception {
        if (CollectionUtils.isEmpty(favoriteBooks)) {
            return new ArrayList<>();
        }
        List<String> bookIds = new ArrayList<>();
        Map<String, UserFavouriteBook> bookExtra = new HashMap<>();

        for (UserFavouriteBook book : favoriteBooks) {
            bookIds.add(book.getBookId());
            bookExtra.put(book.getBookId(), book);
        }

        return convertBookIdToBook(bookIds, bookExtra);
    }

    /**
     * Local records carry only ids, so no extras map is passed.
     */
    private List<Book> convertRealmBookToBook(List<RealmFavouriteBook> realmFavouriteBooks) throws Exception {
        if (CollectionUtils.isEmpty(realmFavouriteBooks)) {
            return new ArrayList<>();
        }
        List<String> bookIds = new ArrayList<>();

        for (RealmFavouriteBook book : realmFavouriteBooks) {
            bookIds.add(book.getId());
        }

        return convertBookIdToBook(bookIds, null);
    }

    /**
     * Fetches all the books in one call, indexes them by id, then rebuilds the list in the
     * original id order, dropping ids with no returned book. For example, ids [a,b,c] with the
     * service returning c and a gives [a,c].
     */
    private List<Book> convertBookIdToBook(List<String> bookIds, Map<String, UserFavouriteBook> bookExtra) throws Exception {
        INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        List<Book> newsList = newsService.getBooks(bookIds);
        Map<String, Book> newsMap = new HashMap<>();
        for (Book book : newsList) {
            newsMap.put(book.getId(), book);
        }

        List<Book> filterBook = new ArrayList<>();

        for (String bookId : bookIds) {
            // MapUtils.getObject returns null for a missing key, which skips ids the service did
            // not return.
            Object checkBook = MapUtils.getObject(newsMap, bookId);

            if (checkBook == null) {
                continue;
            }
            Book book = newsMap.get(bookId);
            if (bookExtra != null && bookExtra.containsKey(bookId)) {
                UserFavouriteBook userFavouriteBook = bookExtra.get(bookId);
                if (userFavouriteBook != null) {
                    // Only the signed-in path supplies bookExtra, so only remote favourites get
                    // their stored extras attached.
                    book.setExtras(userFavouriteBook.getExtras());
                }
            }

            filterBook.add(book);
        }
        return filterBook;
    }

    /**
     * Returns Const.PAGE_SIZE_10 for tablets, for phones, and when getResources throws because the
     * fragment is no longer attached, which can happen while a worker thread is still running.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // The cursor, list and count are cleared whenever anything was loaded, from cache or
        // remote, so the next user's first page starts from the beginning.
        if (lastDocument != null || !CollectionUtils.isEmpty(dataList)) {
            lastDocument = null;
            dataList.clear();
            countOfBooks = 0;
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-renders the shared list (forceRefresh shows the no-data label if it is now empty) and
     * forces a remote recount.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookFavouriteEvent event) {
        try {
            showResult(true);
            fetchCountOfBook(true);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * canScrollVertically(-1) is false only at the very top, so the button is visible only while
     * the list is scrolled away from its first row.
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
     * Closing the filter dialog always reloads with whatever filter fields it left.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        clearAndRefetch();
    }

    @Override
    public void onFilterApply() {
        clearAndRefetch();
    }

    /**
     * The order matters. The list must be emptied before fetchDataList, which does nothing while
     * rows remain, and the cursor is nulled so the first page starts from the beginning. The count
     * is forced because its cached value belongs to the old filter.
     */
    private void clearAndRefetch() {
        try {
            page = 1;
            lastDocument = null;
            dataList.clear();
            countOfBooks = 0;
            recyclerViewAdapter.notifyDataSetChanged();
            fetchDataList();
            fetchCountOfBook(true);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A shelf-status change can move a book in or out of the current reading-status filter, so
     * everything is reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateBookShelfStatusEvent event) {
        try {
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
