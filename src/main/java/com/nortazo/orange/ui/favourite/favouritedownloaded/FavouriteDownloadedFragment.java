/*
 * Shows the user's downloaded books in a paged grid, read from a local repository and filtered and
 * sorted by the static settings of BookFavouriteFilterDialog. onResume loads page 0 and the total
 * count on background threads. Those threads hand their results to the UI thread, which appends
 * them to the shared list and redraws. Scrolling to the bottom fetches the next page, and
 * pull-to-refresh fetches page 0 again and puts any rows not yet listed at the front. Applying or
 * dismissing the filter, or a file-deleted event, clears the list and count and loads again from
 * the start. EventBus events arrive only between onStart and onStop, and they also drive the
 * move-to-top button.
 */
package com.nortazo.orange.ui.favourite.favouritedownloaded;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.model.event.OnDeleteBookDownloadEvent;
import com.nortazo.orange.model.event.OnDownloadedFileDeletedEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.BookFavouriteFilterDialog;
import com.nortazo.orange.ui.favourite.BookFilterDismissListener;
import com.nortazo.orange.ui.favourite.favouritedownloaded.listview.BookDownloadAdapter;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The list, count and scroll state are static, so they outlive this view
 * and any new instance of the fragment. Loaded pages, the count and the scroll position come back
 * when the view is recreated.
 */
public class FavouriteDownloadedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener, BookFilterDismissListener {
    private FavouriteDownloadedViewModel viewModel;
    private RecyclerView recyclerView;
    private BookDownloadAdapter recyclerViewAdapter;
    /**
     * Every load path adds through addDataItem, so no two entries are equal by List.contains.
     * clearAndRefetch is the only place here that empties it.
     */
    private static List<Book> dataList = new ArrayList<>();
    private static DocumentSnapshot lastDocument;
    /**
     * Total number of books matching the current type and language filter, set by
     * fetchCountOfBook. It does not depend on how many pages are in dataList.
     */
    private static long countOfBooks = 0;
    private static Parcelable recyclerViewState;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private Fragment fragment;
    private Activity activity;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    /**
     * Index of the last page requested. The first load uses 0 and each load-more adds one before
     * querying, so the first load-more asks for page 1.
     */
    private int page = 0;
    /**
     * Keeps a second load-more thread from starting while one is running. It is set on the UI
     * thread when loading starts and cleared by loadMoreHandler.
     */
    private boolean isLoadingMore = false;
    private AlertDialog progressDialog;
    private TextView txtNoData;
    private TextView txtNumberOfBooks;
    private SwipeRefreshLayout swipeLayout;
    private ImageView imageViewFilter;
    private View root;
    private Gson gson = new Gson();
    private Comparator favouriteComparator = new Comparator<Book>() {
        @Override
        public int compare(Book book1, Book book2) {
            return book1.getStatistic().getFavoriteCount().compareTo(book2.getStatistic().getFavoriteCount());
        }
    };
    private FloatingActionButton btnMoveToTop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(FavouriteDownloadedViewModel.class);
        root = inflater.inflate(R.layout.fragment_favourite_download, container, false);
        activity = getActivity();
        // Kept so the filter click listener, which is an inner class, can pass this fragment to
        // BookFavouriteFilterDialog.
        fragment = this;
        init(root);
        return root;
    }

    private void init(View view) {
        layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
        progressSearchResult = view.findViewById(R.id.progressSearchResult);
        txtNoData = view.findViewById(R.id.txtNoData);
        progressLoadMore = view.findViewById(R.id.progressLoadMore);
        btnMoveToTop = view.findViewById(R.id.btnMoveToTop);
        txtNumberOfBooks = view.findViewById(R.id.txtNumberOfBooks);
        imageViewFilter = view.findViewById(R.id.imageViewFilter);
        swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        initDataList(view);
        // Shows whatever the static list already holds from an earlier view, without touching the
        // no-data text.
        showResult(false);
        checkMoveToTopBtn();
    }

    /**
     * With noDataMessage false, only the list layout is toggled and txtNoData keeps its current
     * state. Either way the count text and the filter listener are refreshed.
     */
    private void showResult(boolean noDataMessage){
        if(CollectionUtils.isEmpty(dataList)){
            layoutSearchResult.setVisibility(View.GONE);
            if(noDataMessage){
                txtNoData.setVisibility(View.VISIBLE);
            }
        }
        else {
            recyclerViewAdapter.setDataList(dataList);
            // Drops the cached view holders so every row is bound again from the new list.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if(noDataMessage){
                txtNoData.setVisibility(View.GONE);
            }
        }
        this.showCountOfBook();
        this.checkSortAndFilter();
    }

    private void showCountOfBook(){
        String bookNoSuffix = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_suffix");
        // For a count of 12 this gives "12 " followed by the localized suffix.
        String bookNo = String.format("%s %s", countOfBooks, bookNoSuffix);
        txtNumberOfBooks.setText(bookNo);
    }

    /**
     * Only attaches the click listener that opens the filter dialog. It runs on every showResult,
     * replacing the listener with an equivalent one each time.
     */
    private void checkSortAndFilter() {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    BookFavouriteFilterDialog dialog = new BookFavouriteFilterDialog(getActivity(), fragment);
                    dialog.show(getActivity().getSupportFragmentManager(), "bookDownloadFilterDialog");
                }
                catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        };
        imageViewFilter.setOnClickListener(onClick);
    }

    private void initDataList(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        int spanCount = UIUtils.calcSpanCountDownloaded(activity);
        recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewAdapter = new BookDownloadAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        // The manager is read back from the RecyclerView into the field that onPause saves
        // state from.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread while the view is built, so handleMessage runs on the UI
        // thread. This lets it hide the spinner and clear isLoadingMore there.
        Handler loadMoreHandler = new Handler() {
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
                    // Scroll-state changes can fire several times at the bottom; the flag, set
                    // here on the UI thread, lets only one load start.
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The filter settings are read from the dialog's static fields
                                // when the query runs, so each page uses whatever is current at
                                // that moment.
                                String bookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                                String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                                boolean isSortByTime = SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType;
                                DownloadedBookRepository bookRepository = new DownloadedBookRepository(activity.getApplicationContext());
                                page = page + 1;
                                Page<RealmDownloadedBook> bookFilterByMode = bookRepository.filterBy(page, getPageSize(), bookTypeMode, lang, isSortByTime);
                                // Converted off the UI thread; any parse or query failure jumps to
                                // the catch and leaves the list unchanged.
                                final List<Book> bookList = convertRealmBookToBook(bookFilterByMode.getRows());

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(bookList, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        // false leaves the no-data message alone while more pages
                                        // are appended.
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                            finally {
                                // Runs on success, on an empty page and on failure, so the next
                                // time the list reaches the bottom another load can start.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    t.start();
                }

                // Posted on every scroll-state change, not only at the bottom; this fragment's own
                // subscriber uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Restores the position saved in onPause by an earlier view, so a recreated grid
            // reopens where the user left it.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Stored in the static field so the next initDataList, even in a new fragment
                // instance, can restore it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list load returns at once if data is already present, while the count load then only
        // redisplays the stored count.
        fetchDataList();
        fetchCountOfBook(false);
    }

    private void fetchDataList(){
        // A non-empty static list means the data is already loaded, so coming back to the screen
        // does not query again.
        if(!CollectionUtils.isEmpty(dataList)){
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        Thread t = new Thread(){
            @Override
            public void run() {
                try{
                    // Page 0 is always the first page, whatever page value the caller set
                    // beforehand.
                    page = 0;
                    String bookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                    String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                    boolean isSortByTime = SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType;
                    DownloadedBookRepository bookRepository = new DownloadedBookRepository(activity.getApplicationContext());
                    Page<RealmDownloadedBook> bookFilterByMode = bookRepository.filterBy(page, getPageSize(), bookTypeMode, lang, isSortByTime);
                    final List<Book> bookList = convertRealmBookToBook(bookFilterByMode.getRows());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(bookList, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true shows the no-data text when the first page came back empty.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                }
                catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Even after a failure the empty state is shown, so the screen does
                            // not stay blank with no message.
                            showResult(true);
                        }
                    });
                } finally {
                    // Hides the progress bar whether the query succeeded or failed;
                    // hideProgressBar posts the change to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        t.start();
    }

    private void fetchCountOfBook(boolean forceToReload){
        // Without forcing and with rows already listed, only the stored static count is shown
        // again and no query runs.
        if(forceToReload == false && !CollectionUtils.isEmpty(dataList)){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCountOfBook();
                }
            });
            return;
        }

        Thread t = new Thread(){
            @Override
            public void run() {
                try{
                    String bookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                    String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                    DownloadedBookRepository bookRepository = new DownloadedBookRepository(activity.getApplicationContext());
                    // Sort order is not passed, since it does not change how many books match.
                    countOfBooks = bookRepository.countBy(bookTypeMode, lang);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCountOfBook();
                        }
                    });
                }
                catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        };
        t.start();
    }

    @Override
    public void onRefresh() {
        // This Handler is created on the main thread, so the list is changed on the UI thread
        // here. what is 0 only when rows came back; an empty result or a failure changes nothing
        // and only stops the refresh spinner in finally.
        Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try{
                    if(msg.what == 0){
                        List<Book> bookList = (List<Book>)msg.obj;
                        // insert in reverse at the front so the new items keep their order
                        for (int i = bookList.size() -1; i >= 0; i--){
                            // For new rows [A, B] and a list [C], B is inserted first giving [B,
                            // C], then A giving [A, B, C]. A row that is already listed is
                            // skipped.
                            addDataItem(bookList.get(i), true);
                        }

                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                        // Forced because new rows change the total, and the unforced path would
                        // only show the old count.
                        fetchCountOfBook(true);
                    }
                } catch (Exception ex){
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
                    String bookTypeMode = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                    String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                    boolean isSortByTime = SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType;
                    DownloadedBookRepository bookRepository = new DownloadedBookRepository(activity.getApplicationContext());
                    // Always page 0, and the page field is not touched, so later load-more
                    // requests carry on from the page they had reached.
                    Page<RealmDownloadedBook> bookFilterByMode = bookRepository.filterBy(0, getPageSize(), bookTypeMode, lang, isSortByTime);
                    List<Book> bookList = convertRealmBookToBook(bookFilterByMode.getRows());

                    Message m =  new Message();
                    if(bookList.size() > 0){
                        m.what = 0;
                    }
                    else {
                        m.what = 1;
                    }
                    m.obj = bookList;
                    fetchNewsDone.sendMessage(m);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });
        t.start();
    }

    private void addDataItem(Book newItem, boolean addToFirst){
        // Skips duplicates by equals, so pages that overlap, or a refresh that returns rows
        // already listed, add nothing twice.
        if(dataList == null || dataList.contains(newItem)){
            return;
        }

        if(addToFirst){
            dataList.add(0, newItem);
        }
        else {
            dataList.add(newItem);
        }
    }

    /**
     * Keeps the input order, so addToFirst true reverses the batch; onRefresh feeds items one at a
     * time in reverse to avoid that.
     */
    private void addDataItem(List<Book> newList, boolean addToFirst){
        for(Book item : newList){
            addDataItem(item, addToFirst);
        }
    }

    /**
     * Safe to call from a worker thread because the change is posted to the UI thread. Any
     * exception from posting is ignored.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception ignored){

        }
    }

    /**
     * Each stored row holds the book as JSON; it is parsed into a Book and given the row's total
     * size as its local size. A null or empty input gives a new empty list.
     */
    private List<Book> convertRealmBookToBook(List<RealmDownloadedBook> list) throws Exception{
        if(CollectionUtils.isEmpty(list)){
            return new ArrayList<>();
        }

        List<Book> returnList = new ArrayList<>();
        for (RealmDownloadedBook b: list) {
            Book book = JsonUtils.jsonToObject(b.getBookData(), new TypeToken<Book>() {});
            book.setLocalSize(b.getTotalSize());
            returnList.add(book);
        }

        return returnList;
    }

    private int getPageSize(){
        try{
            getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        }
        catch (Exception ex){
            return Const.PAGE_SIZE_10;
        }
    }

    /**
     * Redraws the list from dataList and forces a fresh count, so the total shown matches after a
     * deletion.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookDownloadEvent event) {
        try{
            showResult(true);
            fetchCountOfBook(true);
        }
        catch (Exception ex){
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileDeletedEvent event) {
        // A deleted file may change any page, so the whole list is cleared and loaded again.
        this.clearAndRefetch();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the subscribers here run only while
        // the fragment is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    private void checkMoveToTopBtn() {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    recyclerView.scrollToPosition(0);
                    // The button is hidden on the main looper 2000 ms after the jump, not at once.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                btnMoveToTop.setVisibility(View.GONE);
                            }
                            catch (Exception ex){
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }, 2000);
                }
                catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        };

        btnMoveToTop.setOnClickListener(onClick);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false only when the list is already at the top, where the
            // button is not needed.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            }
            else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closing the filter dialog reloads with whatever settings it left behind, the same as
        // onFilterApply.
        this.clearAndRefetch();
    }

    @Override
    public void onFilterApply() {
        this.clearAndRefetch();
    }

    private void clearAndRefetch() {
        try{
            // fetchDataList sets page back to 0 on its worker thread before querying, so load-more
            // continues from page 1 either way.
            page = 1;
            lastDocument = null;
            dataList.clear();
            countOfBooks = 0;

            // Tells the adapter at once, so the grid empties before the new rows arrive.
            recyclerViewAdapter.notifyDataSetChanged();
            this.fetchDataList();
            this.fetchCountOfBook(true);
        }
        catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
