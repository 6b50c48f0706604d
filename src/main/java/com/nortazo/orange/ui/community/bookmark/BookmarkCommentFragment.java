/*
 * Shows the signed-in user's bookmarked comments in a paged list that supports pull-to-refresh.
 * Each load runs on a worker thread. The worker asks the Firebase-backed search service for a page
 * of bookmark records, fetches the comments those records point to, and hands the rows to the UI
 * thread. There, addDataItem merges them into dataList and showResult updates the adapter and the
 * view visibility. The first load goes through a one-day cache keyed on user, filter and cursor.
 * Later pages follow the Firestore cursor in lastDocument and the page counter. EventBus events
 * and the filter dialog callbacks reset page, cursor and list, then load again.
 */
package com.nortazo.orange.ui.community.bookmark;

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
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserBookmarkComment;
import com.nortazo.orange.model.event.OnAddBookmarkCommentEvent;
import com.nortazo.orange.model.event.OnCleanBookmarkCommunityEvent;
import com.nortazo.orange.model.event.OnDeleteBookmarkCommentEvent;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.orange.model.event.OnUpdateMyCommentBookmarkStatusEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.CommentCacheKey;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.community.CommentFilterDialog;
import com.nortazo.orange.ui.community.CommentFilterDismissListener;
import com.nortazo.orange.ui.community.listview.CommentAdapter;
import com.nortazo.orange.utils.AppDialog;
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

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as its own swipe-refresh listener, dialog-dismiss listener and filter-apply listener, so
 * each of these user actions ends in one of the fragment's load paths.
 */
public class BookmarkCommentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener, CommentFilterDismissListener {

    private Activity activity;
    private Fragment fragment;
    private FloatingActionButton btnMoveToTop;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnAddComment;

    private BookmarkCommentViewModel viewModel;
    private View root;
    /**
     * Index of the last page requested. fetchDataList sets it to 0 and the scroll loader
     * pre-increments it, so the first scroll load asks for page 1.
     */
    private int page = 0;
    /**
     * Stops bottom-of-list loads from overlapping. It is set on the UI thread before the worker
     * starts and cleared by loadMoreHandler once the worker ends, whether or not the worker
     * failed.
     */
    private boolean isLoadingMore = false;
    /**
     * Firestore cursor: the last document of the most recent non-empty page. It is passed to the
     * next searchBookmarkComment call so that call continues after it, and null means start from
     * the beginning. It is also part of the cache key in fetchDataList.
     */
    public DocumentSnapshot lastDocument = null;

    /**
     * Backs the adapter and is shared by every loader. The loaders change it only inside
     * runOnUiThread or main-thread handlers, never directly from their worker threads.
     */
    public List<Comment> dataList = new ArrayList<>();
    private CommentAdapter recyclerViewAdapter;
    private AlertDialog progressDialog;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    public RecyclerView recyclerView;
    /**
     * Scroll position saved in onPause and applied in initDataList when the view is created again.
     */
    private Parcelable recyclerViewState;

    private Gson gson = new Gson();

    /**
     * Pager tab this instance belongs to. OnShowCommentTypeFilterEvent is matched against it, and
     * the no-argument constructor leaves it at 0.
     */
    private int tabPosition;

    public BookmarkCommentFragment() {
    }

    public BookmarkCommentFragment(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    /**
     * Stores activity before init runs, because initDataList builds the layout manager and the
     * adapter with it.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(BookmarkCommentViewModel.class);

        root = inflater.inflate(R.layout.fragment_community_bookmark, container, false);
        activity = getActivity();
        fragment = this;
        init(root);

        return root;
    }

    /**
     * initDataList must run before showResult, since showResult may call setDataList on the
     * adapter that initDataList creates.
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
        // When the view is created again, dataList may still hold rows, so this binds them again.
        // With an empty list it only hides the result layout and leaves the no-data text alone.
        showResult(false);
        checkMoveToTopBtn();
    }

    /**
     * Chooses between the result layout and the no-data text by whether dataList is empty.
     * showNoData controls only txtNoData: when it is false the text keeps its current visibility,
     * so scroll and refresh loads never change it. The non-empty branch binds the list again and
     * clears the recycled view pool, so no cached holder is reused in the full redraw.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // A grid with a span count of 1 lays the comments out as a single column.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);

        recyclerViewAdapter = new CommentAdapter(activity, dataList, true);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // This handler is created on the main thread, so handleMessage runs there. The worker's
        // finally block sends to it, so the spinner hides and the guard resets even after an
        // exception.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A false canScrollVertically(1) means the list is at its bottom. This runs on a
                // scroll state change there unless a load is already running; addDataItem skips
                // comments already in the list.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                final User user = UserService.getInstance().getCurrentUser();
                                final List<Comment> rows;
                                // A signed-out user gets an empty row list, so nothing is appended
                                // and only the spinner clears.
                                if (user == null) {
                                    Page<Comment> comments = new Page<>(0, Const.PAGE_SIZE_10);
                                    comments.setRows(new ArrayList<>());
                                    rows = comments.getRows();
                                } else {
                                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                    // Filter and sort order are read from static fields of
                                    // CommentFilterDialog at the moment of the load.
                                    String commentType = CommentFilterDialog.searchType.getTypeAsString();
                                    boolean orderByTimeDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType ? true : false;
                                    // ++page increments before the call. After fetchDataList's
                                    // page 0, the first scroll load requests page 1 and the next
                                    // one page 2. The same call also passes the lastDocument
                                    // cursor.
                                    Page<UserBookmarkComment> userBookmarkComments = service.searchBookmarkComment(user.getId(), commentType, orderByTimeDesc, ++page, getPageSize(), lastDocument);
                                    Page<Comment> comments = convertBookmarkCommentToComment(userBookmarkComments);
                                    // The cursor moves only when the page has rows. On an empty
                                    // result lastDocument stays at the previous last document,
                                    // while page has still been incremented.
                                    if (comments.getRows().size() > 0) {
                                        lastDocument = comments.getLast();
                                    }
                                    rows = comments.getRows();
                                }
                                // Rows are merged on the UI thread because dataList backs the
                                // adapter.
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
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, not only at the bottom. The
                // OnScrollAtEndEvent handler below uses it to set the move-to-top button's
                // visibility.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        // Restores the position saved in onPause. The layout manager was created just above, so
        // the saved state is applied to the new view.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Installs the button's click listener. A click jumps to the first item and hides the button
     * 2000 ms later on the main looper. A later scroll event can show the button again through the
     * OnScrollAtEndEvent handler.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    recyclerView.scrollToPosition(0);
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    try {
                                        btnMoveToTop.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            },
                            2000
                    );
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns the active network info, which is null when no network is active; fetchDataList
     * treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    /**
     * Saves the scroll position so a recreated view can restore it in initDataList.
     */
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
     * Loads on every resume. fetchDataList returns at once when dataList already holds rows, so
     * coming back to the tab does not reload.
     */
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    /**
     * Loads the first page only when dataList is empty. The worker checks the network, resets page
     * to 0, and looks up the cache with a one-day limit. On a miss it queries the service, moves
     * the cursor, and saves the rows under the key. The key includes lastDocument, so a load with
     * a null cursor and one with a cursor set use different cache entries.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    // Offline: the error dialog is shown on the UI thread, and page, cursor and
                    // list stay as they were. The finally block still hides the spinner.
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        page = 0;
                        final User user = UserService.getInstance().getCurrentUser();
                        Page<Comment> comments;
                        if (user == null) {
                            comments = new Page<>(0, Const.PAGE_SIZE_10);
                            comments.setRows(new ArrayList<>());
                        } else {
                            String commentType = CommentFilterDialog.searchType.getTypeAsString();
                            boolean orderByTimeDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType ? true : false;
                            final String cacheKey = CommentCacheKey.getInstance().buildSearchBookmarkCommentPrivateKey(user.getId(), commentType, orderByTimeDesc, lastDocument);
                            // A cache hit skips both the service and the cursor update.
                            // lastDocument keeps its value (null right after clearAndRefetch), and
                            // the next scroll load pages from there.
                            comments = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const.ONE_DAY,  new TypeToken<List<Comment>>(){});
                            if (comments == null) {
                                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                Page<UserBookmarkComment> userBookmarkComments = service.searchBookmarkComment(user.getId(), commentType, orderByTimeDesc, page, getPageSize(), lastDocument);
                                comments = convertBookmarkCommentToComment(userBookmarkComments);
                                if (comments.getRows().size() > 0) {
                                    lastDocument = comments.getLast();
                                }
                                // Only the rows list is written under the key; the one-day age
                                // limit is passed on the read side.
                                BookCacheService.getInstance().saveCacheData(activity, cacheKey, comments.getRows());
                            }
                        }
                        final List<Comment> rows = comments.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // showResult(true) lets an empty first page show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on success, failure and the offline branch alike, so the first-load
                    // spinner is always hidden, through the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Turns a page of bookmark records into a page of the comments they reference, keeping the
     * page index and size and passing a total of 0. An empty rows list returns an empty page
     * without querying comments.
     */
    private Page<Comment> convertBookmarkCommentToComment(Page<UserBookmarkComment> bookmarkComments) throws Exception {
        if (CollectionUtils.isEmpty(bookmarkComments.getRows())) {
            return new Page<>(new ArrayList<>(), bookmarkComments.getPage(), bookmarkComments.getPageSize(), 0L);
        }
        List<String> commentIds = new ArrayList<>();
        for (UserBookmarkComment bookmarkComment : bookmarkComments.getRows()) {
            commentIds.add(bookmarkComment.getCommentId());
        }
        List<Comment> comments = convertCommentIdToComment(commentIds);
        return new Page<>(comments, bookmarkComments.getPage(), bookmarkComments.getPageSize(), 0L);
    }

    /**
     * Fetches comments by id and returns them in the order of commentIds, not the order the
     * service returns them in. Ids with no returned comment are dropped. Example: ids [a, b, c]
     * with the service returning [c, a] gives [a, c]. A duplicate id would yield the same comment
     * twice; addDataItem later keeps one copy.
     */
    private List<Comment> convertCommentIdToComment(List<String> commentIds) throws Exception {
        List<Comment> comments = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getComment(commentIds);
        Map<String, Comment> validComment = new HashMap<>();
        for (Comment comment : comments) {
            validComment.put(comment.getId(), comment);
        }
        List<Comment> result = new ArrayList<>();
        for (String commentId : commentIds) {
            if (MapUtils.getObject(validComment, commentId) == null) {
                continue;
            }
            result.add(validComment.get(commentId));
        }
        return result;
    }

    /**
     * Pull-to-refresh reads the first page from the start (page 0, null cursor). It bypasses the
     * cache, leaves page and lastDocument unchanged, and puts rows not already listed at the head
     * of the list.
     */
    @Override
    public void onRefresh() {
        // Created on the main thread, so the merge below happens there. what 0 carries rows, while
        // 1 means the page was empty or the load failed, and then only the refresh indicator
        // stops.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                try {
                    if (msg.what == 0) {
                        // Insert from the last item so the fetched order is kept at the head of the list
                        List<Comment> itemList = (List<Comment>) msg.obj;
                        // Example: list [x, y] and fetched [a, b, x]. x is skipped, then b and a
                        // are each inserted at index 0, giving [a, b, x, y].
                        for (int index = itemList.size() - 1; index >= 0; index--) {
                            addDataItem(itemList.get(index), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Stops the refresh indicator on every outcome, including the empty or failed
                    // case with what 1.
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final User user = UserService.getInstance().getCurrentUser();
                    Page<Comment> comments;
                    if (user == null) {
                        comments = new Page<>(0, Const.PAGE_SIZE_10);
                        comments.setRows(new ArrayList<>());
                    } else {
                        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        String commentType = CommentFilterDialog.searchType.getTypeAsString();
                        boolean orderByTimeDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType ? true : false;
                        Page<UserBookmarkComment> userBookmarkComments = service.searchBookmarkComment(user.getId(), commentType, orderByTimeDesc, 0, getPageSize(), null);
                        comments = convertBookmarkCommentToComment(userBookmarkComments);
                    }
                    Message message = new Message();
                    // An empty page maps to what 1, so the handler skips the merge and the redraw.
                    message.what = comments.getRows().size() > 0 ? 0 : 1;
                    message.obj = comments.getRows();
                    fetchNewsDone.sendMessage(message);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Duplicates are found with contains, which uses Comment.equals, so a row already listed is
     * never added twice. refresh=true inserts at the head; otherwise the row is appended.
     */
    private void addDataItem(Comment comment, boolean refresh) {
        if (dataList == null || dataList.contains(comment)) {
            return;
        }
        if (refresh) {
            dataList.add(0, comment);
        } else {
            dataList.add(comment);
        }
    }

    /**
     * Runs the single-item merge in list order. With refresh=true that reverses the batch at the
     * head, which is why onRefresh walks its list backwards.
     */
    private void addDataItem(List<Comment> comments, boolean refresh) {
        for (Comment comment : comments) {
            addDataItem(comment, refresh);
        }
    }

    /**
     * Lets a worker thread hide a bar by posting the change to the UI thread. Any exception thrown
     * while posting is discarded.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) { }
    }

    /**
     * Reads the isTablet resource, but both paths return Const.PAGE_SIZE_10, so every query here
     * uses that size. The catch covers getResources throwing when the fragment is not attached.
     */
    private int getPageSize() {
        try {
            getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, so a stopped fragment gets none of
        // the handlers below.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // The list, page and cursor are reset, so the next user's first load starts from page 0.
        page = 0;
        lastDocument = null;
        dataList.clear();
        recyclerViewAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false when the list is at its top, so the button hides
            // there and shows anywhere else.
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
    public void onMessageEvent(OnShowCommentTypeFilterEvent event) {
        try {
            // Several fragments receive this event, and only the one whose tab matches opens the
            // dialog; a copy that the pager doesn't show (restored after a rotation) opens none.
            if (event.getTabPosition() == tabPosition && isVisible()) {
                CommentFilterDialog commentFilterDialog = new CommentFilterDialog(getActivity(), fragment, false);
                commentFilterDialog.show(getActivity().getSupportFragmentManager(), "commentFilterDialog");
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Finds the first row whose id matches the event and removes only that row. showResult(true)
     * then binds the list again, or shows the no-data text if the list became empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookmarkCommentEvent event) {
        try {
            int removedIndex = -1;
            for (int i = 0; i < dataList.size(); i++) {
                Comment comment = dataList.get(i);
                if (comment.getId().equals(event.getCommentId())) {
                    removedIndex = i;
                    break;
                }
            }
            if (removedIndex != -1) {
                dataList.remove(removedIndex);
                recyclerViewAdapter.notifyItemRemoved(removedIndex);
                showResult(true);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBookmarkCommentEvent event) {
        // A new bookmark triggers a full reload rather than an insert, so it shows up in the
        // position the current filter and sort give it.
        clearAndRefetch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCleanBookmarkCommunityEvent event) {
        try {
            // A full reset and reload, the same as for an added bookmark.
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateMyCommentBookmarkStatusEvent event) {
        try {
            // A change to one of the user's comments also triggers a full reset and reload.
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Dismissal starts a reload, but fetchDataList returns at once unless the list is empty, so
     * this only reloads when nothing is shown.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        fetchDataList();
    }

    @Override
    public void onFilterApply() {
        // The filter or sort changed, so the old page, cursor and rows no longer match and are
        // dropped.
        clearAndRefetch();
    }

    /**
     * Clears dataList first because fetchDataList returns early on a non-empty list. Resetting
     * page and lastDocument makes the new load start at page 0, use the cache key with a null
     * cursor, and let scroll loads continue from there.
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
