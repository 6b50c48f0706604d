/*
 * Shows one author's books in a grid and keeps them in dataList, which every load path fills
 * through addDataItem so that books already present are skipped. onResume fills an empty list
 * once, from a one-hour cache or from the most-starred query. Reaching the bottom of the grid
 * requests the next most-starred page, using page and lastDocument as the cursor, and
 * pull-to-refresh fetches the newest first page and inserts its books at the top. Network calls
 * run on plain threads, and list and view changes go back to the UI thread through runOnUiThread
 * or through Handlers created on the main thread.
 */
package com.nortazo.orange.ui.activity.authordetail.book;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of one author's books. The first load comes from the cache or the most-starred query,
 * scrolling to the bottom appends its next pages, and pull-to-refresh prepends the newest page.
 */
public class BookRelatedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private BookRelatedViewModel viewModel;

    //VIEW
    private Activity activity;
    private View root;
    private ProgressBar progressSearchResult;
    private AlertDialog progressDialog;
    private LinearLayout layoutSearchResult;

    //RECYCLERVIEW
    private RecyclerView recyclerView;
    private FavouriteAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private ProgressBar progressLoadMore;
    /**
     * Grid scroll state saved in onPause and applied again by initDataList when this fragment
     * instance inflates its view again, so the user returns to the same position.
     */
    private Parcelable recyclerViewState;

    //TEXTVIEW
    private TextView txtNoData;

    //SWIPE REFRESH
    private SwipeRefreshLayout swipeLayout;

    //ATTRIBUTE
    private int page = 1;
    /**
     * Set only by the one-argument constructor; the cache key and all three queries use its id.
     */
    private Author author;
    /**
     * Cursor from the latest non-empty most-starred page, passed back to the service so the next
     * page can follow it; an empty page leaves it unchanged.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Same list object handed to the adapter, so adding to it and calling notifyDataSetChanged is
     * enough to redraw the grid.
     */
    private List<Book> dataList = new ArrayList<>();
    /**
     * Lets only one load-more thread run at a time; it is set on the UI thread and cleared by
     * loadMoreHandler.
     */
    private boolean isLoadingMore = false;
    private Gson gson = new Gson();

    //**************** START:CONSTRUCTOR ****************
    public BookRelatedFragment() {

    }

    public BookRelatedFragment(Author author) {
        this.author = author;
    }
    //**************** END:CONSTRUCTOR ****************

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(BookRelatedViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_related, container, false);
        activity = getActivity();

        init(root);
        return root;
    }

    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        //SWIPE REFRESH
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        initDataList(root);

        // Called before any fetch with false, so the result layout is hidden while the list is
        // empty but the no-data text is not shown yet.
        showResult(false);
    }

    /**
     * Only showNoData decides whether txtNoData is touched at all; fetchDataList passes true after
     * the first load, while load-more and refresh pass false and leave the text as it was.
     */
    private void showResult(boolean showNoData) {
        //IF HAS NO DATA TO DISPLAY
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        }
        //IF HAS DATA TO DISPLAY
        else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        //LIST ALL BOOKS
        recyclerView = root.findViewById(R.id.recyclerView);
        // The column count comes from UIUtils and depends on the activity it is given.
        int numOfList = UIUtils.calcNumOfItemsFavourite(activity);
        NoCrashGridLayoutManager manager = new NoCrashGridLayoutManager(activity, numOfList);
        recyclerView.setLayoutManager(manager);
        recyclerViewAdapter = new FavouriteAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        @SuppressLint("HandlerLeak")
        Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);

                //LOAD MORE WHEN REACHING THE BOTTOM
                if (!rv.canScrollVertically(1) && !isLoadingMore) {
                    // Set before the thread starts so that further state changes during the
                    // request do not start a second one.
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        public void run() {
                            try {
                                Page<Book> result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchBookMostStar(null, author.getId(), null, ++page, Const.PAGE_SIZE_10, lastDocument);
                                final List<Book> rows = result.getRows();
                                if (result.getRows().size() > 0) {
                                    lastDocument = result.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends at the end; books already in the list are
                                        // dropped by addDataItem.
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        //LOAD LAST POSITION
        try {
            // Saved state exists only after onPause, so this applies only when the view is rebuilt
            // for the same fragment instance.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when there is no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        return ((ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                //LOG LAST POSITION
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once unless the list is still empty.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // A new dialog is created for each fetch and dismissed in the finally block.
        progressDialog = new SpotsDialog(activity, R.style.Custom);

        //SHOW PROGRESS WHEN GET DATA
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    if (getNetwork(getActivity()) == null) {
                        progressDialog.dismiss();
                        //SHOW DIALOG: NO INTERNET
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        //SHOW RESULT
                        page = 1;
                        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // Per-author key: author id "a1" gives "LAST_DATA_RELATED_TOP_AUTHOR_a1".
                        String cacheKey = "LAST_DATA_RELATED_TOP_" + RelatedTypeEnum.AUTHOR.name() + "_" + author.getId();
                        // Const._1_HOUR and a TypeToken for List<Book> are passed so the stored
                        // rows can be read back as books; a null result sends the code to the
                        // service instead.
                        Page<Book> result = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR, new TypeToken<List<Book>>() {
                        });
                        if (result == null) {
                            result = service.searchBookMostStar(null, author.getId(), null, page, Const.PAGE_SIZE_10, lastDocument);
                            if (result.getRows().size() > 0) {
                                lastDocument = result.getLast();
                            }
                            // Only the rows are cached, not the cursor.
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, result.getRows());
                        }
                        final List<Book> rows = result.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // The only call that passes true, so only an empty first load can
                                // show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs after both branches and after exceptions; this is a worker thread, so
                    // the spinner is hidden through hideProgressBar, which posts to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        @SuppressLint("HandlerLeak")
        Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Book> dataList = (List<Book>) msg.obj;
                        // Walking backwards and inserting each book at index 0 keeps the fetched
                        // order: fetched [A,B,C] with list [X] gives [C,X], then [B,C,X], then
                        // [A,B,C,X]. Books already present are skipped and keep their place.
                        for (int i = dataList.size() - 1; i >= 0; i--) {
                            addDataItem(dataList.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //FETCH NEWEST BOOKS
                    Page<Book> result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchBookNewest(null, author.getId(), null, 1, Const.PAGE_SIZE_10, null);
                    Message message = new Message();
                    message.what = result.getRows().size() > 0 ? 0 : 1;
                    message.obj = result.getRows();
                    fetchNewsDone.sendMessage(message);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // Sends what 1 on failure so the handler still stops the refresh spinner.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    private void addDataItem(Book book, boolean atTop) {
        // Duplicates are found with List.contains, so Book.equals decides what counts as the same
        // book.
        if (dataList == null || dataList.contains(book)) {
            return;
        }
        if (atTop) {
            //WHEN USER PULLS DOWN TO REFRESH
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    /**
     * The parameter hides the dataList field; each item goes through the single-book overload,
     * which does the duplicate check.
     */
    private void addDataItem(List<Book> dataList, boolean atTop) {
        for (Book item : dataList) {
            addDataItem(item, atTop);
        }
    }

    private void hideProgressBar(final ProgressBar progress) {
        try {
            // Posts to the UI thread so that worker threads can call this; any exception from
            // posting is ignored.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

}
