/*
 * Shows a book search tab: a wrapped list of top book keywords, loaded from a one-hour cache or
 * the keyword service, and, once a SearchEvent for this fragment's tab arrives, a paged book list
 * from the Firebase-backed search service. Network work runs on plain threads, and each result is
 * posted back with runOnUiThread before the shared lists and views are touched. Results, filters,
 * page number and scroll state live in static fields, so a repeated search with the same keyword
 * and filters reuses the rows already fetched instead of calling the service again. Views must be
 * bound in order: initTopKeyword before init, and both before any showResult, which onResume and
 * fetchDataList(SearchEvent) both follow. Reaching the bottom of the list loads the next page,
 * using the last document of the previous page as the cursor.
 */
package com.nortazo.orange.ui.search.book;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.SearchBookLang;
import com.nortazo.orange.model.SearchBookTypeMode;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.model.UserKeyword;
import com.nortazo.orange.model.event.OnClearSearchKeywordEvent;
import com.nortazo.orange.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.orange.model.event.OnSaveSearchKeywordFailedEvent;
import com.nortazo.orange.model.event.SearchEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.RealtimeKeywordServiceFactory;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.home.recent.listview.RecentAdapter;
import com.nortazo.orange.ui.search.book.listview.TopKeywordAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.TooltipUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Book search tab. It shows top keywords until a search runs, then a paged book list filtered by
 * book type and language and sorted by favourites or by time, as the search box's filters say.
 * Most fields are static, so they are shared by every instance and outlive the view.
 */
public class SearchBookFragment extends Fragment {

    private SearchBookViewModel viewModel;
    private View root;
    private LinearLayout layoutSearchResult;
    private LinearLayout layoutTopKeywordParent;
    private LinearLayout layoutTopKeyword;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewTopKeyword;
    private TextView txtNoData;
    private ProgressBar progressSearchResult, progressLoadMore;

    private Activity activity;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    private RecentAdapter dataAdapter;

    /**
     * Scroll position of the book list, saved in onPause and restored in initDataList, so it
     * survives a recreated view.
     */
    private static Parcelable dataListState;

    /**
     * The last search's parameters. search() reads them, and fetchDataList(SearchEvent) compares
     * them with each new event to decide whether the cached rows still apply.
     */
    private static String keyword;
    private static SearchMode searchMode;
    private static SearchBookTypeMode searchBookTypeMode;
    private static SearchBookLang searchLang;
    private static SearchSortType searchSortType;

    /**
     * Shared with the adapter. It is cleared only when the search parameters change or a clear
     * event arrives, so rows survive view recreation.
     */
    private static List<Book> dataList = new ArrayList();
    /**
     * Starts at 1 for a new search and is pre-incremented for each load-more, including loads that
     * fail.
     */
    private static int page = 1;
    /**
     * Paging cursor passed to the service. Unlike page it is an instance field, so a new instance
     * starts again at null.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Guards against overlapping load-more threads. It is set on the UI thread and cleared through
     * the handler.
     */
    private boolean isLoadingMore = false;

    private TopKeywordAdapter topKeywordAdapter;
    private static List<UserKeyword> dataListTopKeyword = new ArrayList();
    private static int pageTopKeyword = 1;
    private DocumentSnapshot lastDocumentTopKeyword = null;

    /**
     * Static, so the value from the most recently constructed instance is the one every instance
     * compares with event.getFromTab().
     */
    private static int assignTab;
    private Gson gson = new Gson();

    public SearchBookFragment() {
    }

    public SearchBookFragment(int assignTab) {
        SearchBookFragment.assignTab = assignTab;
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(SearchBookViewModel.class);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_search_book, container, false);
        // Cached for the background threads, which need it for runOnUiThread and the cache
        // service.
        activity = getActivity();

        return root;
    }

    /**
     * Called on every resume and every search, so each call builds a new adapter over the same
     * static dataList.
     */
    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        initDataList(root);
        initHistoryHint(root);
    }

    /**
     * Example: an empty list with showNoData true shows the no-data text and hides the keywords.
     * An empty list with false shows the keywords only when no keyword is set. A non-empty list
     * shows the rows and hides the keywords either way.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
                layoutTopKeywordParent.setVisibility(View.GONE);
            } else {
                layoutTopKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
            }
        } else {
            dataAdapter.setDataList(dataList);
            dataAdapter.setShowTime(searchSortType == SearchSortType.BY_TIME);
            dataAdapter.setShowFavourite(searchSortType != SearchSortType.BY_TIME);
            // Dropping the pooled item views makes every row bind again with the current time and
            // favourite flags.
            recyclerView.getRecycledViewPool().clear();
            dataAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
            layoutTopKeywordParent.setVisibility(View.GONE);
        }
    }

    private void initDataList(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        // A span count of 1 gives a single-column list.
        RecyclerView.LayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        dataAdapter = new RecentAdapter(activity, dataList);
        recyclerView.setAdapter(dataAdapter);
        dataRecyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the UI thread during init, so handleMessage runs there and may touch the
        // progress view.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        // init runs repeatedly, so without this the listeners would pile up and each would start
        // its own load.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // False means the bottom is reached. A scroll-state change at the bottom starts
                // another load unless one is already running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // Example: after the first fetch page is 1 and lastDocument is the
                                // tenth row, so the first bottom scroll requests page 2 starting
                                // after that row.
                                final Page<Book> moreMostStar = search(++page);
                                // An empty page leaves the cursor on the last known row.
                                if (moreMostStar.getRows().size() > 0) {
                                    lastDocument = moreMostStar.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Rows are appended and duplicates already in the list are
                                        // skipped.
                                        addDataItem(moreMostStar.getRows(), false);
                                        dataAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Sent from finally, so the loading flag resets after success and
                                // after an exception alike.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        // A failed restore is only logged, and the list keeps its default position.
        try {
            if (dataListState != null) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Entry point for a SearchEvent. Views and top keywords are bound first because the private
     * fetch touches them. Cached results are kept when the keyword matches ignoring case and the
     * mode and all three filters are equal.
     */
    private void fetchDataList(SearchEvent event) {
        // These locals shadow the statics, which is why the statics are reached through the class
        // name below.
        String keyword = event.getKeyword();
        SearchMode searchMode = event.getSearchMode();

        // Must precede init and the fetch, because both use layoutTopKeywordParent.
        initTopKeyword(root);

        init(root);
        // Example: after a search for "Cat", an event for "cat" with the same mode and filters
        // keeps the rows, and the fetch below then returns early without a network call.
        if (!keyword.equalsIgnoreCase(SearchBookFragment.keyword) || !searchMode.equals(SearchBookFragment.searchMode)
                || event.getSearchBookTypeMode() != searchBookTypeMode || event.getSearchBookLang() != searchLang
                || event.getSearchSortType() != searchSortType) {
            dataList.clear();
        }

        // Stored before the fetch because search() reads these statics rather than taking
        // parameters.
        SearchBookFragment.keyword = keyword;
        SearchBookFragment.searchMode = searchMode;
        searchBookTypeMode = event.getSearchBookTypeMode();
        searchLang = event.getSearchBookLang();
        searchSortType = event.getSearchSortType();
        fetchDataList(searchMode);
    }

    private void fetchDataList(SearchMode searchMode) {
        // A non-empty list means the cached rows are still valid for this search.
        if (!CollectionUtils.isEmpty(dataList)) return;
        page = 1;
        lastDocument = null;
        layoutTopKeywordParent.setVisibility(View.GONE);
        layoutSearchResult.setVisibility(View.GONE);
        progressSearchResult.setVisibility(View.VISIBLE);
        txtNoData.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                try {
                    // With no active network a dialog is shown and the thread returns, but finally
                    // still hides the spinner.
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }
                    page = 1;
                    final Page<Book> searchResult = search(page);
                    if (searchResult.getRows().size() > 0) {
                        lastDocument = searchResult.getLast();
                        // The keyword is reported for saving only when it found books. Otherwise a
                        // failure event is posted, both tagged as book keywords.
                        EventBusUtils.post(new OnSaveSearchKeywordEvent(keyword, KeywordTypeEnum.book));
                    } else {
                        EventBusUtils.post(new OnSaveSearchKeywordFailedEvent(keyword, KeywordTypeEnum.book));
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItem(searchResult.getRows(), false);
                            dataAdapter.notifyDataSetChanged();
                            showResult(true);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Runs on success, on error and on the offline return. The inner catch
                    // discards any failure to post to the UI thread.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                layoutSearchResult.setVisibility(View.VISIBLE);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }
        }.start();
    }

    /**
     * One page of books for the current keyword and filters: most favourited first, or newest
     * first when sorted by time. A null type or language means all of them.
     */
    private Page<Book> search(int page) throws Exception {
        // Both sort orders use the same provider and take the same arguments; only the method
        // differs.
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        String type = searchBookTypeMode == null ? null : searchBookTypeMode.getType();
        String lang = searchLang == null ? null : searchLang.getLangAsString();
        if (searchSortType == SearchSortType.BY_TIME) {
            // Results come PAGE_SIZE_10 rows at a time, continuing after lastDocument when it is
            // set.
            return service.searchBookNewest(keyword, null, null, type, lang, page, Const.PAGE_SIZE_10, lastDocument, searchMode);
        }
        return service.searchBookMostStar(keyword, null, null, type, lang, page, Const.PAGE_SIZE_10, lastDocument, searchMode);
    }

    /**
     * Any failure while wiring the hint button is swallowed, leaving the button without a tooltip.
     */
    private void initHistoryHint(View view) {
        try {
            ImageView btnGuideTop = view.findViewById(R.id.btnGuideTop);
            btnGuideTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TooltipUtils.show(activity, btnGuideTop, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_search_history_hint"));
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null when there is no active network, which the caller treats as offline.
     */
    private NetworkInfo getNetwork(Activity act) {
        ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    private void initTopKeyword(View view) {
        layoutTopKeyword = view.findViewById(R.id.layoutTopKeyword);
        layoutTopKeywordParent = view.findViewById(R.id.layoutTopKeywordParent);
        initDataListTopKeyword(view);
    }

    private void showResultTopKeyword() {
        if (CollectionUtils.isEmpty(dataListTopKeyword)) {
            layoutTopKeyword.setVisibility(View.GONE);
        } else {
            topKeywordAdapter.setDataList(dataListTopKeyword);
            recyclerViewTopKeyword.getRecycledViewPool().clear();
            topKeywordAdapter.notifyDataSetChanged();

            layoutTopKeyword.setVisibility(View.VISIBLE);
        }
    }

    private void initDataListTopKeyword(View view) {
        recyclerViewTopKeyword = view.findViewById(R.id.recyclerViewTopKeyword);
        // Wrapping lays the keywords out in rows that break onto new lines instead of one
        // scrolling line.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity());
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewTopKeyword.setLayoutManager(flexboxLayoutManager);
        topKeywordAdapter = new TopKeywordAdapter(activity, dataListTopKeyword);
        recyclerViewTopKeyword.setAdapter(topKeywordAdapter);

        // Called on every bind, but the fetch returns early once keywords are loaded.
        fetchDataListTopKeyword();
    }

    private void fetchDataListTopKeyword() {
        if (!CollectionUtils.isEmpty(dataListTopKeyword)) return;
        layoutTopKeyword.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                try {
                    pageTopKeyword = 1;

                    // One cache entry per keyword type, valid for Const._1_HOUR. A null result is
                    // treated as a miss.
                    final String cacheKey = "LAST_DATA_TOP_KEYWORDS_" + KeywordTypeEnum.book.name();
                    Page<UserKeyword> mostStarTopKeywords = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR, new TypeToken<List<UserKeyword>>() {
                    });
                    if (mostStarTopKeywords == null) {
                        // Only on a miss: up to PAGE_SIZE_40 keywords are fetched and their rows
                        // written back to the cache. A cache hit leaves lastDocumentTopKeyword
                        // unchanged.
                        mostStarTopKeywords = RealtimeKeywordServiceFactory.pickService().searchMostStar(KeywordTypeEnum.book, Const.PAGE_SIZE_40);

                        if (mostStarTopKeywords.getRows().size() > 0) {
                            lastDocumentTopKeyword = mostStarTopKeywords.getLast();
                        }

                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, mostStarTopKeywords.getRows());
                    }

                    // Copied into a final local so the UI runnable can read it.
                    final List<UserKeyword> keywordRows = mostStarTopKeywords.getRows();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItemKeyword(keywordRows, false);
                            topKeywordAdapter.notifyDataSetChanged();
                            showResultTopKeyword();
                        }
                    });
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Also runs when loading fails, so the keyword section is made visible
                    // regardless.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                layoutTopKeyword.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }
        }.start();
    }

    /**
     * Saved into the static field so a later view, or a new instance, can restore the position.
     */
    public void onPause() {
        super.onPause();
        try {
            if (dataRecyclerViewLayoutManager != null) {
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Rebinds views in the required order. Passing false keeps the no-data text as it was instead
     * of forcing it on.
     */
    public void onResume() {
        super.onResume();
        try {
            initTopKeyword(root);
            showResultTopKeyword();
            init(root);
            showResult(false);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Duplicates are skipped using Book.equals. Each add scans the whole list.
     */
    private void addDataItem(Book item, boolean addToTop) {
        if (dataList == null) return;
        if (dataList.contains(item)) return;
        if (addToTop) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Each item goes through the single-item overload, so duplicates within the batch are skipped
     * too.
     */
    private void addDataItem(List<Book> items, boolean addToTop) {
        for (Book item : items) {
            addDataItem(item, addToTop);
        }
    }

    /**
     * Same duplicate rule as the book list, relying on UserKeyword.equals.
     */
    private void addDataItemKeyword(UserKeyword item, boolean addToTop) {
        if (dataListTopKeyword == null) return;
        if (dataListTopKeyword.contains(item)) return;
        if (addToTop) {
            dataListTopKeyword.add(0, item);
        } else {
            dataListTopKeyword.add(item);
        }
    }

    private void addDataItemKeyword(List<UserKeyword> items, boolean addToTop) {
        for (UserKeyword item : items) {
            addDataItemKeyword(item, addToTop);
        }
    }

    /**
     * Delivered on the main thread. Events from other tabs are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        try {
            if (event.getFromTab() == assignTab) {
                fetchDataList(event);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Resets the static search state whatever tab sent the event, but updates this fragment's
     * views only when the tab matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearSearchKeywordEvent event) {
        try {
            page = 1;
            lastDocument = null;
            keyword = null;
            dataList.clear();
            notifyDataSetChanged();
            if (event.getFromTab() == assignTab) {
                txtNoData.setVisibility(View.GONE);
                showResult(false);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * A null or blank keyword, as after a clear, means top keywords may be shown.
     */
    private boolean inSearchMode() {
        return StringUtils.isNotBlank(keyword);
    }

    /**
     * Logs only the message when notifying fails, without the stack trace.
     */
    private void notifyDataSetChanged() {
        try {
            dataAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while the fragment is
        // stopped are not handled.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

}
