/*
 * Shows a grid of public user collections matching a search, plus a wrapping list of the
 * most-starred collection keywords when no search is active. Both lists load on background threads
 * and post their results back to the UI thread. A SearchEvent for this fragment's tab calls the
 * public fetchDataList, which rebuilds the views, resets paging, clears results only when the
 * criteria changed, and fetches the first page. Scrolling to the bottom then fetches further
 * pages, using the last returned document as a cursor. Result lists, counters, criteria, tab,
 * adapters and saved scroll state are static, so they outlive the view, are shared by every
 * instance, and let onResume redraw without refetching.
 */
package com.nortazo.orange.ui.search.collection;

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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserKeyword;
import com.nortazo.orange.model.event.OnClearSearchKeywordEvent;
import com.nortazo.orange.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.orange.model.event.SearchEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.RealtimeKeywordServiceFactory;
import com.nortazo.orange.ui.activity.publiccollection.listview.UserCollectionAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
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

public class SearchCollectionFragment extends Fragment {

    private SearchCollectionViewModel viewModel;

    private RecyclerView recyclerView;
    private RecyclerView recyclerViewTopKeyword;

    /**
     * Kept across view recreation: onResume redraws from it, and the private fetchDataList sends a
     * request only while it is empty.
     */
    private static List<UserCollection> dataList = new ArrayList<>();
    /**
     * Page number of the last requested result page; set to 1 by each search and incremented
     * before each load-more request.
     */
    private static int page = 1;

    private static List<UserKeyword> dataListTopKeyword = new ArrayList<>();
    private static int pageTopKeyword = 1;

    private static UserCollectionAdapter dataAdapter;

    /**
     * Scroll position saved in onPause and applied to the new grid layout manager at the end of
     * initDataList.
     */
    private static Parcelable dataListState;

    private static RecyclerView.LayoutManager dataRecyclerViewLayoutManager;

    /**
     * Tab number this fragment answers to; SearchEvent and OnClearSearchKeywordEvent compare their
     * tab with it. Being static, the last value passed to the int constructor applies to every
     * instance.
     */
    private static int assignTab;

    private Activity activity;

    private LinearLayout layoutSearchResult;

    private LinearLayout layoutTopKeyword;
    private LinearLayout layoutTopKeywordParent;

    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;

    private TextView txtNoData;

    /**
     * Criteria of the results currently held; the public fetchDataList compares new criteria with
     * these to decide whether to clear dataList.
     */
    private static SearchMode searchMode;
    private static SearchSortType searchSortType;

    /**
     * Null or blank means no search is active, which inSearchMode uses to decide whether the top
     * keywords are shown.
     */
    private static String keyword;
    private View root;

    /**
     * Cursor passed to the search service so the next request continues after this document; null
     * starts from the first result.
     */
    private DocumentSnapshot lastDocument = null;

    /**
     * True while a load-more thread runs, so further bottom-scroll events start no second request;
     * cleared on the main thread through the handler in initDataList.
     */
    private boolean isLoadingMore = false;

    private DocumentSnapshot lastDocumentTopKeyword = null;

    private static TopKeywordAdapter topKeywordAdapter;

    private Gson gson = new Gson();

    /**
     * Leaves assignTab untouched, so an instance made this way answers to the tab last given to
     * the int constructor, or 0 if none was.
     */
    public SearchCollectionFragment() {
    }

    public SearchCollectionFragment(int fromTab) {
        assignTab = fromTab;
    }

    /**
     * Only inflates the layout and captures the activity; views are wired later by onResume or by
     * a search, both of which call initTopKeyword and init.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(SearchCollectionViewModel.class);
        root = inflater.inflate(R.layout.fragment_search_collection, container, false);

        activity = getActivity();

        return root;
    }

    /**
     * Called on every resume and every search, so each call replaces the grid's layout manager,
     * adapter and scroll listener.
     */
    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);

        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        initDataList(root);

        initHistoryHint(root);
    }

    public boolean hasData() {
        return !dataList.isEmpty();
    }

    /**
     * With fetch true (after a search) an empty list shows the no-data text and hides the top
     * keywords. With fetch false (resume, load-more, clear) the no-data text keeps its state, and
     * top keywords appear only when no keyword is set.
     */
    private void showResult(boolean fetch) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (fetch) {
                txtNoData.setVisibility(View.VISIBLE);
                layoutTopKeywordParent.setVisibility(View.GONE);
            } else {
                layoutTopKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
            }
        } else {
            dataAdapter.setDataList(dataList);
            // Dropping pooled row views makes every row be created and bound again from the new
            // list.
            recyclerView.getRecycledViewPool().clear();
            dataAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (fetch) {
                txtNoData.setVisibility(View.GONE);
            }
            layoutTopKeywordParent.setVisibility(View.GONE);
        }

    }

    private void initDataList(final View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Four columns on tablets, two otherwise.
        int numberOfColumns = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, numberOfColumns);
        recyclerView.setLayoutManager(gridLayoutManager);

        dataAdapter = new UserCollectionAdapter(activity, dataList);
        recyclerView.setAdapter(dataAdapter);

        dataRecyclerViewLayoutManager = recyclerView.getLayoutManager();

        // The no-arg Handler binds to the looper of the calling thread, which is the main thread
        // on the resume and event paths, so handleMessage can touch views. The load thread's
        // finally block sends to it, hiding the spinner and clearing the flag whether the request
        // succeeded or failed.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        // Drops the listener added by a previous init call so one bottom-scroll starts at most one
        // request.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the list cannot scroll further down, that
                // is, the bottom has been reached. No new load starts while one is running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // Scrolled to bottom: load the next page.

                    new Thread() {
                        public void run() {
                            try {
                                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                                final Page<UserCollection> rows;
                                // ++page increments before the call: after the first search loaded
                                // page 1, the first load-more requests page 2 with the cursor from
                                // page 1.
                                if (SearchSortType.BY_FAVOURITE == searchSortType) {
                                    rows = newsSearchService.searchUserCollectionMostStar(keyword, null, PublicAccessEnum.public_mode,
                                            ++page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                                } else {
                                    rows = newsSearchService.searchUserCollectionNewest(keyword, null, PublicAccessEnum.public_mode,
                                            ++page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                                }
                                // The cursor moves only when the page has rows, so an empty page
                                // leaves it on the last known document.
                                if (rows.getRows().size() > 0) {
                                    lastDocument = rows.getLast();
                                }

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // addDataItem skips rows already in the list, so
                                        // overlapping pages add no duplicates.
                                        addDataItem(rows.getRows(), false);
                                        dataAdapter.notifyDataSetChanged();

                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        try {
            if (null != dataListState) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Requires non-null arguments, since each is dereferenced. Keyword comparison ignores case:
     * after "cat", searching "Cat" with the same mode and sort keeps the list, and the private
     * fetchDataList then returns without a request; "dog" clears it and fetches anew.
     */
    public void fetchDataList(final String searchKeyword, final SearchMode searchMode, final SearchSortType searchSortType) {
        initTopKeyword(root);
        init(root);
        // Paging restarts even when the list is kept.
        page = 1;
        lastDocument = null;
        if (
                !searchKeyword.equalsIgnoreCase(keyword)
                        || !searchMode.equals(SearchCollectionFragment.searchMode)
                        || !searchSortType.equals(SearchCollectionFragment.searchSortType)
        ) {
            dataList.clear();
        }
        keyword = searchKeyword;
        SearchCollectionFragment.searchMode = searchMode;
        SearchCollectionFragment.searchSortType = searchSortType;
        fetchDataList(searchMode, searchSortType);
    }

    /**
     * Runs the first-page request off the main thread after hiding the other panels and showing
     * the spinner. The finally block then hides the spinner and shows the result layout.
     */
    private void fetchDataList(final SearchMode searchMode, final SearchSortType searchSortType) {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        layoutTopKeywordParent.setVisibility(View.GONE);
        layoutSearchResult.setVisibility(View.GONE);
        progressSearchResult.setVisibility(View.VISIBLE);
        txtNoData.setVisibility(View.GONE);

        new Thread() {
            public void run() {
                try {
                    // A null network skips the request and shows a dialog; the finally block still
                    // runs and hides the spinner.
                    NetworkInfo activeNetwork = getNetwork(getActivity());
                    if (activeNetwork == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Also reset here so the first-page request always asks for page 1.
                    page = 1;

                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    final Page<UserCollection> rows;
                    if (SearchSortType.BY_FAVOURITE == searchSortType) {
                        rows = newsSearchService.searchUserCollectionMostStar(keyword, null, PublicAccessEnum.public_mode,
                                page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                    } else {
                        rows = newsSearchService.searchUserCollectionNewest(keyword, null, PublicAccessEnum.public_mode,
                                page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                    }
                    boolean hasData = rows.getRows().size() > 0;
                    if (hasData) {
                        lastDocument = rows.getLast();

                        // The keyword is reported for saving only when the search found something.
                        EventBusUtils.post(new OnSaveSearchKeywordEvent(keyword, KeywordTypeEnum.collection));
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItem(rows.getRows(), false);
                            dataAdapter.notifyDataSetChanged();

                            // Passing true lets an empty result show the no-data text.
                            showResult(true);
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        // Errors raised while posting this final UI update are ignored.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                layoutSearchResult.setVisibility(View.VISIBLE);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {}
                }
            }
        }.start();
    }

    /**
     * Tapping the guide button shows a tooltip whose text is looked up by resource name; any
     * failure while wiring the button is ignored.
     */
    private void initHistoryHint(View root) {
        try {
            final ImageView btnGuideTop = root.findViewById(R.id.btnGuideTop);
            btnGuideTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TooltipUtils.show(activity, btnGuideTop, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_search_history_hint"));
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Returns the active network info, or null when there is none; callers treat null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Looks up the keyword panels and rebuilds the keyword list; called on every resume and every
     * search.
     */
    private void initTopKeyword(View root) {
        layoutTopKeyword = root.findViewById(R.id.layoutTopKeyword);
        layoutTopKeywordParent = root.findViewById(R.id.layoutTopKeywordParent);
        initDataListTopKeyword(root);
    }

    /**
     * Hides the keyword block when the list is empty; otherwise rebinds the adapter and clears its
     * view pool so every chip is bound again.
     */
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

    private void initDataListTopKeyword(final View root) {
        recyclerViewTopKeyword = root.findViewById(R.id.recyclerViewTopKeyword);

        // Wrapping flexbox lets keyword chips flow onto new lines instead of one long row.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(activity);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);

        recyclerViewTopKeyword.setLayoutManager(flexboxLayoutManager);

        topKeywordAdapter = new TopKeywordAdapter(activity, dataListTopKeyword);
        recyclerViewTopKeyword.setAdapter(topKeywordAdapter);

        fetchDataListTopKeyword();
    }

    /**
     * Fetches only while the keyword list is empty. It reads the keywords from a cache valid for
     * one hour, and on a miss asks for up to 40 most-starred collection keywords and stores them
     * under the same cache key.
     */
    private void fetchDataListTopKeyword() {
        if (!CollectionUtils.isEmpty(dataListTopKeyword)) {
            return;
        }

        layoutTopKeyword.setVisibility(View.GONE);

        new Thread() {
            public void run() {
                try {
                    pageTopKeyword = 1;

                    // Top keywords are cached for an hour before being fetched again
                    String cacheIdentity = "LAST_DATA_TOP_KEYWORDS" + "_" + KeywordTypeEnum.collection.name();
                    Page<UserKeyword> rows = BookCacheService.getInstance().loadCacheData(
                            activity, cacheIdentity, Const._1_HOUR,
                            new TypeToken<List<UserKeyword>>(){}
                    );
                    // A null return is taken as a cache miss, so the keywords are fetched from the
                    // service.
                    if (null == rows) {
                        rows = RealtimeKeywordServiceFactory.pickService()
                                .searchMostStar(KeywordTypeEnum.collection, Const.PAGE_SIZE_40);
                        if (rows.getRows().size() > 0) {
                            lastDocumentTopKeyword = rows.getLast();
                        }

                        BookCacheService.getInstance().saveCacheData(activity, cacheIdentity, rows.getRows());
                    }

                    final List<UserKeyword> keywordRows = rows.getRows();

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // addDataItemKeyword skips keywords already present, so repeated loads
                            // add no duplicates.
                            addDataItemKeyword(keywordRows, false);
                            topKeywordAdapter.notifyDataSetChanged();

                            showResultTopKeyword();
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                layoutTopKeyword.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {}
                }
            }
        }.start();
    }

    /**
     * Saves the grid's scroll position so the grid built on the next resume can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (null != dataRecyclerViewLayoutManager) {
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds both lists' views and redraws them from the static data; the keyword fetch inside
     * initTopKeyword sends a request only if the keyword list is empty.
     */
    @Override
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
     * Ignores an item equal to one already listed; headPosition true inserts at the front,
     * otherwise appends. Each check scans the whole list.
     */
    private void addDataItem(UserCollection item, boolean headPosition) {
        if (dataList == null || dataList.contains(item)) {
            return;
        }
        if (headPosition) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Keeps the order of items; with headPosition true each item goes to the front, so the batch
     * ends up reversed.
     */
    private void addDataItem(List<UserCollection> items, boolean headPosition) {
        for (final UserCollection item : items) {
            addDataItem(item, headPosition);
        }
    }

    /**
     * Same duplicate rule and placement as addDataItem, applied to the keyword list.
     */
    private void addDataItemKeyword(UserKeyword item, boolean headPosition) {
        if (dataListTopKeyword == null || dataListTopKeyword.contains(item)) {
            return;
        }
        if (headPosition) {
            dataListTopKeyword.add(0, item);
        } else {
            dataListTopKeyword.add(item);
        }
    }

    private void addDataItemKeyword(List<UserKeyword> items, boolean headPosition) {
        for (final UserKeyword item : items) {
            addDataItemKeyword(item, headPosition);
        }
    }

    /**
     * Delivered on the main thread; only events for this fragment's tab start a search.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        try {
            int fromTab = event.getFromTab();
            if (fromTab == assignTab) {
                fetchDataList(event.getKeyword(), event.getSearchMode(), event.getSearchSortType());
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clearing happens before the tab check, so results, paging and keyword are reset for every
     * instance. Only the matching tab redraws, and with the keyword now null it shows the top
     * keywords.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearSearchKeywordEvent event) {
        try {
            page = 1;
            lastDocument = null;
            keyword = null;
            dataList.clear();
            notifyDataSetChanged();

            int fromTab = event.getFromTab();
            if (fromTab == assignTab) {
                showResult(false);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * True once a non-blank keyword has been searched; the clear event sets it back to false.
     */
    private boolean inSearchMode() {
        return StringUtils.isNotBlank(keyword);
    }

    /**
     * Exceptions are logged and swallowed, for instance when no adapter exists yet because no view
     * has been initialised.
     */
    private void notifyDataSetChanged() {
        try {
            dataAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Registering here and unregistering in onStop means events arrive only while the fragment is
     * started.
     */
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
}
