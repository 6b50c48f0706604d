/*
 * Lets the signed-in user pick one book from their favourites and passes it back over the event
 * bus. onCreate reads the portfolio and portfolio-book JSON from the intent extras. init then
 * wires the views, builds the grid and starts the first fetch. fetchDataList and the scroll
 * listener each load a page of favourites on a worker thread, resolve the entries to Book objects
 * in favourite order, and append them to dataList on the UI thread; page and lastDocument carry
 * the paging position between loads. Selection arrives as OnSelectBookEvent only while the
 * activity is started, and the add button posts OnPortfolioSelectedBookEvent and finishes.
 */
package com.nortazo.orange.ui.userdetail;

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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.UserFavouriteBook;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.model.event.OnPortfolioSelectedBookEvent;
import com.nortazo.orange.model.event.OnSelectBookEvent;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.userdetail.listview.PortfolioBookSelectionAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PortfolioBookSelectionActivity extends NoInternetBarActivity {

    private Activity activity;
    private View root;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private FloatingActionButton btnClose;
    private LinearLayout layoutAddCollectionBook;
    private TextView txtAddCollectionBook;
    private TextView txtNoData;
    /**
     * Grid scroll position captured in onPause; initDataList hands it back to the layout manager
     * only when it is non-null.
     */
    private Parcelable recyclerViewState;
    private ProgressBar progressLoadMore;
    private TextView txtSelectedCount;
    private ProgressBar progressSearchResult;
    private LinearLayout layoutSearchResult;
    private UserPortfolioBook portfolioBook;
    private UserPortfolio portfolio;

    /**
     * Page number sent with each favourites query: fetchDataList sets it to 1, and each load-more
     * increments it before querying, so the first scroll load asks for page 2.
     */
    private int page = 1;
    /**
     * Firestore cursor taken from the last non-empty result and passed to the next query; an empty
     * page leaves it unchanged.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Lets only one load-more thread run at a time: it is set on the UI thread before the thread
     * starts and cleared by the handler once the thread ends.
     */
    private boolean isLoadingMore = false;
    private AlertDialog progressDialog;
    /**
     * Backs the adapter; rows are added only through addDataItem inside runOnUiThread blocks,
     * which keeps out duplicates and id-less books.
     */
    private List<Book> dataList = new ArrayList<>();
    private PortfolioBookSelectionAdapter recyclerViewAdapter;
    /**
     * Holds at most one book, so the counter can only read 0 or 1 against the maximum.
     */
    private Optional<Book> selectedBook = Optional.empty();

    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_select_portfolio_book);
        activity = this;

        // Assumes the launching intent carries extras with portfolioBook; portfolio is optional
        // and leaves the field null when the key is absent.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("portfolio")) {
            this.portfolio = JsonUtils.jsonToObject((String)extras.get("portfolio"),
                    new TypeToken<UserPortfolio>(){});
        }
        this.portfolioBook = JsonUtils.jsonToObject((String)extras.get("portfolioBook"),
                new TypeToken<UserPortfolioBook>(){});
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, @Nullable Bundle savedInstanceState) {
        btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        txtSelectedCount = activity.findViewById(R.id.txtSelectedCount);
        layoutAddCollectionBook = activity.findViewById(R.id.layoutAddCollectionBook);
        txtAddCollectionBook = activity.findViewById(R.id.txtAddCollectionBook);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        // initDataList must run before showResult, because showResult uses the adapter and
        // recycler it creates.
        initDataList(activity);
        // dataList is still empty here because loaded rows are only added on the UI thread, which
        // init is occupying, so this just hides the result layout and leaves the no-data text
        // alone.
        showResult(false);
        checkSelectedCount();
        checkAddCollectionBook();
        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    /**
     * Shows or hides the results on whether dataList has rows; the no-data text changes only when
     * isShowNoData is true, which the first fetch passes and load-more does not, so an empty extra
     * page never shows the message.
     */
    private void showResult(boolean isShowNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isShowNoData) txtNoData.setVisibility(View.VISIBLE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled view pool makes rows rebind on fresh views instead of reusing
            // cached ones after the list is replaced.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged(); // data set changed
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isShowNoData) txtNoData.setVisibility(View.GONE);
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        // Column count comes from UIUtils for the current screen.
        int numOfItems = UIUtils.calcNumOfItemsFavourite(this);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(this, numOfItems);
        recyclerView.setLayoutManager(layoutManager);

        // init adapter
        recyclerViewAdapter = new PortfolioBookSelectionAdapter(this, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // The no-argument Handler binds to the looper of the thread that creates it, here the UI
        // thread, so handleMessage can safely touch progressLoadMore.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // reached the bottom of the list
                boolean isEnd = !recyclerView.canScrollVertically(1);
                // canScrollVertically(1) is false once the list cannot move further down; the
                // check runs on every scroll-state change, so settling at the bottom starts at
                // most one load while isLoadingMore is set.
                if (isEnd && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // False appends the new page after the existing rows.
                                boolean isAddFirst = false;
                                // page advances before the query, so a load that throws still
                                // leaves it advanced for the next attempt.
                                page++;
                                List<Book> books = new ArrayList<>();
                                // With no signed-in user, books stays empty and the UI update adds
                                // nothing.
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    Page<UserFavouriteBook> results = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                            .searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                                    books = convertFavouriteBookToBook(results.getRows());
                                    // The cursor moves only when the page had rows, so after an
                                    // empty page the next load reuses the same cursor.
                                    if (results.getRows().size() > 0) {
                                        lastDocument = results.getLast();
                                    }
                                }
                                final List<Book> rows = books;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, isAddFirst);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        // Passing false keeps the no-data text as it was for
                                        // load-more pages.
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent from finally so the spinner and the isLoadingMore guard
                                // reset even after an error.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    };
                    t.start();
                }
            }
        });

        // The first load starts before any saved scroll position is restored.
        fetchDataList();
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private int countSelected() {
        // Yields 1 or 0, since only one book can be held.
        return selectedBook.isPresent() ? 1 : 0;
    }

    private void checkSelectedCount() {
        updateSelectedCount(countSelected());
    }

    private void updateSelectedCount(int count) {
        // With one book chosen the label reads 1/ followed by Const.MAX_PORTFOLIO_BOOK_SIZE.
        txtSelectedCount.setText(count + "/" + Const.MAX_PORTFOLIO_BOOK_SIZE);

        // The add button is grey and inert until a book is chosen, then enabled with the orange
        // background.
        if (!selectedBook.isPresent()) {
            layoutAddCollectionBook.setEnabled(false);
            layoutAddCollectionBook.setClickable(false);
            layoutAddCollectionBook.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutAddCollectionBook.setEnabled(true);
            layoutAddCollectionBook.setClickable(true);
            layoutAddCollectionBook.setBackgroundResource(R.drawable.background_button_organe);
        }
    }

    private void checkAddCollectionBook() {
        layoutAddCollectionBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                if (selectedBook.isPresent()) {
                    try {
                        // The event is posted 500 ms later on the main looper, after finish() has
                        // run, and selectedBook is read when that delayed task runs.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnPortfolioSelectedBookEvent(selectedBook.get())), 500);
                        finish();
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }
        });
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null here means no active network, which fetchDataList treats as offline.
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Saved on every pause so initDataList can restore the grid position.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void fetchDataList() {
        // Returns early once rows are present, so this acts only as the first page load.
        if (!CollectionUtils.isEmpty(dataList)) return;

        this.progressDialog = new SpotsDialog(this, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // When offline, the error dialog is shown on the UI thread and no query runs;
                    // finally still hides the spinner.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // page goes back to 1, but lastDocument is passed as it stands, which is
                        // null on a fresh activity.
                        page = 1;
                        boolean isAddFirst = false;
                        List<Book> books = new ArrayList<>();
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            Page<UserFavouriteBook> results = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                            books = convertFavouriteBookToBook(results.getRows());
                            if (results.getRows().size() > 0) {
                                lastDocument = results.getLast();
                            }
                        }
                        final List<Book> rows = books;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, isAddFirst);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true lets an empty first page show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on every outcome, including the offline branch and errors;
                    // hideProgressBar posts to the UI thread because this is the worker.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        t.start();
    }

    private void addDataItem(Book element, boolean isAddFirst) {
        // Skips books already in the list by equals and books with no id, so repeated pages add
        // nothing twice.
        if (dataList == null || dataList.contains(element)) return;

        if (element != null && element.getId() != null) {
            if (isAddFirst) {
                dataList.add(0, element);
            } else {
                dataList.add(element);
            }
        }
    }

    /**
     * Adds each book in list order under the same duplicate and id rules.
     */
    private void addDataItem(List<Book> elements, boolean isAddFirst) {
        for (Book element : elements) {
            addDataItem(element, isAddFirst);
        }
    }

    private List<Book> convertFavouriteBookToBook(List<UserFavouriteBook> favouriteBooks) throws Exception {
        // An empty list returns at once without calling the service.
        if (CollectionUtils.isEmpty(favouriteBooks)) return new ArrayList<>();
        List<String> bookIds = new ArrayList<>();
        for (UserFavouriteBook book : favouriteBooks) {
            bookIds.add(book.getBookId());
        }
        return convertBookIdToBook(bookIds);
    }

    /**
     * Fetches all books in one call, then rebuilds the list in bookIds order rather than the
     * service's order; ids with no returned book are dropped, so ids [a, b, c] with only c and a
     * returned give [a, c].
     */
    private List<Book> convertBookIdToBook(List<String> bookIds) throws Exception {
        List<Book> orderedBooks = new ArrayList<>();
        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(bookIds);
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : books) {
            bookMap.put(book.getId(), book);
        }
        // ordered bookIds
        for (String bookId : bookIds) {
            // MapUtils.getObject gives null for an id missing from the map, which skips it.
            if (MapUtils.getObject(bookMap, bookId) == null) continue;
            orderedBooks.add(bookMap.get(bookId));
        }
        return orderedBooks;
    }

    /**
     * Posts the hide to the UI thread so worker threads can call it.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Returns Const.PAGE_SIZE_10 whether the isTablet lookup succeeds or throws.
     */
    private int getPageSize() {
        try {
            getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread; a selected event replaces any earlier
     * choice, a deselect clears it, and the counter and button are refreshed either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSelectBookEvent onSelectBookEvent) {
        try {
            if (onSelectBookEvent.isSelected()) {
                this.selectedBook = Optional.of(onSelectBookEvent.getBook());
            } else {
                this.selectedBook = Optional.empty();
            }
            checkSelectedCount();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so selection events reach this screen only
        // while it is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

}
