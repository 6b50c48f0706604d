/*
 * Shows the user's reading history as a wrapping grid of books, loaded a page at a time. Book ids
 * come from the local reading repository and are resolved to full books through the search
 * service, with the first page cached for seven days. Loading runs on worker threads and hands
 * results back through runOnUiThread to change dataList, which the adapter shares. Scrolling to
 * the bottom loads the next page, and the clear action wipes the stored history and empties the
 * list. EventBus events, received only between onStart and onStop, refresh the list, the empty
 * state and the move-to-top button.
 */
package com.nortazo.orange.ui.home.continuousreading;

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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmReadingBook;
import com.nortazo.orange.model.event.OnDeleteOneReadBookWithDataEvent;
import com.nortazo.orange.model.event.OnFetchAndUpdateLastReadBookEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.realmtime.OnDeleteAllRealtimeReadingProgressEvent;
import com.nortazo.orange.repository.ReadingBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.home.all.AllFragment;
import com.nortazo.orange.ui.home.continuousreading.listview.full.ContinuousReadingFullAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookReadingHistoryActivity extends NoInternetBarActivity {

    /**
     * Message codes that the clear-history dialog sends to its Handler; only CONFIRM leads to any
     * work.
     */
    public final static int CONFIRM = 0;
    public final static int CANCEL = 1;

    private View root;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private ContinuousReadingFullAdapter recyclerViewAdapter;
    /**
     * Layout manager scroll state captured in onPause, restored in initDataList when present.
     */
    private Parcelable recyclerViewState;

    private Activity activity;
    /**
     * The same list instance is handed to the adapter, so it is changed in place, never replaced,
     * and is read and written only on the main thread.
     */
    private List<Book> dataList;

    private BookRelatedViewModel viewModel;

    /**
     * Index of the last repository page loaded: fetchDataList resets it to 0 and each load-more
     * increments it before querying.
     */
    private int page = 0;
    /**
     * Guards the scroll listener so only one load-more thread runs at a time; it is set on the
     * main thread and cleared by the handler in initDataList.
     */
    private boolean isLoadingMore = false;

    public String lastCacheCoverUrl = null;

    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;
    private LinearLayout layoutClearHistory;
    private android.app.AlertDialog progressDialog;

    private Gson gson;

    public BookReadingHistoryActivity() {
        this.dataList = new ArrayList<>();
        this.gson = new Gson();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_book_reading_history);

        activity = this;

        init(this);
    }

    /**
     * Order matters: initDataList must create the adapter before showResult, which calls the
     * adapter when the list is not empty.
     */
    private void init(Activity activity) {

        loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnClose = activity.findViewById(R.id.btnClose);
        layoutClearHistory = activity.findViewById(R.id.layoutClearHistory);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        initDataList(activity);
        showResult(false);
        checkClearHistory();
        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }

    /**
     * Wires the clear-history row to a confirmation dialog whose buttons report back to a
     * ConfirmDeletedItem handler.
     */
    private void checkClearHistory() {
        try {
            layoutClearHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlphaAnimationUtils.start(view);
                    // The handler is created here on the main thread, so its messages are handled
                    // on the main looper.
                    AlertDialog dialog = newAskOption(new ConfirmDeletedItem());
                    dialog.show();
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the clear-history dialog with texts looked up by resource name; each button sends its
     * code to the handler before closing the dialog.
     */
    private AlertDialog newAskOption(Handler handler) {

        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_history");
        String confirm = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String cancel = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        return new AlertDialog.Builder(activity)
                .setMessage(title)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                })
                .create();
    }


    /**
     * Runs the bulk delete when the user confirms; a CANCEL message is ignored.
     */
    private class ConfirmDeletedItem extends Handler {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == CONFIRM) {

                // Repository and state storage writes run on a worker thread, off the main thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            ReadingBookRepository repository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                            // Called with 0L, after which the screen treats the whole history as
                            // gone.
                            repository.deleteFromTime(0L);

                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            // Drops the stored "LAST_DATA_READING_BOOK" entry as well as the
                            // repository rows.
                            stateRepository.delete("LAST_DATA_READING_BOOK");

                            EventBusUtils.post(new OnDeleteAllRealtimeReadingProgressEvent());

                            // List and adapter changes are posted back to the main thread because
                            // only it may touch views.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dataList.clear();
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        // With the list now empty, showResult(true) hides the grid
                                        // and the clear button and shows the no-data text.
                                        showResult(true);
                                        AllFragment.lastTimeContinuousReading = 0;
                                    } catch (Exception e) {
                                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        }
    }

    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The scroll starts 50 ms after the tap rather than inside the click callback.
                new Handler().postDelayed(() -> {
                    try {

                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(BookReadingHistoryActivity.this.activity) {

                            @Override
                            protected int getVerticalSnapPreference() {
                                // SNAP_TO_START aligns the top of item 0 with the top of the list,
                                // not just bringing it into view.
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
     * Switches between the grid and the empty state from the current dataList. The flag only
     * decides whether txtNoData is changed. With false, as on the first call and after load-more,
     * the no-data text stays as it was, so it is not shown before any fetch has finished.
     */
    private void showResult(boolean hasSendResponseFromServer) {

        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            layoutClearHistory.setVisibility(View.GONE);

            if (hasSendResponseFromServer) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {

            recyclerViewAdapter.setDataList(dataList);
            // Clears recycled view holders so old item views are not reused after the list
            // changes.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            layoutClearHistory.setVisibility(View.VISIBLE);

            if (hasSendResponseFromServer) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up the wrapping Flexbox grid and the adapter over dataList, and adds the load-more
     * scroll listener. It then restores any saved scroll position.
     */
    private void initDataList(Activity activity) {

        recyclerView = activity.findViewById(R.id.recyclerView);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this.activity);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(layoutManager);

        recyclerViewAdapter = new ContinuousReadingFullAdapter(this.activity, this.activity, this.dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread, so it finishes every load-more attempt on the main looper by
        // hiding the spinner and clearing isLoadingMore.
        Handler handler = new Handler() {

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

                // reached the bottom: load the next page
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;

                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {

                        @Override
                        public void run() {
                            try {

                                ReadingBookRepository repository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                                // Pre-increment asks for the next page: after the first fetch
                                // leaves page at 0, the first bottom reach requests page 1 with 20
                                // rows and the next requests page 2. A failed request still leaves
                                // page advanced.
                                Page<RealmReadingBook> rRealmBookPage = repository.getAll(++page, Const.PAGE_SIZE_20);

                                List<String> rBookIdList = new LinkedList<>();

                                for (RealmReadingBook rRealmBook : rRealmBookPage.getRows()) {
                                    rBookIdList.add(rRealmBook.getId());
                                }
                                final List<Book> books = convertBookIdToBook(rBookIdList);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!CollectionUtils.isEmpty(books)) {
                                            // addDataItem skips books already in the list, so
                                            // repeated or overlapping pages do not add duplicates.
                                            addDataItem(books, false);
                                        }
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent from finally so the flag and spinner are reset even when
                                // the repository or lookup throws.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // Posted on every scroll state change, not only at the bottom; the subscriber
                // below uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when the device has no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {

            if (recyclerViewLayoutManager != null) {
                // Saves the scroll position so it can be restored when the list is set up again.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but fetchDataList returns early once the list has data, so
        // returning to the screen does not fetch again.
        fetchDataList();
    }

    /**
     * Loads the first page: it uses the seven-day cached book list if present, and otherwise reads
     * repository page 0, resolves the ids and saves the result to the cache. Results are merged
     * into dataList on the main thread.
     */
    private void fetchDataList() {

        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {

            @Override
            public void run() {

                try {

                    // When offline it shows the no-internet dialog and returns; the finally block
                    // still dismisses the dialog and hides the spinner.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    page = 0;

                    Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_READING_BOOK", Const.SEVEN_DAY, new TypeToken<List<Book>>() {

                    });
                    final List<Book> loadedBooks = new ArrayList<>();

                    // A null page means no usable cache entry; a page whose rows are empty is
                    // treated as a hit with nothing to add.
                    if (cachePage==null) {

                        ReadingBookRepository repository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                        Page<RealmReadingBook> rRealmBookPage = repository.getAll(page, Const.PAGE_SIZE_20);

                        List<String> rReadingBookIdList = new LinkedList<>();

                        for (RealmReadingBook rRealmReadingBook : rRealmBookPage.getRows()) {
                            rReadingBookIdList.add(rRealmReadingBook.getId());
                        }
                        List<Book> books = convertBookIdToBook(rReadingBookIdList);

                        if (!CollectionUtils.isEmpty(books)) {
                            loadedBooks.addAll(books);
                            // Only a non-empty result is cached, so an empty history is read from
                            // the repository again on the next fetch.
                            BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_READING_BOOK", books);
                        }
                    } else {
                        if (!CollectionUtils.isEmpty(cachePage.getRows())) {
                            loadedBooks.addAll(cachePage.getRows());
                        }
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(loadedBooks, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }

            }
        }.start();
    }

    // keeps the order of the given ids, skipping books that were not found
    private List<Book> convertBookIdToBook(List<String> bookIdList) throws Exception {
        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(bookIdList);

        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : books) {
            bookMap.put(book.getId(), book);
        }

        List<Book> sortedBooks = new ArrayList<>();
        for (String bookId : bookIdList) {
            if (MapUtils.getObject(bookMap, bookId) == null) {
                continue;
            }
            sortedBooks.add(bookMap.get(bookId));
        }

        return sortedBooks;
    }

    /**
     * Adds one book at the front or the end unless the list already contains it by equals, so a
     * book is never shown twice.
     */
    private void addDataItem(Book book, boolean addToFirst){
        if (dataList == null) {
            return;
        }

        if(dataList.contains(book)){
            return;
        }

        if (addToFirst) {
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    private void addDataItem(List<Book> books, boolean addToFirst) {

        for(Book book: books){
            addDataItem(book, addToFirst);
        }
    }

    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Sets up the bottom banner area.
     */
    private void loadAds(Activity activity) {
        loadAdmobAds(activity);
    }

    private void loadAdmobAds(Activity activity) {
        LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())){
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }

        boolean enableAds = ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_READING_HISTORY") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_READING_HISTORY") : false;

        if (!Boolean.valueOf(enableAds)) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
            return;
        }

        if(!SubscriptionPlanService.hasRegistered()){
            layoutAdViewContainerBottom.setVisibility(View.VISIBLE);

            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);

            BannerAdsInstance bannerAd = new BannerAdsInstance(this, adContainerView, R.string.orange_book_related_bottom);
            bannerAd.setup();

        } else {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the activity is started, so the subscribers below never run while
        // it is stopped.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteOneReadBookWithDataEvent event) {
        try {

            showResult(true);
            AllFragment.lastTimeContinuousReading = 0;

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {

            // canScrollVertically(-1) is false when the list is already at the top, so the
            // move-to-top button is hidden there.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFetchAndUpdateLastReadBookEvent event) {

        // After a 5000 ms delay it clears the list and resets page so that fetchDataList passes
        // its empty-list check and loads again. The new fetch may still return the seven-day
        // cached list.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    page = 0;
                    dataList.clear();
                    recyclerViewAdapter.notifyDataSetChanged();

                    fetchDataList();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }, 5000);



    }
}
