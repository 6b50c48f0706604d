/*
 * Shows a paged list of comments posted by one user, read from the "userId", "userName" and
 * "publicAccess" intent extras. onCreate reads the extras and calls init, which wires the views,
 * ads, title and RecyclerView. onResume then runs fetchDataList, which loads the first page on a
 * background thread, from cached rows or from the Firebase search service, and appends it on the
 * UI thread. Scrolling to the bottom loads the next page using the shared page counter and
 * lastDocument cursor, with isLoadingMore preventing overlapping loads. EventBus is registered
 * only between onStart and onStop, and its handlers open an editor for a comment and show or hide
 * the back-to-top button.
 */
package com.nortazo.orange.ui.userdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.event.OnOpenEditorCommentEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.CommentCacheKey;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.activity.bookdetail.comment.QuoteDialog;
import com.nortazo.orange.ui.activity.review.ReviewEditorActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.community.CommentDialog;
import com.nortazo.orange.ui.community.listview.CommentAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 指定使用者發表的評論
 */
public class UserDetailCommentActivity extends NoInternetBarActivity {

    /**
     * Kept so that anonymous classes and background threads can reach this activity for views,
     * runOnUiThread and dialogs.
     */
    private Activity activity;

    private View root;

    private BookRelatedViewModel viewModel;

    private FloatingActionButton btnMoveToTop;

    private SwipeRefreshLayout swipeLayout;

    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;

    private LinearLayout layoutSearchResult;
    private TextView txtNoData;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private CommentAdapter recyclerViewAdapter;
    /**
     * Scroll position captured by the layout manager in onPause and applied in initDataList when
     * it is non-null.
     */
    private Parcelable recyclerViewState;

    private FloatingActionButton btnClose;
    private TextView txtTitle;

    private String userId;
    private String userName;
    /**
     * Stays null when the extra is absent; it is passed as is to the search call and the cache
     * key.
     */
    private PublicAccessEnum publicAccess;


    private AlertDialog progressDialog;

    /**
     * One-based page number. fetchDataList resets it to 1, and each load-more pre-increments it
     * before the request, so the first load-more asks for page 2, the next for page 3.
     */
    private int page = 1;
    /**
     * Set true on the UI thread when a load-more starts, and cleared by the handler message sent
     * from that thread's finally block, so a failed request still unblocks later loads.
     */
    private boolean isLoadingMore = false;
    /**
     * The same list is handed to the adapter; rows enter only through addDataItem, which skips
     * items already present.
     */
    private List<Comment> dataList;

    private Book book;

    public String lastCacheCoverUrl = null;

    private Gson gson = new Gson();

    /**
     * Firestore cursor taken from the most recent non-empty page. It is passed to each search and
     * into the cache key, and an empty page leaves it unchanged.
     */
    private DocumentSnapshot lastDocument = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_user_comment);
        activity = this;

        dataList = new ArrayList<>();

        // 取得參數
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("userId")) {
            userId = bundle.getString("userId");
        }
        if (bundle.containsKey("userName")) {
            userName = bundle.getString("userName");
        }
        if (bundle.containsKey("publicAccess")) {
            // valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException here.
            publicAccess = PublicAccessEnum.valueOf(bundle.getString("publicAccess"));
        }

        // Runs after the extras are read because the title is formatted with userName.
        init(this.activity);
    }

    private void init(Activity activity) {

        loadAds(activity);

        swipeLayout = activity.findViewById(R.id.swipeLayout);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // The template is looked up by resource name through the main activity's instance, and
        // userName is inserted with String.format.
        String titleTemplate = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_user_comment_prefix");
        String titleStr = String.format(titleTemplate, userName);
        txtTitle.setText(titleStr);

        initDataList(activity);

        // With the list still empty this hides the result layout and leaves the no-data text
        // alone, since false marks this as not the first refresh.
        showResult(false);
        checkMoveToTop(activity);
        doOnChangeHomeCover();

    }

    /**
     * 觸發 "回到頂層"
     */
    private void checkMoveToTop(Activity activity) {
        // 回頂層
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The smooth scroll starts 50 ms after the click rather than inside the click
                // callback.
                new Handler().postDelayed(() -> {

                    try {
                        // SNAP_TO_START aligns item 0 with the top edge instead of stopping as
                        // soon as it becomes visible.
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };

                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception err) {
                        Log.w("ORANGE", "Unexpected error: " + err.getMessage(), err);
                    }

                }, 50);

            }
        });
    }

    /**
     * 顯示結果是否有數據
     */
    private void showResult(boolean firstRefreshing) {
        // The firstRefreshing flag controls only the no-data text, so load-more calls, which pass
        // false, keep whatever the first load set.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if (firstRefreshing) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the pool makes the list build new view holders instead of reusing recycled
            // ones after the data is replaced.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);

            if (firstRefreshing) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }


    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        // A grid with a span count of 1, so comments appear in a single column.
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
        recyclerViewAdapter = new CommentAdapter(this.activity, dataList, true);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created while initDataList runs from onCreate on the main thread, so handleMessage runs
        // there and may touch the progress bar.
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
                // 滑動到底時載入下一頁
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;

                    Thread _thread = new Thread() {
                        @Override
                        public void run() {

                            try {
                                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // The pre-increment updates the activity's page field from this
                                // background thread before the request is sent.
                                Page<Comment> page = newsSearchService.searchComment(null, userId, publicAccess, null, true, ++UserDetailCommentActivity.this.page, Const.PAGE_SIZE_10, lastDocument);

                                final List<Comment> rows = page.getRows();

                                // The cursor moves only when rows came back, so an empty last page
                                // leaves it on the last real row.
                                if (page.getRows().size() > 0) {
                                    lastDocument = page.getLast();
                                }


                                activity.runOnUiThread(new Runnable() {
                                    public void run() {

                                        // Rows are merged without duplicates, then
                                        // showResult(false) hands the list to the adapter again
                                        // and refreshes it.
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();

                                        showResult(false);
                                    }
                                });

                            } catch (Exception err) {
                                Log.w("ORANGE", "Unexpected error: " + err.getMessage(), err);
                            } finally {
                                // In finally so the flag is reset and the spinner hidden on
                                // success and on any exception.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    };

                    // The spinner is shown on the UI thread before the worker starts.
                    progressLoadMore.setVisibility(View.VISIBLE);
                    _thread.start();
                }

                // 滑動有關事件
                EventBusUtils.post(new OnScrollAtEndEvent());

            }

        });


        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception err) {
            Log.w("ORANGE", "Unexpected error: " + err.getMessage(), err);
        }

    }


    /**
     * 取得網路資訊
     */
    private NetworkInfo getNetwork(Activity activity) {
        // getActiveNetworkInfo returns null when there is no default network, which fetchDataList
        // treats as offline.
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }


    /**
     * 當跳頁時，會先觸發 Pause
     */
    @Override
    public void onPause() {
        // 當畫面暫停時預先記錄 RecyclerView 的 scroll / 滾動座標
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                // Captured on every pause so the scroll position is available to initDataList.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception err) {
            Log.w("ORANGE", "Unexpected error: " + err.getMessage(), err);
        }
    }

    /**
     * 當回頁到本頁時，會觸發 onResume
     */
    @Override
    public void onResume() {
        super.onResume();

        // Called on every resume, but fetchDataList returns at once when rows are already loaded,
        // so coming back keeps the current list.
        fetchDataList();
    }


    private void fetchDataList() {
        // 已有資料就不重新載入
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Dismissed both in the offline branch and in the finally block.
        progressDialog = new SpotsDialog(this.activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        Thread _thread = new Thread() {
            @Override
            public void run() {

                try {

                    // 沒網路就顯示警告視窗
                    NetworkInfo networkInfo = getNetwork(activity);
                    // Offline path: the error dialog is posted to the UI thread and the method
                    // returns, and the finally block still hides the progress bar.
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Written before the request so a later load-more continues from page 2.
                    page = 1;

                    // The key combines the user, the access value and the current cursor, so a
                    // different lastDocument gives a different cache entry.
                    String cacheKey = CommentCacheKey.getInstance().buildSearchCommentSpecifyUser(userId, publicAccess, null, true, lastDocument);
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // A null result counts as a miss. Only rows are cached, so a hit does not
                    // update lastDocument, and the next load-more uses the cursor the field
                    // already holds.
                    Page pageState = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR, new TypeToken<List<Comment>>() {
                    });
                    if (pageState == null) {

                        // On a miss, page 1 is fetched and its rows are saved under the same key
                        // for later loads.
                        pageState = newsSearchService.searchComment(null, userId, publicAccess, null, true, page, Const.PAGE_SIZE_10, lastDocument);
                        if (pageState.getRows().size() > 0) {
                            lastDocument = pageState.getLast();
                        }
                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, pageState.getRows());
                    }

                    final List<Comment> rows = pageState.getRows();


                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();

                            // true here lets showResult show or hide the no-data text from the
                            // first result.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception err) {
                    Log.w("ORANGE", "Unexpected error: " + err.getMessage(), err);
                } finally {

                    // Runs on every path, including the offline return and exceptions, so the
                    // progress bar is always hidden.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };

        _thread.start();
    }


    /**
     * Does nothing when the list is null. Duplicates are detected with List.contains, which
     * compares with Comment.equals.
     */
    private void addDataItem(Comment item, boolean addToTop) {
        if (this.dataList == null) {
            return;
        }

        if (this.dataList.contains(item)) {
            return;
        }

        // true inserts at index 0. Every caller in this class passes false, so rows are appended.
        if (addToTop) {
            this.dataList.add(0, item);
        } else {
            this.dataList.add(item);
        }
    }

    /**
     * With addToTop set, each item goes to the front in turn, so [a, b] ends up as [b, a, ...],
     * while appending keeps the order.
     */
    private void addDataItem(List<Comment> items, boolean addToTop) {
        for (Comment item : items) {
            addDataItem(item, addToTop);
        }
    }

    /**
     * 在 UI 執行緒隱藏進度條，可從背景執行緒呼叫
     */
    private void hideProgressBar(ProgressBar progressBar) {
        // runOnUiThread lets callers on background threads hide a bar, and any exception from
        // posting is swallowed.
        try {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ignored) {
            // ignored
        }
    }

    /**
     * 載入廣告
     */
    private void loadAds(Activity activity) {
        // When ConfigCacheService.isFilterCopyright returns true for this app version, the method
        // returns before either setting up ads or hiding the ad container.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // 是否設定成為會員
        if (!SubscriptionPlanService.hasRegistered()) {
            // Users without a subscription see a banner in the bottom container, while for
            // subscribed users the whole container is hidden.
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adContainerView, R.string.orange_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so events reach this screen only while it is
        // visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();
        // Dispatches by comment type. Reviews open ReviewEditorActivity with the review and book
        // ids, quotes open QuoteDialog, and any other type opens CommentDialog.
        if (CommentType.review.equals(comment.getType())) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", comment.getId());
                bundle.putString("bookId", comment.getBookId());

                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        } else if (CommentType.quote.equals(comment.getType())) {
            // The dialog receives a Book with only its id set, taken from the comment.
            Book book = new Book();
            book.setId(comment.getBookId());

            QuoteDialog dialog = new QuoteDialog(activity, book, event.getComment());
            // Not cancelable, so the dialog cannot be dismissed by tapping outside it or pressing
            // back.
            dialog.setCancelable(false);
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(),
                    "quoteEditDialog");
        } else {
            // No owning fragment is given, so the dialog is shown through this activity's fragment
            // manager.
            CommentDialog dialog = new CommentDialog(activity, (Fragment) null, event.getComment());
            dialog.setCancelable(false);
            dialog.show((((FragmentActivity) activity).getSupportFragmentManager()),
                    "commentEditDialog");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false at the top of the list, where the back-to-top
            // button is hidden.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception err) {
            Log.w("ORANGE", "Unexpected error: " + err.getMessage(), err);
        }
    }

}
