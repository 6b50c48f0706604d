/*
 * Shows the signed-in user's own comments in a one-column list that loads in pages. On resume,
 * fetchDataList loads the first page from a cache or a Firestore search, but only while the list
 * is empty. Scrolling to the bottom appends the next page, and swipe-to-refresh puts newer rows at
 * the top. Events arrive between onStart and onStop: they clear and refetch the list, drop rows by
 * blocked users, redraw a row or open an editor. The row list, adapter, RecyclerView, paging
 * cursor and saved scroll state are static, so they outlive any one fragment view.
 */
package com.nortazo.orange.ui.community.myself;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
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
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnAddBlockedUserEvent;
import com.nortazo.orange.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.orange.model.event.OnDeleteBookmarkCommentEvent;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnOpenEditorCommentEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateMyCommentStatusEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.CommentCacheKey;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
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
import com.google.firebase.auth.FirebaseUser;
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

/**
 * Three callbacks come in here: a swipe refreshes the newest rows, a dismissed dialog refetches if
 * the list is empty, and an applied filter clears the list and refetches.
 */
public class MyselfActivityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener, CommentFilterDismissListener {

    private MyselfActivityViewModel viewModel;
    private View root;

    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    private SwipeRefreshLayout swipeLayout;
    private AlertDialog progressDialog;
    private FloatingActionButton btnAddComment;
    private FloatingActionButton btnMoveToTop;

    private Fragment fragment;
    private Activity activity;

    /**
     * These static fields are shared by every instance and outlive view recreation, so a rebuilt
     * view reuses the loaded rows and the saved scroll position.
     */
    public static RecyclerView recyclerView;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    private static Parcelable recyclerViewState;
    private static CommentAdapter recyclerViewAdapter;
    /**
     * The adapter renders this list, and fetchDataList does nothing while it holds any rows.
     */
    public static List<Comment> dataList = new ArrayList<>();
    /**
     * Zero-based page index. fetchDataList resets it to 0, and each scroll-triggered load
     * increments it before querying.
     */
    private int page = 0;
    /**
     * Set on the UI thread when a scroll load starts and cleared by the commentsDone handler, so
     * only one load-more runs at a time.
     */
    private boolean loadingMore = false;
    /**
     * One-shot flag set by clearAndRefetch. The next fetchDataList reads it to bypass the cache,
     * then resets it.
     */
    private boolean refreshCache = false;
    /**
     * Cursor to the last row loaded. Searches continue after it, it is part of the cache key, and
     * logout or clearAndRefetch sets it back to null.
     */
    public static DocumentSnapshot lastDocument;
    private Gson gson = new Gson();

    /**
     * Pager tab that this instance occupies, compared against the filter event's tab. It stays 0
     * when the no-argument constructor is used.
     */
    private int tabPosition;

    /**
     * Fragments need a public no-argument constructor to be recreated by the framework; that path
     * leaves tabPosition at 0.
     */
    public MyselfActivityFragment() {
    }

    public MyselfActivityFragment(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    /**
     * Captures the host activity before init, because every listener and background thread below
     * uses that field.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(MyselfActivityViewModel.class);
        root = inflater.inflate(R.layout.fragment_community, container, false);
        activity = getActivity();
        fragment = this;
        init(root);
        return root;
    }

    /**
     * initDataList must run before showResult, because showResult uses the adapter whenever the
     * static list already holds rows.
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
     * For an empty list the results layout is hidden. Otherwise the adapter is rebound, pooled
     * views are dropped so rows are inflated again, and the layout is shown. showNoText false
     * leaves the no-data label as it was.
     */
    private void showResult(boolean showNoText) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoText) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoText) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a single-column grid bound to the static dataList, adds the load-more scroll listener
     * and restores any scroll state saved in onPause.
     */
    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewAdapter = new CommentAdapter(activity, dataList, true);
        recyclerView.setAdapter(recyclerViewAdapter);
        // The local variable above shadows the field's name, so this assignment is what fills the
        // static field that onPause saves from.
        this.recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // A Handler built without a looper binds to the creating thread, which here is the UI
        // thread, so handleMessage can touch views.
        Handler commentsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadingMore = false;
                progressLoadMore.setVisibility(View.GONE);
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Direction 1 means downward; false means the bottom is reached, so a scroll
                // state change there starts loading the next page unless one is already loading.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // The search runs off the UI thread, and the results are posted back to it.
                    new Thread() {
                        public void run() {
                            try {
                                User user = UserService.getInstance().getCurrentUser();
                                Page<Comment> commentPage = null;
                                // A signed-out user gets an empty page, so nothing is appended.
                                if (null == user) {
                                    commentPage = new Page<>(0, Const.PAGE_SIZE_10);
                                    commentPage.setRows(new ArrayList<>());
                                } else {
                                    // The pre-increment means the first scroll load after
                                    // fetchDataList asks for page 1, after page 0. Filter and sort
                                    // come from the static state of CommentFilterDialog.
                                    commentPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                            .searchComment(null, user.getId(), null, CommentFilterDialog.searchType.getTypeAsString(),
                                            SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType, ++page, getPageSize(), lastDocument);
                                    // The cursor moves only on a non-empty page, so an empty
                                    // result leaves the next load starting from the same place.
                                    if (commentPage.getRows().size() > 0) {
                                        lastDocument = commentPage.getLast();
                                    }
                                }
                                final List<Comment> rows = commentPage.getRows();
                                // The list changes and adapter updates must happen on the UI
                                // thread; showResult(false) leaves the no-data label alone.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs on success and on failure, so a failed query still clears
                                // loadingMore. The message is queued behind the posted runnable on
                                // the main looper, so rows are added before the flag clears.
                                commentsDone.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, not only at the bottom, so the move-to-top
                // button is rechecked after each scroll.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        try {
            // Puts back the scroll position saved in onPause. Because the field is static, this
            // works across view recreation.
            if (null != recyclerViewState) {
                this.recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Scrolls straight to the first row, then hides the button after 2000 ms so it doesn't vanish
     * in the middle of the jump.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    /**
     * A signed-out user sees a sign-in toast and is sent to LoginActivity. A signed-in user gets a
     * non-cancelable CommentDialog hosted in this fragment's child manager.
     */
    private void checkAddComment(View root) {
        btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                if (currentUser == null) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                        Bundle b = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(b);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                } else {
                    CommentDialog commentDialog = new CommentDialog(activity, fragment);
                    commentDialog.setCancelable(false);
                    commentDialog.show(getChildFragmentManager(), "commentDialog");
                }
            }
        });
    }

    /**
     * Returns null when no network is active, and fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
    }

    /**
     * Saves the scroll position into the static field so that initDataList can restore it.
     */
    public void onPause() {
        super.onPause();
        try {
            if (null != recyclerViewLayoutManager) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on every resume, but fetchDataList returns at once while rows are already loaded.
     */
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    /**
     * Loads the first page. It returns early on a non-empty list, shows an error dialog when
     * offline, and otherwise reads the cache or queries and stores the result.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // The flag is read and reset on the UI thread before the worker starts, so only this fetch
        // skips the cache.
        final boolean useCache = !refreshCache;
        refreshCache = false;
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    NetworkInfo info = getNetwork(getActivity());
                    // Offline: no query is made, and the error dialog must be shown from the UI
                    // thread.
                    if (info == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // This is always a first-page load, so the page index starts again at 0.
                        page = 0;
                        User user = UserService.getInstance().getCurrentUser();
                        Page<Comment> commentPage = null;
                        if (null == user) {
                            commentPage = new Page<>(0, Const.PAGE_SIZE_10);
                            commentPage.setRows(new ArrayList<>());
                        } else {
                            // The key includes the filter type, the sort order and the cursor, so
                            // each filter combination is cached separately.
                            String cacheKey = CommentCacheKey.getInstance().buildSearchCommentPrivateKey(null, user.getId(), null, CommentFilterDialog.searchType.getTypeAsString(),
                                    SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType, lastDocument);
                            // Unless clearAndRefetch asked for fresh rows, cached rows up to
                            // Const.ONE_DAY old are used instead of a query; null means nothing
                            // usable was cached.
                            if (useCache) {
                                commentPage = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const.ONE_DAY, new TypeToken<List<Comment>>() {
                                });
                            }
                            if (null == commentPage) {
                                // Runs on a cache miss, on an expired entry or when useCache is
                                // false. The fresh rows are saved under the same key for later
                                // fetches.
                                commentPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchComment(null, user.getId(), null, CommentFilterDialog.searchType.getTypeAsString(),
                                        SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType, page, getPageSize(), lastDocument);
                                if (commentPage.getRows().size() > 0) {
                                    lastDocument = commentPage.getLast();
                                }
                                BookCacheService.getInstance().saveCacheData(activity, cacheKey, commentPage.getRows());
                            }
                        }
                        // showResult(true) also toggles the no-data label, so an empty first page
                        // shows that text.
                        final List<Comment> rows = commentPage.getRows();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs whatever the outcome, so the spinner never stays up after an exception;
                    // hideProgressBar posts to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // what == 0 carries new rows; what == 1 means an empty page or a failed query, which leaves
        // the list as it was but still stops the refresh indicator.
        Handler fetchNewsDone = new Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Comment> data = (List<Comment>) msg.obj;
                        // Walking backwards and inserting each row at index 0 keeps query order at
                        // the top. For rows [A,B,C], C is inserted first, then B, then A, giving
                        // A,B,C. Rows already present are skipped.
                        for (int i = data.size() - 1; i >= 0; i--) {
                            addDataItem(data.get(i), true);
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
        // Always queries page 0 with a null cursor for the newest rows, and leaves page and
        // lastDocument untouched, so load-more still continues from its earlier cursor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Page<Comment> commentPage = null;
                    User user = UserService.getInstance().getCurrentUser();
                    if (null == user) {
                        commentPage = new Page<>(0, Const.PAGE_SIZE_10);
                        commentPage.setRows(new ArrayList<>());
                    } else {
                        commentPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchComment(null, user.getId(), null, CommentFilterDialog.searchType.getTypeAsString(),
                                SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType, 0, getPageSize(), null);
                    }
                    Message msg = new Message();
                    // 0 tells the handler there are rows to insert; 1 only stops the refresh
                    // indicator.
                    msg.what = commentPage.getRows().size() > 0 ? 0 : 1;
                    msg.obj = commentPage.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Duplicates are found with contains, which uses Comment.equals; a match or a null list leaves
     * the list unchanged.
     */
    private void addDataItem(Comment item, boolean addToTop) {
        if (null == dataList || dataList.contains(item)) {
            return;
        }
        if (addToTop) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Adds in iteration order; every row goes through the single-row duplicate check.
     */
    private void addDataItem(List<Comment> items, boolean addToTop) {
        for (Comment item : items) {
            addDataItem(item, addToTop);
        }
    }

    /**
     * Called from the worker thread in fetchDataList, so the visibility change is posted to the UI
     * thread; an exception is swallowed.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            //Ignore
        }
    }

    /**
     * Returns Const.PAGE_SIZE_10 whether or not the tablet resource lookup succeeds.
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
     * Clears the rows and resets the page and cursor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        page = 0;
        lastDocument = null;
        dataList.clear();
        recyclerViewAdapter.notifyDataSetChanged();
        showResult(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscriptions last from onStart to onStop, so events posted while the fragment is
        // stopped are not received here.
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
            // -1 checks upward scrolling; when the list can't scroll up it is at the top and the
            // button is hidden.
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
        Comment comment = event.getComment();
        // Choice by comment type: a review opens ReviewEditorActivity with the review and book
        // ids, a quote opens QuoteDialog with a Book that holds only its id, and any other type
        // opens CommentDialog.
        if (CommentType.review.equals(comment.getType())) {
            try {
                Bundle b = new Bundle();
                b.putString("reviewId", comment.getId());
                b.putString("bookId", comment.getBookId());
                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(b);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        } else if (CommentType.quote.equals(comment.getType())) {
            Book book = new Book();
            book.setId(comment.getBookId());
            QuoteDialog quoteEditDialog = new QuoteDialog(activity, book, event.getComment());
            quoteEditDialog.setCancelable(false);
            // The cast requires the host activity to be a FragmentActivity.
            quoteEditDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "quoteEditDialog");
        } else {
            CommentDialog commentDialog = new CommentDialog(activity, fragment, event.getComment());
            commentDialog.setCancelable(false);
            commentDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentEditDialog");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowCommentTypeFilterEvent event) {
        try {
            // Every started instance receives the event, so the tab check keeps only one dialog
            // from opening, and a copy that the pager doesn't show (restored after a rotation)
            // opens none.
            if (event.getTabPosition() == tabPosition && isVisible()) {
                CommentFilterDialog commentTypeDialog = new CommentFilterDialog(getActivity(), this, false);
                FragmentManager parent = getActivity().getSupportFragmentManager();
                commentTypeDialog.show(parent, "commentFilterDialog");
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookmarkCommentEvent event) {
        try {
            // Redraws the first row whose id matches, without changing the list; if no row
            // matches, nothing happens.
            int index = -1;
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).getId().equals(event.getCommentId())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                recyclerViewAdapter.notifyItemChanged(index);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBlockedUserEvent event) {
        try {
            List<Integer> removedIndex = new LinkedList<>();
            for (int i = 0; i < dataList.size(); i++) {
                Comment comment = dataList.get(i);
                // Rows without a user are kept. Indices are collected in ascending order, for
                // example [1,3], and removed from the end as 3 then 1.
                if (comment.getUser() != null && comment.getUser().getId().equals(event.getBlockedUserId())) {
                    removedIndex.add(i);
                }
            }
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(removedIndex)) {
                // remove from the end so the earlier positions stay valid
                for (int j = removedIndex.size() - 1; j >= 0; j--) {
                    int index = removedIndex.get(j);
                    dataList.remove(index);
                    recyclerViewAdapter.notifyItemRemoved(index);
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCleanMyselfCommunityEvent event) {
        try {
            // Clears all rows and loads the first page again, bypassing the cache.
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateMyCommentStatusEvent event) {
        try {
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Refetches only if the list is empty when the dialog closes.
        fetchDataList();
    }

    @Override
    public void onFilterApply() {
        // The filter dialog's static type and sort are read by every later query, so the list is
        // rebuilt from the first page.
        clearAndRefetch();
    }

    /**
     * Page, cursor and rows are reset before fetching, because fetchDataList returns early on a
     * non-empty list. The cache is skipped for this fetch.
     */
    private void clearAndRefetch() {
        try {
            page = 0;
            lastDocument = null;
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            // Set after the list is cleared, so the fetchDataList call below, which now passes its
            // empty-list check, reads it and skips the cache.
            refreshCache = true;
            fetchDataList();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
