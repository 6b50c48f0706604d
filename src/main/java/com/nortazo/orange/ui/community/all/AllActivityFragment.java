/*
 * Shows a paged, pull-to-refresh list of public comments in a RecyclerView. Pages come from the
 * news search service on background threads, and results are handed back to the UI thread. The
 * list, adapter, RecyclerView, saved scroll state and paging cursor lastDocument are static, so
 * they outlive the view and every instance shares them. The first fetch in onResume only runs
 * while that list is empty. Scrolling to the bottom loads the page after lastDocument, a swipe
 * reloads page zero and prepends new items, and EventBus events, filter changes and dialog
 * dismissals prune, clear or refetch the list. Events are received only between onStart and
 * onStop.
 */
package com.nortazo.orange.ui.community.all;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.model.event.OnAddBlockedUserEvent;
import com.nortazo.orange.model.event.OnCleanAllCommunityEvent;
import com.nortazo.orange.model.event.OnDeleteBookmarkCommentEvent;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnOpenEditorCommentEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateMyCommentStatusEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.CommentCacheKey;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.bookdetail.comment.QuoteDialog;
import com.nortazo.orange.ui.activity.review.ReviewEditorActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.community.CommentDialog;
import com.nortazo.orange.ui.community.CommentFilterDialog;
import com.nortazo.orange.ui.community.CommentFilterDismissListener;
import com.nortazo.orange.ui.community.listview.CommentAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllActivityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener, CommentFilterDismissListener {
    private AllActivityViewModel viewModel;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private LinearLayout layoutSearchResult;
    private SwipeRefreshLayout swipeLayout;
    private TextView txtNoData;
    private FloatingActionButton btnAddComment;
    private FloatingActionButton btnMoveToTop;
    private View root;
    /**
     * Static, so every instance and every callback works on the RecyclerView of the most recently
     * created view.
     */
    public static RecyclerView recyclerView;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    private static CommentAdapter recyclerViewAdapter;
    private AlertDialog progressDialog;
    private Activity activity;
    private Fragment fragment;
    /**
     * Page index passed to searchComment. It is 0 for the first page and is pre-incremented by
     * each load-more; clearAndRefetch and logout reset it.
     */
    private int page = 0;
    /**
     * Lets only one load-more thread run at a time. The scroll listener sets it on the UI thread,
     * and the handler clears it after the thread ends, whether or not the load succeeded.
     */
    private boolean isLoadingMore = false;
    private Gson gson = new Gson();
    /**
     * Model list shared with the adapter. It is changed by addDataItem, clear and remove from
     * UI-thread callbacks.
     */
    public static List<Comment> dataList = new ArrayList<>();
    /**
     * Saved in onPause and restored in initDataList, so the scroll position survives the view
     * being recreated.
     */
    private static Parcelable recyclerViewState;
    /**
     * Cursor after the last row fetched from the service. It becomes non-null once a non-empty
     * page arrives, is passed to the next searchComment call and is part of the cache key.
     */
    public static DocumentSnapshot lastDocument = null;
    /**
     * Compared with OnShowCommentTypeFilterEvent so that only the matching tab opens the filter
     * dialog.
     */
    private int tabPosition;

    /**
     * Used when the framework recreates the fragment; tabPosition then stays 0.
     */
    public AllActivityFragment() {
    }

    public AllActivityFragment(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    /**
     * Builds the view and wires it through init. The activity and this fragment are kept in fields
     * for use from background threads and listeners.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(AllActivityViewModel.class);
        root = inflater.inflate(R.layout.fragment_community, container, false);
        activity = getActivity();
        fragment = this;

        init(root);

        return root;
    }

    /**
     * initDataList must run before showResult, because showResult uses the adapter and
     * RecyclerView that initDataList creates.
     */
    private void init(View root) {
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        btnAddComment = root.findViewById(R.id.btnAddComment);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        initDataList(root);
        showResult(false);
        checkMoveToTopBtn();
        checkAddComment(root);
    }

    /**
     * isSearching is true only from the initial fetch, so the "no data" text is shown or hidden
     * only then. An empty list hides the whole result layout.
     */
    private void showResult(boolean isSearching) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isSearching) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled pool makes every row be rebound from new views against the new
            // data.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isSearching) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates a new adapter each time the view is built, over the same static dataList.
     */
    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        // A grid with a span count of 1 lays the comments out as a single column.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);

        recyclerViewAdapter = new CommentAdapter(activity, dataList, true);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // A no-argument Handler binds to the looper of the thread that creates it; here that is
        // the UI thread running onCreateView. It resets the load-more state after the background
        // thread finishes.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                isLoadingMore = false;
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false at the bottom, or when the content does not fill
                // the view, so any scroll state change there starts a load.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        public void run() {
                            try {
                                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                                // The filter is read from CommentFilterDialog's static fields at
                                // load time, so a changed filter applies to the next page.
                                String type = CommentFilterDialog.searchType.getTypeAsString();
                                boolean orderByDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;

                                // Pre-increment: the first load-more after the initial page 0 asks
                                // for page 1, the next for page 2.
                                Page pagination = newsSearchService.searchComment(null, null, PublicAccessEnum.public_mode, type, orderByDesc, ++page, getPageSize(), lastDocument);
                                // The cursor moves only on a non-empty page. After an empty page,
                                // the next attempt repeats the same query from the same
                                // lastDocument.
                                if (pagination.getRows().size() > 0) {
                                    lastDocument = pagination.getLast();
                                }

                                // update UI
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends in order and skips rows already in the list
                                        // (equals-based).
                                        addDataItem(pagination.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs on success and on failure. Without it, isLoadingMore would
                                // stay true and no later page would ever load.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // Posted on every scroll state change, not only at the end. The OnScrollAtEndEvent
                // handler uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // Failure to restore the old scroll state is only logged, and the list stays at its
        // default position.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Scrolls to the first row, then hides the button 2000 ms later on the main looper.
     */
    private void checkMoveToTopBtn() {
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

    private void checkAddComment(View root) {
        btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users get an info toast and are sent to LoginActivity with empty
                // extras. Signed-in users get a new, non-cancelable CommentDialog.
                if (null == FirebaseAuth.getInstance().getCurrentUser()) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        Bundle params = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(params);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                } else {
                    CommentDialog dialog = new CommentDialog(activity, fragment);
                    dialog.setCancelable(false);
                    dialog.show(getChildFragmentManager(), "commentDialog");
                }
            }
        });
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network; fetchDataList treats that
     * as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        return ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // save last recyclerViewState
            if (recyclerViewLayoutManager != null) {
                // Kept in a static field so the next initDataList can restore it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fills the list on every resume, but fetchDataList does nothing unless the list is empty.
        fetchDataList();
    }

    private void fetchDataList() {
        // Only an empty list is fetched. clearAndRefetch and logout empty it first so a fetch can
        // happen.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Created here and dismissed in the finally block of the fetch thread.
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    // Offline: shows the no-internet dialog and queries nothing. The finally block
                    // still hides the progress bar.
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // The first fetch always requests page 0.
                        page = 0;
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        String type = CommentFilterDialog.searchType.getTypeAsString();
                        boolean orderByDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;

                        // The key combines mode, type, order and cursor. After clearAndRefetch,
                        // lastDocument is null, so the key equals the first-load key, and a cached
                        // page under 15 minutes old is reused.
                        String cacheKey = CommentCacheKey.getInstance().buildSearchCommentPublicKey(null, null, PublicAccessEnum.public_mode, type, orderByDesc, lastDocument);
                        Page pagination = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._15_MINUTES, new TypeToken<List<Comment>>() {
                        });
                        // On a cache miss, the service is queried, the cursor advances if rows
                        // came back, and the rows are cached. A cache hit leaves lastDocument
                        // unchanged.
                        if (pagination == null) {
                            pagination = newsSearchService.searchComment(null, null, PublicAccessEnum.public_mode, type, orderByDesc, page, getPageSize(), lastDocument);
                            if (pagination.getRows().size() > 0) {
                                lastDocument = pagination.getLast();
                            }
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, pagination.getRows());
                        }

                        // Kept final so the UI runnable can capture it.
                        final List<Comment> rows = pagination.getRows();

                        // update UI
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true lets an empty result show the "no data" text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on the background thread. hideProgressBar posts the visibility change
                    // to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Fetches the newest page 0 with a null cursor and leaves page and lastDocument untouched.
     * Only rows not already shown are merged in, at the top.
     */
    @Override
    public void onRefresh() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        // Walks backwards, inserting each row at index 0, so the fetched order is
                        // kept at the top. For rows [A, B, C], C goes in first, then B, then A,
                        // giving A, B, C, followed by the old items.
                        List<Comment> dataList = (List<Comment>) msg.obj;
                        for (int i = dataList.size() - 1; i >= 0; i--) {
                            addDataItem(dataList.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Stops the swipe spinner for what 0 and what 1 alike.
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    String type = CommentFilterDialog.searchType.getTypeAsString();
                    boolean orderByDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;

                    Page pagination = newsSearchService.searchComment(null, null, PublicAccessEnum.public_mode, type, orderByDesc, 0, getPageSize(), null);

                    // response message
                    Message message = new Message();
                    // what 1 marks an empty page or a failure; the handler then leaves the list
                    // unchanged.
                    message.what = pagination.getRows().size() > 0 ? 0 : 1;
                    message.obj = pagination.getRows();
                    handler.sendMessage(message);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Skips a comment the list already contains (by equals), so repeated pages or refreshes add no
     * duplicates. A refresh puts it at index 0; otherwise it is appended.
     */
    private void addDataItem(Comment data, boolean isRefresh) {
        if (dataList == null || dataList.contains(data)) {
            return;
        }

        if (isRefresh) {
            dataList.add(0, data);
        } else {
            dataList.add(data);
        }
    }

    private void addDataItem(List<Comment> data, boolean isRefresh) {
        for (Comment item : data) {
            addDataItem(item, isRefresh);
        }
    }

    /**
     * Posts the change to the UI thread; any exception from posting is discarded.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                return Const.PAGE_SIZE_10;
            }
        } catch (Exception e) {
        }

        return Const.PAGE_SIZE_10;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // Clears only when a cursor exists, that is, after a non-empty service page. page and
        // lastDocument are reset as well.
        if (lastDocument != null) {
            page = 0;
            lastDocument = null;
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        // Chooses the editor by comment type: reviews open ReviewEditorActivity with review and
        // book ids; quotes open QuoteDialog with a Book that carries only its id; anything else
        // opens CommentDialog.
        Comment data = event.getComment();
        if (CommentType.review.equals(data.getType())) {
            try {
                Bundle params = new Bundle();
                params.putString("reviewId", data.getId());
                params.putString("bookId", data.getBookId());

                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(params);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        } else if (CommentType.quote.equals(data.getType())) {
            Book book = new Book();
            book.setId(data.getBookId());

            QuoteDialog dialog = new QuoteDialog(activity, book, event.getComment());
            dialog.setCancelable(false);
            // The activity is cast to FragmentActivity to reach its support fragment manager.
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "quoteEditDialog");
        } else {
            CommentDialog dialog = new CommentDialog(activity, fragment, event.getComment());
            dialog.setCancelable(false);
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentEditDialog");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowCommentTypeFilterEvent event) {
        try {
            // Every tab instance may be registered at once. Only the one whose position matches
            // opens the filter; a copy that the pager doesn't show (restored after a rotation)
            // opens none.
            if (event.getTabPosition() == tabPosition && isVisible()) {
                new CommentFilterDialog(getActivity(), fragment, false).show(getActivity().getSupportFragmentManager(), "commentFilterDialog");
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookmarkCommentEvent event) {
        try {
            // Finds the first row whose id matches and redraws only that row; the list itself is
            // not changed.
            int dataIndex = -1;
            for (int j = 0; j < dataList.size(); j++) {
                if (dataList.get(j).getId().equals(event.getCommentId())) {
                    dataIndex = j;
                    break;
                }
            }
            if (dataIndex != -1) {
                recyclerViewAdapter.notifyItemChanged(dataIndex);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBlockedUserEvent event) {
        try {
            // Matches are collected first and removed afterwards, so the index loop never walks a
            // list that is shrinking. Comments with no user are kept.
            List<Comment> removeList = new LinkedList<>();
            for (int i = 0; i < dataList.size(); i++) {
                Comment comment = dataList.get(i);
                if (comment.getUser() != null && comment.getUser().getId().equals(event.getBlockedUserId())) {
                    removeList.add(comment);
                }
            }

            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(removeList)) {
                for (Comment comment : removeList) {
                    // remove(Object) drops the first element equal to the comment.
                    dataList.remove(comment);
                }
                recyclerViewAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCleanAllCommunityEvent event) {
        try {
            // The full reset runs, so the list reloads from the first page under the current
            // filter.
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateMyCommentStatusEvent event) {
        try {
            // Handled the same way as OnCleanAllCommunityEvent: a full clear and reload.
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // fetchDataList reloads only when the list is empty, so dismissing a dialog refetches only
        // after the list was cleared.
        fetchDataList();
    }

    @Override
    public void onFilterApply() {
        // Filter changes require a reload from the first page under the new filter, which the full
        // reset provides.
        clearAndRefetch();
    }

    /**
     * The cursor and page are reset before the list is cleared, so fetchDataList builds its cache
     * key and query from the first page. Clearing is also what lets its empty-list check pass.
     */
    private void clearAndRefetch() {
        try {
            page = 0;
            lastDocument = null;

            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            fetchDataList();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
