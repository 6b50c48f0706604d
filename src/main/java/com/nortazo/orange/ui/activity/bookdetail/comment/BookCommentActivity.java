/*
 * Shows a paged, filterable list of comments for one book, with buttons to add a comment or a
 * review, edit existing entries and jump back to the top. onCreate reads the book id and name from
 * the intent and restores the book from a stored state value, then init wires the views, ads,
 * buttons and the RecyclerView. onResume calls fetchDataList, which on a worker thread serves the
 * first page from a one-hour cache or from the search service and appends it to dataList on the
 * main thread. Reaching the bottom loads the following pages through page and lastDocument, and
 * applying a filter clears both and refetches. Event-bus subscribers, active between onStart and
 * onStop, open editors, toggle the move-to-top button and show the filter dialog.
 */
package com.nortazo.orange.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.SearchOwnerType;
import com.nortazo.orange.model.SearchSortType;
import com.nortazo.orange.model.event.OnOpenEditorCommentEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.CommentCacheKey;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.activity.bookdetail.comment.listview.CommentAdapter;
import com.nortazo.orange.ui.activity.review.ReviewEditorActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.community.CommentDialog;
import com.nortazo.orange.ui.community.CommentFilterDialog;
import com.nortazo.orange.ui.community.CommentFilterDismissListener;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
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
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements both listener interfaces so that a dismissed dialog can trigger onDismiss and an
 * applied filter can trigger onFilterApply, and both reload the list.
 */
public class BookCommentActivity extends NoInternetBarActivity
        implements DialogInterface.OnDismissListener, CommentFilterDismissListener {

    /**
     * Holds this activity and serves as the Context for inner listeners, worker threads and
     * dialogs.
     */
    private Activity activity;
    private View root;
    /**
     * Restored from stored state rather than from the intent, and left null when the intent has no
     * bookId extra. It is passed to the adapter and the dialogs, and it supplies the id and name
     * for the review editor and the id for the cache key.
     */
    private Book book;

    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private CommentAdapter recyclerViewAdapter;


    private TextView txtTitle;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private LinearLayout layoutSearchResult;
    private FloatingActionButton btnMoveToTop;

    private FloatingActionButton btnAddComment;
    private FloatingActionButton btnAddReview;
    private FloatingActionButton btnClose;

    private String bookId;
    private String bookName;
    /**
     * Layout-manager state captured in onPause and applied in initDataList when it is non-null.
     */
    private Parcelable recyclerViewState;
    /**
     * Page number sent with the next query. fetchDataList sets it to 1 and the scroll listener
     * pre-increments it, so the first load-more request asks for page 2, the next for page 3, and
     * so on.
     */
    private int page = 1;
    private AlertDialog progressDialog;
    /**
     * Paging cursor taken from the last non-empty page. It is passed to every query and to the
     * cache key, and it is reset to null by clearParentData and clearAndRefetch so the next query
     * starts from the beginning.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * The adapter and the loaders share this list. Rows are appended and read by the adapter on
     * the main thread.
     */
    private List<Comment> dataList = new ArrayList<>();
    private BookRelatedViewModel viewModel;
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    /**
     * The onCreate call the first time the activity calls is onCreate,
     * does all of the one time setup: create views, bind data to lists
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stock action bar is hidden because the layout supplies its own header with txtTitle
        // and btnClose.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_comment);

        activity = this;

        Bundle bundle = getIntent().getExtras();
        // The book object comes from the LAST_BOOK_NAVIGATE value in StateRepository, not from the
        // intent, so it reflects whatever book was stored there, while bookId itself comes from
        // the extras.
        if (bundle.containsKey("bookId")) {
            bookId = bundle.getString("bookId");

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String json = stateRepository.getValueById("LAST_BOOK_NAVIGATE");
            book = JsonUtils.jsonToObject(json, new TypeToken<Book>() {
            });
        }

        if (bundle.containsKey("bookName")) {
            bookName = bundle.getString("bookName");
        }

        // init runs only here, once per activity instance, so views and listeners are wired
        // exactly once.
        init(activity);
    }


    /**
     * Initialize header view with the book name and the comment list.
     *
     * @param activity
     */
    private void init(Activity activity) {
        // Ads are set up before the list views are looked up, so the ad container is shown or
        // hidden from the start.
        loadAds(activity);

        /*
         * Components on App UI allow user handle some events (pullToRefresh, Scroll, ...)
         * */
        swipeLayout = activity.findViewById(R.id.swipeLayout);
        //card no data.
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        //progress bar
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        //move to top
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnAddComment = activity.findViewById(R.id.btnAddComment);
        btnAddReview = activity.findViewById(R.id.btnAddReview);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                BookCommentActivity.this.finish();
            }
        });

        //text top-left
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        // The header reads as the localized tab label, a colon and bookName. For example, a label
        // "Comments" and the name "Dune" give "Comments: Dune", and a missing bookName extra
        // prints "null". The label lookup uses the static MainActivity.mainActivityInstance as its
        // context.
        String title = String.format("%s: %s", langUtils.getStringResourceByName("title_tab_comment"), bookName);
        txtTitle.setText(title);

        initDataList(activity);

        // The list is still empty here, so this call hides the result layout without revealing the
        // no-data text, and the screen stays blank until the first fetch finishes.
        showResult(false);

        // These handlers are attached after initDataList because the move-to-top action uses the
        // recyclerView it creates.
        checkMoveToTop(activity);
        checkAddComment(activity);
        checkAddReview(activity);
        checkSortAndFilter(activity);

        /* Other UI changes*/
        doOnChangeHomeCover();
    }

    /**
     * Button add comment.
     */
    private void checkAddComment(Activity activity) {
        // Signed-out users get an info toast and are sent to LoginActivity. Signed-in users get a
        // non-cancelable CommentDialog for the current book.
        btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        //nav to sign in.
                        Bundle params = new Bundle();
                        Intent intent = new Intent(BookCommentActivity.this.activity, LoginActivity.class);
                        intent.putExtras(params);
                        BookCommentActivity.this.activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                    // Returning here ensures that a comment dialog is never opened without a
                    // Firebase user.
                    return;
                }

                //show comment dialog
                CommentDialog commentDialog = new CommentDialog(BookCommentActivity.this.activity, book);
                commentDialog.setCancelable(false);
                commentDialog.show(((FragmentActivity) BookCommentActivity.this.activity).getSupportFragmentManager(), "commentDialog");
            }
        });
    }

    /**
     * Button add review.
     */
    private void checkAddReview(Activity activity) {
        btnAddReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        //nav to sign in.
                        Bundle params = new Bundle();
                        Intent intent = new Intent(BookCommentActivity.this.activity, LoginActivity.class);
                        intent.putExtras(params);
                        BookCommentActivity.this.activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                    return;
                }

                // The review editor receives its id and name from book rather than from the intent
                // extras. If book is null, the resulting exception is caught and only logged.
                try {
                    //nav to edit review
                    Bundle params = new Bundle();
                    params.putString("bookId", book.getId());
                    params.putString("bookName", book.getName());

                    Intent intent = new Intent(BookCommentActivity.this.activity, ReviewEditorActivity.class);
                    intent.putExtras(params);
                    BookCommentActivity.this.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * sort and filter
     *
     * @param activity
     */
    private void checkSortAndFilter(Activity activity) {
        LinearLayout layoutFilter = activity.findViewById(R.id.layoutFilter);
        layoutFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The click posts an event instead of opening the dialog directly. The
                    // OnShowCommentTypeFilterEvent subscriber shows it on the main thread, but
                    // only while the activity is registered.
                    EventBusUtils.post(new OnShowCommentTypeFilterEvent(0));
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }


    /**
     * Move-to-top button
     *
     * @param activity
     */
    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The smooth scroll to item 0 starts after a 50 ms delay. Any failure, such as a
                // missing layout manager, is logged.
                new Handler().postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(BookCommentActivity.this.activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                // SNAP_TO_START aligns the target item with the top edge of the
                                // list instead of scrolling only until it becomes visible.
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        BookCommentActivity.this.recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50);
            }
        });
    }

    /**
     * Show or hide UI
     *
     * @param hasTextNoData
     */
    private void showResult(boolean hasTextNoData) {
        // With no rows, the result layout is hidden and the no-data text is shown only when
        // hasTextNoData is true. With rows, the list is handed to the adapter and the layout is
        // shown. Only the initial fetch passes true, so a load-more call never touches the no-data
        // text.
        if (CollectionUtils.isEmpty(dataList)) {
            //show card no data
            layoutSearchResult.setVisibility(View.GONE);
            if (hasTextNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            //set data
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled view pool makes the adapter build fresh row views instead of
            // rebinding pooled ones after the refresh.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            //show
            layoutSearchResult.setVisibility(View.VISIBLE);
            //hide no data
            if (hasTextNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Activity initialize RecyclerView Data list. scroll event.
     *
     * @param activity
     */
    private void initDataList(Activity activity) {
        /*
         * Component initialize
         */
        recyclerView = activity.findViewById(R.id.recyclerView);
        // A span count of 1 makes the grid layout a single-column vertical list.
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
        // The adapter receives the same dataList instance that addDataItem appends to, so new rows
        // appear once the adapter is notified.
        recyclerViewAdapter = new CommentAdapter(this.activity, dataList, book);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Init data load Handler.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        // RecyclerView scroll event.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false when the list cannot move further down. That
                // holds at the bottom, and also when every row already fits on screen.
                if (!recyclerView.canScrollVertically(1)) {
                    //show progress
                    progressLoadMore.setVisibility(View.VISIBLE);

                    //load the next page on a worker thread
                    final int nextPage = ++page;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The filter is read from static fields of CommentFilterDialog at
                                // request time. ownerId is set only when the owner filter is not
                                // ALL and a user is signed in; otherwise it is null and comments
                                // from all owners are requested.
                                String commentType = CommentFilterDialog.searchType.getTypeAsString();
                                final boolean sortDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;
                                final String ownerId = SearchOwnerType.ALL != CommentFilterDialog.searchOwnerType && UserService.getInstance().getCurrentUser() != null ? UserService.getInstance().getCurrentUser().getId() : null;

                                Page<Comment> searchComment = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchComment(
                                        bookId,
                                        ownerId,
                                        PublicAccessEnum.public_mode,
                                        commentType,
                                        sortDesc,
                                        nextPage,
                                        Const.PAGE_SIZE_10,
                                        lastDocument
                                );
                                // The cursor moves only when the page returned rows, so after an
                                // empty page the next scroll queries again from the same cursor
                                // with a higher page number.
                                if (searchComment.getRows().size() > 0) {
                                    lastDocument = searchComment.getLast();//save last document
                                }

                                // Adapter notifications and dataList changes must run on the main
                                // thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rows already in the list, judged by Comment equality,
                                        // are skipped, so overlapping pages do not add duplicates.
                                        addDataItem(searchComment.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Running this in finally hides the load-more spinner whether the
                                // query succeeded, returned nothing or threw.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                //Send event to top button
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        //Restore instance
        try {
            // The saved state is applied only when onPause has stored one. Any error during
            // restore is logged and the list keeps its default position.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the active network, or null when there is no connection.
     *
     * @param activity
     * @return
     */
    private NetworkInfo getNetwork(Activity activity) {
        // getActiveNetworkInfo returns null when there is no active connection, which
        // fetchDataList treats as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Save array list position
            if (recyclerViewLayoutManager != null) {
                // The scroll position is saved on each pause so that initDataList can restore it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fetch is attempted on every resume. fetchDataList returns at once when rows are
        // already loaded, so coming back from another screen does not reload the list.
        fetchDataList();
    }

    private void fetchDataList() {
        //if data exists.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // The dialog uses the Custom style and is dismissed in the finally block of the worker.
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        // Show Progress Bar
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo info = getNetwork(activity);
                    // When offline, the worker shows the no-internet dialog on the main thread and
                    // returns. The finally block still runs and hides progressSearchResult.
                    if (info == null) {
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    //Reset pageNum
                    page = 1;

                    String commentType = CommentFilterDialog.searchType.getTypeAsString();
                    final boolean sortDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;
                    final String ownerId = SearchOwnerType.ALL != CommentFilterDialog.searchOwnerType && UserService.getInstance().getCurrentUser() != null ? UserService.getInstance().getCurrentUser().getId() : null;

                    // Each combination of book, owner, access mode, comment type, sort order and
                    // cursor gets its own cache entry, so changing the filter does not serve rows
                    // cached for another filter.
                    String cacheKey = CommentCacheKey.getInstance().buildSearchCommentSpecifyBook(
                            book.getId(),
                            ownerId,
                            PublicAccessEnum.public_mode,
                            commentType,
                            sortDesc,
                            lastDocument
                    );

                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    //the cached data.
                    Page<Comment> searchComment = BookCacheService.getInstance().loadCacheData(
                            BookCommentActivity.this.activity,
                            cacheKey,
                            Const._1_HOUR,
                            new TypeToken<List<Comment>>() {
                            }
                    );

                    //not load cache.
                    if (searchComment == null) {//TTL is expired.
                        searchComment = newsSearchService.searchComment(
                                bookId,
                                ownerId,
                                PublicAccessEnum.public_mode,
                                commentType,
                                sortDesc,
                                page,
                                Const.PAGE_SIZE_10,
                                lastDocument
                        );

                        if (searchComment.getRows().size() > 0) {
                            lastDocument = searchComment.getLast();//save last document
                        }

                        // Only the rows are stored under the key, so a later cache hit gives back
                        // this page's rows.
                        BookCacheService.getInstance().saveCacheData(BookCommentActivity.this.activity, cacheKey, searchComment.getRows());
                    }

                    //add item
                    final List<Comment> rows = searchComment.getRows();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // Passing true lets an empty first page show the no-data text.
                            showResult(true);
                            //Hide Progress
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    // On an exception the list is left as it was and the error is logged. The
                    // finally block still dismisses the dialog and hides the spinner.
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    // hideProgressBar posts to the main thread, so it can be called from this
                    // worker.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();

    }

    /**
     * Does nothing when the list is null or already contains an equal comment. With unshift true
     * it inserts at index 0, otherwise it appends; every call shown here passes false.
     */
    private void addDataItem(Comment newObj, boolean unshift) {
        if (dataList == null) return;
        if (dataList.contains(newObj)) return;
        if (unshift) {
            dataList.add(0, newObj);
        } else {
            dataList.add(newObj);
        }
    }

    /**
     * Adds the rows one at a time through the single-item overload, so duplicates are filtered per
     * row and the input order is kept.
     */
    private void addDataItem(List<Comment> rows, boolean unshift) {
        //add item
        for (Comment comment : rows) {
            addDataItem(comment, unshift);
        }
    }


    /**
     * Posts the visibility change to the main thread so that worker threads can call it. Any
     * exception is ignored.
     */
    private void hideProgressBar(ProgressBar progress) {
        //Hide Progress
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

    /**
     * Bottom banner ads, unless filtered by copyright config or the user is subscribed.
     *
     * @param activity
     */
    private void loadAds(Activity activity) {
        //filter copyright
        final String version = AppUtils.getVersion();
        boolean found = ConfigCacheService.isFilterCopyright(version);
        if (found) {
            return;
        }

        // Users without a subscription get a bottom banner, while subscribed users have the whole
        // ad layout hidden.
        boolean hasRegistered = SubscriptionPlanService.hasRegistered();
        if (!hasRegistered) {
            //branch 1: for not register
            FrameLayout bottomAdContainer = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(
                    this,
                    bottomAdContainer,
                    R.string.orange_book_related_bottom
            )
                    .setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means the subscribers below receive events
        // only while the activity is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Picks the editor by comment type. A review opens ReviewEditorActivity with reviewId plus the
     * book id and name, a quote opens QuoteDialog, and any other type opens CommentDialog in edit
     * mode. All editors are non-cancelable.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        final Comment commentItem = event.getComment();

        if (CommentType.review.equals(commentItem.getType())) {
            try {
                Bundle params = new Bundle();
                params.putString("reviewId", commentItem.getId());
                params.putString("bookId", book.getId());
                params.putString("bookName", book.getName());
                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(params);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
            return;
        }

        if (CommentType.quote.equals(commentItem.getType())) {
            //edit quote
            QuoteDialog quoteDialog = new QuoteDialog(activity, book, event.getComment());
            quoteDialog.setCancelable(false);
            quoteDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "quoteEditDialog");
            return;
        }

        //edit typical comment
        CommentDialog commentDialog = new CommentDialog(activity, book, event.getComment());
        commentDialog.setCancelable(false);
        commentDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentEditDialog");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is true when the list is not at its top, and only then is
            // the move-to-top button shown.
            boolean canScrollUp = recyclerView.canScrollVertically(-1);
            if (canScrollUp) {
                btnMoveToTop.setVisibility(View.VISIBLE);
            } else {
                btnMoveToTop.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowCommentTypeFilterEvent event) {
        try {
            boolean cancelable = true;
            // The filter dialog gets null as its second argument and is cancelable. onFilterApply
            // is the path by which an applied filter reloads this list.
            CommentFilterDialog commentFilterDialog = new CommentFilterDialog(activity, null, cancelable);
            commentFilterDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentFilterDialog");
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears the loaded comments and the paging cursor.
     */
    public void clearParentData() {
        try {
            dataList.clear();

            lastDocument = null;//clear

        } catch (Exception e) {
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dialog dismissed with this activity as its listener triggers a fetch, which only
        // loads when the list is empty.
        fetchDataList();
    }


    /**
     * Filter is apply.
     */
    @Override
    public void onFilterApply() {
        // Applying a filter always discards the current rows and cursor before reloading.
        clearAndRefetch();
    }

    /**
     * Clear data and fetch again
     */
    private void clearAndRefetch() {
        try {
            // fetchDataList sets page back to 1 before it queries, so this 0 is replaced before
            // any request uses it.
            page = 0;
            lastDocument = null;//clear
            //clear data source
            dataList.clear();
            // Notifying before the fetch removes the old rows from the screen at once. Because the
            // list is now empty, fetchDataList passes its guard and loads the first page for the
            // new filter.
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            //Refresh data
            fetchDataList();

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
