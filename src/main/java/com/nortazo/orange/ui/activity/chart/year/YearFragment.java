/*
 * Shows a ranked list of this year's top books, fetched page by page from the service that
 * NewsSearchFactory picks for NewsProvider.TAMARIND_FIREBASE. Network and cache work runs on plain
 * threads, and the results are posted back to the UI thread. onResume calls fetchDataList for the
 * first page, which comes from the cache or from the service; later scrolling loads further pages
 * using the lastDocument cursor. Every page goes through convertBookIdToBook, which fetches full
 * book records by id and numbers them in sequence. The list, adapter, cursor and scroll state are
 * static, so they outlive the view; UI callbacks check the adapter for null before touching it,
 * and onDestroyView sets it to null.
 */
package com.nortazo.orange.ui.activity.chart.year;

import android.app.Activity;
import android.app.AlertDialog;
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

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.chart.day.DayViewModel;
import com.nortazo.orange.ui.activity.chart.listview.BookChartAdapter;
import com.nortazo.orange.ui.common.BaseBookFragment;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YearFragment extends BaseBookFragment {

    /**
     * Evaluated once, when the class is initialized; the cache key in fetchDataList is built from
     * it as well.
     */
    public static final String COLLECTION_NAME = "top_year_" + DateTimeUtils.currentYear();

    private DayViewModel viewModel;
    private Activity activity;
    private ProgressBar progressSearchResult, progressLoadMore;
    private TextView txtNoData;
    private LinearLayout layoutSearchResult;
    private AlertDialog progressDialog;
    private View root;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    /**
     * Static fields are shared by every instance and survive view re-creation, so a new view can
     * reuse the rows, cursor and scroll position loaded earlier.
     */
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    private static Parcelable recyclerViewState;
    private static BookChartAdapter recyclerViewAdapter;
    /**
     * Cursor passed to searchTop for the next page; it stays null until a request returns at least
     * one row.
     */
    private static DocumentSnapshot lastDocument = null;
    /**
     * Every loaded book, in rank order; while it is non-empty, fetchDataList does no reload.
     */
    private static List<Book> dataList = new ArrayList<>();
    private FloatingActionButton btnMoveToTop;
    /**
     * Reset to 1 by fetchDataList and incremented before each load-more request.
     */
    private int page = 1;
    /**
     * Set on the UI thread before a load-more thread starts and cleared by loadMoreHandler once it
     * ends, so only one page request runs at a time.
     */
    private boolean isLoadingMore = false;
    private Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        viewModel =
                ViewModelProviders.of(this).get(DayViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_chart, container, false);
        activity = getActivity();

        // Needs root inflated and activity set first, because initDataList passes activity to the
        // layout manager and the adapter.
        init(root);

        return root;
    }

    private void init(View view) {

        btnMoveToTop = view.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressLoadMore = view.findViewById(R.id.progressLoadMore);

        initDataList(view);
        // Redisplays rows kept in the static dataList from an earlier view; false leaves txtNoData
        // as the layout defines it.
        showResult(false);
        checkMoveToTopBtn();
    }

    /**
     * checkNoData is true only for the initial load; only that path shows or hides txtNoData, so an
     * empty load-more page leaves it as it is.
     */
    private void showResult(boolean checkNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (checkNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Discards cached view holders so that every row is bound again from the new list.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (checkNoData) txtNoData.setVisibility(View.GONE);
        }
    }

    private void initDataList(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        // A grid with one column, so it lays out as a single list.
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new BookChartAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        // Kept in a static field so onPause can save its state and the next view can restore it.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // The no-argument Handler binds to the looper of the creating thread, here the main
        // thread, so handleMessage can touch views; it is signalled from the finally block, so the
        // flag clears even after an exception.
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
                // Loads another page, unless one is still loading, when the list cannot scroll
                // further down or when
                // UIUtils.hasScrollOverSixPerTenListView reports true for this state change.
                if (!isLoadingMore && (!recyclerView.canScrollVertically(1) ||
                        UIUtils.hasScrollOverSixPerTenListView(recyclerView, newState, getPageSize()))) {

                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // With 10000 or more rows no request is made, but the finally
                                // block still clears the loading flag.
                                if (dataList.size() < 10000) {
                                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                    // page is raised before the request, so the first load-more
                                    // after the initial page asks for page 2.
                                    page++;
                                    final Page<Book> paging = new Page<>(page, getPageSize());
                                    Page<Book> list = service.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
                                    paging.setRows(convertBookIdToBook(list.getRows()));
                                    // An empty page leaves the cursor unchanged, so the next
                                    // scroll asks from the same point again.
                                    if(list.getRows().size() > 0) {
                                        lastDocument = list.getLast();
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Rows are added to the static list before the adapter
                                            // check, so a view destroyed meanwhile still gets them
                                            // when init shows the list again.
                                            addDataItem(paging.getRows(), false);
                                            if (recyclerViewAdapter == null) {
                                                return;
                                            }
                                            recyclerViewAdapter.notifyDataSetChanged();
                                            showResult(false);
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();

                }
                // Posted on every scroll-state change, whether or not a load started;
                // onMessageEvent uses it to update the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Restores the position that onPause saved from the previous view.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    recyclerView.scrollToPosition(0);
                    // The button is hidden 2000 ms after the jump to the top.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }, 1000 * 2);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Returns null when no network is active; fetchDataList takes null as offline.
     */
    private NetworkInfo getNetwork(Activity context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is set to null so that pending background callbacks find it null and skip
        // the UI update; onPause has already run, so the scroll state is saved by now.
        recyclerViewAdapter = null;
        recyclerViewLayoutManager = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, but fetchDataList returns at once while rows are loaded, so only
        // an empty list triggers a fetch.
        fetchDataList();
    }

    private void fetchDataList() {

        if(!CollectionUtils.isEmpty(dataList)) return;

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    final NetworkInfo network = getNetwork(getActivity());
                    // When offline, an error dialog is shown and the method returns; the finally
                    // block still hides the progress bar.
                    if (network == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Starts again from the first page, because this path only runs while the list
                    // is empty.
                    page = 1;
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page<Book> paging;
                    String key = "LAST_DATA_RELATED_" + COLLECTION_NAME;

                    // Cache for at most one day and never past the end of the current year
                    long now = System.currentTimeMillis();
                    long endOfYear = DateTimeUtils.getStartOfNextYear();
                    long diff = endOfYear - now;
                    // diff is the time left until the year ends; with less than Const.ONE_DAY
                    // left, for example three hours, the cache expires at year end, and otherwise
                    // it is kept for Const.ONE_DAY.
                    long cacheTime = diff >= Const.ONE_DAY ? Const.ONE_DAY : diff;

                    paging = BookCacheService.getInstance().loadCacheData(activity, key, cacheTime, new TypeToken<List<Book>>(){});
                    // A null result from loadCacheData means there is no usable cached data, so
                    // the first page is fetched and the converted rows are cached.
                    if (paging == null) {
                        paging = new Page<>(page, getPageSize());
                        Page<Book> list = service.searchTop(COLLECTION_NAME, page, getPageSize(), lastDocument);
                        if(list.getRows().size() > 0){
                            lastDocument = list.getLast();
                        }
                        paging.setRows(convertBookIdToBook(list.getRows()));
                        BookCacheService.getInstance().saveCacheData(activity, key, paging.getRows());
                    }

                    final List<Book> newRows = paging.getRows();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Passes false so the rows are appended in the order received.
                            addDataItem(newRows, false);
                            if (recyclerViewAdapter == null) {
                                return;
                            }
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true lets an empty first load show txtNoData.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    // After a failure the current list is still shown, and txtNoData is set from
                    // whether it is empty.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerViewAdapter == null) {
                                return;
                            }
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs on success, on failure and on the offline return alike, so the loading
                    // indicator never stays visible.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * contains uses Book.equals, so a book already in the list is skipped; isNew puts the item at
     * the top, otherwise it goes at the end.
     */
    private void addDataItem(Book item, boolean isNew) {
        if (dataList == null || dataList.contains(item)) return;
        if (isNew) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    private void addDataItem(List<Book> list, boolean isNew) {
        for(Book obj : list) {
            addDataItem(obj, isNew);
        }
    }

    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex){
            // ignore
        }
    }

    /**
     * Returns Const.PAGE_SIZE_10 whether or not the isTablet resource lookup succeeds.
     */
    private int getPageSize() {
        try {
            getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception ex){
            return Const.PAGE_SIZE_10;
        }
    }

    /**
     * Fetches the current records for the given ids through getBooks and returns them in the input
     * order. Each one keeps its fetched statistic as the primary statistic and takes the statistic
     * from the search row. Each also gets the next idx after the last book in dataList; for
     * example, if the list ends at idx 10, three ids become 11, 12 and 13.
     */
    private List<Book> convertBookIdToBook(List<Book> list) throws Exception {

        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<String> ids = new ArrayList<>();
        Map<String, Book> orgBooks = new HashMap<>();
        for(Book obj : list) {
            ids.add(obj.getId());
            orgBooks.put(obj.getId(), obj);
        }
        List<Book> books = service.getBooks(ids);
        Map<String, Book> latestMap = new HashMap<>();
        for(Book obj : books) {
            latestMap.put(obj.getId(), obj);
        }
        List<Book> convertedList = new ArrayList<>();
        int idx = 0;
        if(dataList.size() != 0) {
            // Numbering continues from the last loaded book, so ranks stay in sequence across
            // pages.
            idx = dataList.get(dataList.size() - 1).getIdx();
        }
        for(String id : ids) {
            try {
                // An id that getBooks does not return gives a null latestBook; the exception is
                // caught and logged, and that id is left out.
                Book latestBook = latestMap.get(id);
                Book orgBook = orgBooks.get(id);
                latestBook.setIdx(++idx);
                latestBook.setPrimaryStatistic(latestBook.getStatistic());
                latestBook.setStatistic(orgBook.getStatistic());
                convertedList.add(latestBook);
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }
        }

        return convertedList;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so scroll events update the button only while the
        // fragment is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Delivered on the main thread; the button shows while the list can still scroll up and hides
     * once it is at the top.
     */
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

}
