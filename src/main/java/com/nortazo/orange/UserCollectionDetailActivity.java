/*
 * Shows one user collection as a grid of books the user can pick from, lets the user add or remove
 * books, and saves the collection through the search service picked for TAMARIND_FIREBASE.
 * onCreate decodes the collection from the intent, reloads it in edit mode, and takes a snapshot
 * of its books before running init, which wires the views and starts the first load. The grid
 * fills in pages on background threads, first from slices of the collection's own books and then
 * from the user's favourite books. A shared page counter and the lastDocument cursor carry the
 * position between loads. Selection changes arrive as event-bus events while the screen is
 * started, and they keep the counter and the save button in step with how far the selection
 * differs from the snapshot.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserCollectionBook;
import com.nortazo.orange.model.UserFavouriteBook;
import com.nortazo.orange.model.event.OnCreatedCollectionEvent;
import com.nortazo.orange.model.event.OnSelectBookEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateCollectionEvent;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.CollectionNameDialog;
import com.nortazo.orange.ui.favourite.mycollection.listview.FavouriteSelectionAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for creating or editing a collection. The editMode flag from the intent decides which of
 * the two it is.
 */
public class UserCollectionDetailActivity extends NoInternetBarActivity {

    /**
     * True when the intent extra "editMode" parses as true. It decides whether the collection is
     * reloaded, whether the settings button shows, which save label is used and which event is
     * posted after saving.
     */
    private boolean editMode;

    private View root;
    private FloatingActionButton btnSetting;
    private TextView txtTitle;
    private TextView txtSelectedCount;
    private TextView txtAddCollectionBook;
    private TextView txtNoData;

    private LinearLayout layoutAddCollectionBook;
    private LinearLayout layoutSetting;

    private Activity activity;
    private FloatingActionButton btnClose;

    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private RecyclerView recyclerView;
    private FavouriteSelectionAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private AlertDialog progressDialog;

    /**
     * Shared position for paging. fetchDataList resets it to 0, and each scroll load raises it by
     * one. getAll reads it as a zero-based slice index, and searchFavouriteBook receives it as the
     * favourites page.
     */
    private int page = 1;
    /**
     * Cursor handed to searchFavouriteBook. It moves to the last row of a favourites page only
     * when that page is not empty, so an empty page leaves the next query where it was.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Set on the main thread when a scroll load starts. handlerGetMoreData clears it after the
     * load ends, so only one extra page loads at a time.
     */
    private boolean loadingMore = false;

    /**
     * The collection being edited. It is decoded from the intent, may be replaced by a fresh copy
     * in edit mode, and is changed in place by selection events before it is saved as a whole.
     */
    private UserCollection collection;
    /**
     * Copy of the collection's books taken before init. updateSelectedCount compares the live set
     * against it to tell whether there is anything to save.
     */
    private Set<UserCollectionBook> beginCollectionBooks;

    /**
     * Layout manager state saved in onPause. initDataList restores it after starting the first
     * load.
     */
    private Parcelable recyclerViewState;

    /**
     * Backing list shared with the adapter. Books are only appended or prepended through
     * addDataItem, which keeps out null books, books without an id and duplicates.
     */
    private List<Book> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_user_collection_detail);
        this.activity = this;

        // Both extras are strings. "collection" holds the collection as JSON, and "editMode" is
        // parsed with Boolean.valueOf, so only a case-insensitive "true" turns edit mode on.
        Bundle bundle = getIntent().getExtras();
        collection = JsonUtils.jsonToObject((String) bundle.get("collection"), new TypeToken<UserCollection>(){});
        editMode = false;
        if (bundle.containsKey("editMode")) {
            editMode = Boolean.valueOf(bundle.getString("editMode")).booleanValue();
        }

        // In edit mode the collection is fetched again by id on a background thread, and the first
        // result replaces the intent copy. Either path then builds the snapshot and calls init on
        // the UI thread. The snapshot must exist before init, because init reads it through
        // checkSelectedCount.
        if (editMode) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        List<UserCollection> response = searchService.getCollections(Arrays.asList(collection.getId()));
                        if (!CollectionUtils.isEmpty(response)) {
                            collection = response.get(0);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                beginCollectionBooks = new HashSet<>(collection.getCollectionBooks());
                                init(activity, savedInstanceState);
                            }
                        });
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                beginCollectionBooks = new HashSet<>(collection.getCollectionBooks());
                                init(activity, savedInstanceState);
                            }
                        });
                    }
                }
            }).start();

        } else {
            beginCollectionBooks = new HashSet<>(collection.getCollectionBooks());
            init(activity, savedInstanceState);
        }

    }

    private void init(Activity activity, Bundle savedInstanceState) {
        this.btnClose = activity.findViewById(R.id.btnClose);
        this.txtTitle = activity.findViewById(R.id.txtTitle);
        this.txtTitle.setText(this.collection.getName());
        this.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                activity.finish();
            }
        });

        layoutSetting = activity.findViewById(R.id.layoutSetting);
        btnSetting = activity.findViewById(R.id.btnSetting);
        txtSelectedCount = activity.findViewById(R.id.txtSelectedCount);
        layoutAddCollectionBook = activity.findViewById(R.id.layoutAddCollectionBook);
        txtAddCollectionBook = activity.findViewById(R.id.txtAddCollectionBook);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        // initDataList must run after the view lookups above, because the first load it starts
        // uses progressSearchResult, and showResult uses layoutSearchResult.
        initDataList(activity);
        showResult(false);
        checkSelectedCount();
        checkAddCollectionBook();
        checkSettingButton();
        checkAddButton();
        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    /**
     * Hides the grid when the list is empty; otherwise it rebinds the adapter and shows the grid.
     * The no-data label is toggled only when showTextNoData is true, which is the case for the
     * first load but not for scroll loads. Clearing the recycled view pool makes the grid build
     * fresh item views instead of reusing old ones.
     */
    private void showResult(boolean showTextNoData) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showTextNoData) txtNoData.setVisibility(View.VISIBLE);
        } else {
            this.recyclerViewAdapter.setDataList(this.dataList);
            recyclerView.getRecycledViewPool().clear();
            this.recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showTextNoData) txtNoData.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the grid with a column count from UIUtils, attaches the scroll listener for paging
     * and starts the first load.
     */
    private void initDataList(Activity activity) {
        this.recyclerView = activity.findViewById(R.id.recyclerView);
        int numOfItems = UIUtils.calcNumOfItemsFavourite(this);
        NoCrashGridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(this, numOfItems);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        this.recyclerViewAdapter = new FavouriteSelectionAdapter(this, this.dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        this.recyclerView.setAdapter(recyclerViewAdapter);
        this.recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created while init runs on the UI thread, so the handler is bound to the main looper.
        // Messages sent from the loader thread's finally block therefore hide the bottom spinner
        // and clear loadingMore on the main thread, whether the load worked or failed.
        final Handler handlerGetMoreData = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // hide progress bar at bottom
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires once the list cannot scroll further down. Every such stop loads one more
                // page unless a load is already running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // load next page
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The same counter picks both the next collection slice and the
                                // next favourites page. It is moved back if the load fails.
                                page += 1;
                                List<Book> result = new ArrayList<>();
                                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                                FirebaseUser currentUser = mAuth.getCurrentUser();
                                // With no signed-in user, the result stays empty and only the
                                // spinner is cleared.
                                if (currentUser != null) {
                                    // Example: a collection of 25 books. The first load used slice
                                    // 0, so page becomes 1 and this call returns books 10 to 19,
                                    // then 20 to 24 at page 2. At page 3 the start index 30 is
                                    // past the end, the slice is empty, and favourites page 3 is
                                    // queried instead.
                                    Page<UserCollectionBook> userCollectionPage = getAll(page, Const.PAGE_SIZE_10);
                                    if (!CollectionUtils.isEmpty(userCollectionPage.getRows())) {
                                        result = convertBookIdsToBook(userCollectionPage.getRows());
                                    } else {
                                        //load from favourite books
                                        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                        Page<UserFavouriteBook> favouritePage = searchService.searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                                        result = convertFavouriteBookToBook(favouritePage.getRows());
                                        if (favouritePage.getRows().size() > 0) {
                                            lastDocument = favouritePage.getLast();
                                        }
                                    }
                                }
                                final List<Book> loaded = result;
                                // The list and adapter are only changed on the UI thread. Books
                                // already present are skipped, so overlap between collection books
                                // and favourites adds nothing twice.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(loaded, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                page--;
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                handlerGetMoreData.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

            }
        });
        // fetchDataList returns at once when dataList already holds books, so a repeated init does
        // not reload the first page.
        fetchDataList();
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The selected count is the size of the collection's book set, which selection events change
     * in place.
     */
    private int countSelected() {
        return collection.getCollectionBooks().size();
    }

    private void checkSelectedCount() {
        int selectedCount = countSelected();
        updateSelectedCount(selectedCount);
    }

    /**
     * Shows the count as "selected/MAX_COLLECTION_SIZE". Saving is enabled only when the selection
     * is not empty, holds at most MAX_COLLECTION_SIZE books and differs from the snapshot taken at
     * load. For example, deselecting and then reselecting the same book gives a set equal to the
     * snapshot, so the button turns gray again.
     */
    private void updateSelectedCount(int selectedCount) {
        txtSelectedCount.setText(selectedCount + "/" + Const.MAX_COLLECTION_SIZE);
        if (!CollectionUtils.isEmpty(collection.getCollectionBooks()) && collection.getCollectionBooks().size() <= Const.MAX_COLLECTION_SIZE
                && !compareSets(collection.getCollectionBooks(), beginCollectionBooks)) {
            // selection is valid and has changed
            layoutAddCollectionBook.setEnabled(true);
            layoutAddCollectionBook.setClickable(true);
            layoutAddCollectionBook.setBackgroundResource(R.drawable.background_button_organe);

        } else {
            // nothing to save
            layoutAddCollectionBook.setEnabled(false);
            layoutAddCollectionBook.setClickable(false);
            layoutAddCollectionBook.setBackgroundResource(R.drawable.background_button_gray);
        }
    }

    // return true if the two set are equal
    public static boolean compareSets(Set<?> set1, Set<?> set2) {
        // Sets of different sizes can't be equal, and a null set on either side counts as not
        // equal. With equal sizes, set1 containing every element of set2 means the two hold the
        // same elements, as judged by the elements' equals.
        if (set1 == null || set2 == null || set1.size() != set2.size()) {
            return false;
        }
        return set1.containsAll(set2);
    }

    /**
     * Saves the whole collection object on a background thread, then closes the screen. An empty
     * selection is ignored even if the click gets through.
     */
    private void checkAddCollectionBook() {
        layoutAddCollectionBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                int countSelected = countSelected();
                if (countSelected <= 0) {
                    return;
                }

                INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            searchService.addUserCollection(collection);

                            // close this screen
                            activity.finish();

                            // call event
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (editMode) {
                                        EventBusUtils.post(new OnUpdateCollectionEvent(collection));
                                    } else {
                                        EventBusUtils.post(new OnCreatedCollectionEvent(collection));
                                    }
                                    timer.cancel();
                                }
                            }, 1000);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * The settings entry is visible only in edit mode. It opens CollectionNameDialog for the
     * current collection with the tag "collectionNameEditDialog". The dialog can't be cancelled by
     * tapping outside it.
     */
    private void checkSettingButton() {
        if (this.editMode) {
            layoutSetting.setVisibility(View.VISIBLE);
        } else {
            layoutSetting.setVisibility(View.GONE);
        }
        layoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                CollectionNameDialog collectionNameDialog = new CollectionNameDialog(activity, collection);
                collectionNameDialog.setCancelable(false);
                collectionNameDialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "collectionNameEditDialog");
            }
        });
    }

    /**
     * The same save button is labeled as update in edit mode and as add otherwise.
     */
    private void checkAddButton() {
        if (this.editMode) {
            this.txtAddCollectionBook.setText(R.string.title_collection_update_book);
        } else {
            this.txtAddCollectionBook.setText(R.string.title_collection_add_book);
        }
    }

    /**
     * Returns null when the device has no active network, and fetchDataList treats null as
     * offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the grid's scroll state so initDataList can restore it. The lookup is wrapped
        // because a failure here should not break pausing.
        try {
            if (recyclerViewLayoutManager != null) {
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

    /**
     * First-page load. It runs once per empty list, resets page to 0 and collects collection books
     * and favourites into one batch. That batch is added on the UI thread, with the no-data label
     * enabled.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            // do nothing, because data already fetched
            return;
        }

        progressDialog = new SpotsDialog(this, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);
                    // Offline: the no-internet dialog is shown on the UI thread and the load
                    // stops. The finally block still hides the spinner.
                    if (activeNetwork == null) {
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
                    List<Book> result = new ArrayList<>();
                    final List<Book> rows = new ArrayList<>();

                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    FirebaseUser currentUser = mAuth.getCurrentUser();
                    if (currentUser != null) {
                        // load the first page of collection books
                        Page<UserCollectionBook> collectionPage = getAll(page, Const.PAGE_SIZE_10);
                        result = convertBookIdsToBook(collectionPage.getRows());
                        rows.addAll(result);
                        // When the collection has no more than PAGE_SIZE_10 books, slice 0 already
                        // holds all of them, so favourites page 1 is loaded at once to fill the
                        // grid. Example: with 4 books, slice 0 returns 4, page becomes 1, and
                        // favourites page 1 follows. With 15 books, the favourites wait until
                        // scrolling has used up the slices.
                        if (collection.getCollectionBooks().size() <= Const.PAGE_SIZE_10) {
                            //load from favourite books
                            page += 1;
                            INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            Page<UserFavouriteBook> favouritePage = searchService.searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                            result = convertFavouriteBookToBook(favouritePage.getRows());
                            if (favouritePage.getRows().size() > 0) {
                                lastDocument = favouritePage.getLast();
                            }
                        }
                        // When the favourites branch is skipped, result still holds the collection
                        // books. Collecting them again changes nothing, because addDataItem skips
                        // books already in the list.
                        rows.addAll(result);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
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

    /**
     * Adds one book unless the list is null, the book or its id is null, or the list already
     * contains it. Books whose id is a key in the collection's book map are marked selected before
     * they are shown. Passing first as true puts the book at the top.
     */
    private void addDataItem(Book book, boolean first) {
        if (dataList != null && !dataList.contains(book) && book != null && book.getId() != null) {
            // make books selected
            if(collection.getCollectionBooksMap().containsKey(book.getId())) {
                book.setSelected(true);
            }
            //add data
            if (first) {
                dataList.add(0, book);
            } else {
                dataList.add(book);
            }
        }
    }

    private void addDataItem(List<Book> metaBookList, boolean first) {
        for (Book b : metaBookList) {
            addDataItem(b, first);
        }
    }

    /**
     * Pages over the in-memory set of collection books, with a zero-based page index, in the set's
     * iteration order. Example with 20 books and 10 per page: page 1 gives items 10 to 19, and
     * page 2 starts at 20, which equals the size, so subList(20, 20) is empty with a total of 20.
     * Page 3 starts at 30, which is past the size, so an empty page with a total of 0 is returned.
     */
    public Page<UserCollectionBook> getAll(int page, int itemsPerPage ) {
        // Get the set of UserCollectionBook from the collection and convert it to a list
        Set<UserCollectionBook> userCollectionBooks = collection.getCollectionBooks();
        List<UserCollectionBook> userCollectionBooksList = new ArrayList<>(userCollectionBooks);

        // Calculate pagination
        long totalItems = collection.getCollectionBooks().size();

        long startIndex = page * itemsPerPage;
        long endIndex = Math.min(totalItems, startIndex + itemsPerPage);

        if (startIndex > userCollectionBooksList.size()) {
            return new Page<>(new ArrayList<>(), page, itemsPerPage, 0);

        }
        List<UserCollectionBook> pageItems = userCollectionBooksList.subList((int) startIndex, (int) endIndex);
        return new Page<>(pageItems, page, itemsPerPage, totalItems);
    }

    /**
     * Fetches all ids in one getBooks call and maps the response by id, so a repeated id in the
     * response keeps the last book. The result follows the input order. Ids the service did not
     * return give null entries, which addDataItem later drops.
     */
    private List<Book> convertBookIdsToBook(List<UserCollectionBook> userCollectionBooks) throws Exception {
        if (CollectionUtils.isEmpty(userCollectionBooks)) {
            return new ArrayList<>();
        }

        List<String> bookIds = new ArrayList<>();
        for (UserCollectionBook userCollectionBook : userCollectionBooks) {
            bookIds.add(userCollectionBook.getId());
        }

        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<Book> books = searchService.getBooks(bookIds);
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : books) {
            bookMap.put(book.getId(), book);
        }

        List<Book> result = new ArrayList<>();
        for (UserCollectionBook userCollectionBook : userCollectionBooks) {
            result.add(bookMap.get(userCollectionBook.getId()));
        }

        return result;
    }

    /**
     * Turns favourite rows into book ids and loads them through convertBookIdToBook. An empty or
     * null page gives an empty list without calling the service.
     */
    private List<Book> convertFavouriteBookToBook(List<UserFavouriteBook> favouriteBooks) throws Exception {
        if (CollectionUtils.isEmpty(favouriteBooks)) {
            return new ArrayList<>();
        }

        List<String> bookIds = new ArrayList<>();
        for (UserFavouriteBook favouriteBook : favouriteBooks) {
            bookIds.add(favouriteBook.getBookId());
        }

        return convertBookIdToBook(bookIds);
    }

    /**
     * Same lookup as convertBookIdsToBook, except that ids missing from the response are skipped,
     * so the result holds no nulls and can be shorter than the input.
     */
    private List<Book> convertBookIdToBook(List<String> bookIds) throws Exception {
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<Book> books = searchService.getBooks(bookIds);
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : books) {
            bookMap.put(book.getId(), book);
        }

        List<Book> result = new ArrayList<>();
        for (String bookId : bookIds) {
            if(MapUtils.getObject(bookMap, bookId) == null) continue;
            result.add(bookMap.get(bookId));
        }

        return result;
    }

    /**
     * Posts the hide to the UI thread, so it can be called from the loader thread's finally block.
     */
    private void hideProgressBar(final ProgressBar pb) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns Const.PAGE_SIZE_10 on every path, including when the tablet flag can't be read.
     */
    private int getPageSize() {
        try {
            boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
            if (tabletSize) {
                return Const.PAGE_SIZE_10;
            } else {
                return Const.PAGE_SIZE_10;
            }
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }

    }

    /**
     * Toggles a book in the collection using a new entry built from the book id and the current
     * time. Whether removal finds the stored entry depends on how UserCollectionBook defines
     * equality. Cover URLs are added only while fewer than 4 are stored and are removed on
     * deselection. The counter and save button are refreshed afterwards.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSelectBookEvent event) {
        try {
            Set<UserCollectionBook> collectionBooks = this.collection.getCollectionBooks();
            UserCollectionBook userCollectionBook = new UserCollectionBook();
            userCollectionBook.setId(event.getBook().getId());
            userCollectionBook.setTime(System.currentTimeMillis());
            if (event.isSelected()) {
                collectionBooks.add(userCollectionBook);
            } else {
                collectionBooks.remove(userCollectionBook);
            }

            //add cover
            if (event.isSelected() && this.collection.getCovers().size() < 4) {
                this.collection.getCovers().add(event.getBook().getCover().getUrl());
            } else if (!event.isSelected()) {
                this.collection.getCovers().remove(event.getBook().getCover().getUrl());
            }
            checkSelectedCount();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the new name in the title and a success toast. Events arrive only between onStart and
     * onStop, while the screen is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCollectionEvent event) {
        try {
            this.txtTitle.setText(event.getCollection().getName());
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_update_success", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits both handlers to the time the
        // screen is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

}
