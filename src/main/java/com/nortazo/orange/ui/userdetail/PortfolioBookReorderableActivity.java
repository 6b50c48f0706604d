/*
 * Shows the books of one portfolio, passed in as JSON under the "portfolio" extra, in a
 * single-column list that the user can reorder by dragging. onCreate parses the portfolio and
 * wires up the views, the adapter and the drag helper. Each onResume starts a background load, but
 * only while the shared dataList is still empty; that load sorts the books by weight and then
 * refreshes the list on the UI thread. A drag goes through an ItemTouchHelper callback that
 * forwards the move to the adapter and posts a sync event. The activity listens on the event bus
 * only between onStart and onStop.
 */
package com.nortazo.orange.ui.userdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnSyncMyUserdetailStatusRealtimeEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.userdetail.listview.PortfolioBookReorderableAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PortfolioBookReorderableActivity extends NoInternetBarActivity {
    private Activity activity;
    private View root;
    // layout
    private RecyclerView recyclerView;
    private ProgressBar progressSearchResult;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;
    private TextView txtTitle, txtNoData;
    private LinearLayout layoutSearchResult;
    // data
    private int page = 1;
    private AlertDialog progressDialog;
    /**
     * The adapter constructor gets this same list, and showResult passes it again through
     * setDataList; the background load appends to it.
     */
    private List<UserPortfolioBook> dataList = new ArrayList<>();
    private PortfolioBookReorderableAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Captured in onPause; only initDataList, which runs once from onCreate, reads it back.
     */
    private Parcelable recyclerViewState;
    private UserPortfolio portfolio;
    private BookRelatedViewModel viewModel;
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_porfolio_book_reorderable);
        activity = this;
        Bundle bundle = getIntent().getExtras();
        // If the key is absent, portfolio stays null; the background load then throws on it, and
        // its catch logs the error.
        if (bundle.containsKey("portfolio")){
            portfolio = JsonUtils.jsonToObject((String) bundle.get("portfolio"), new TypeToken<UserPortfolio>(){});
        }
        init(activity);
    }

    /**
     * Runs ads first, then view lookups, then the list setup, so recyclerView and
     * recyclerViewAdapter exist before showResult uses them.
     */
    private void init(Activity activity) {
        loadAds(activity);
        // init page control
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            AlphaAnimationUtils.start(view);
                finish();
            }
        });

        // init data page
        initDataList(activity);
        // dataList is still empty here, so this only hides the result layout; passing false leaves
        // txtNoData as the layout defines it.
        showResult(false);

        // scroll-to-top button
        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }

    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Handler is created in onClick on the UI thread, so the scroll starts there
                // 50 ms after the tap.
                Handler mHandler = new Handler();
                mHandler.postDelayed(() -> {
                    try {
                        // SNAP_TO_START makes the scroll stop with item 0's top aligned to the top
                        // of the list rather than at the nearest edge.
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }, 50);
            }
        });
    }

    /**
     * isFirstCall decides whether txtNoData is toggled: true shows it for an empty list and hides
     * it otherwise, while false leaves it as it is.
     */
    private void showResult(boolean isFirstCall) {
        if (CollectionUtils.isEmpty(dataList)){
            layoutSearchResult.setVisibility(View.GONE);
            if (isFirstCall) txtNoData.setVisibility(View.VISIBLE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled pool makes the list bind fresh view holders instead of reusing
            // ones that hold old rows.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isFirstCall) txtNoData.setVisibility(View.GONE);
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);

        // init adapter grid book result
        NoCrashGridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(this.activity, 1);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewAdapter = new PortfolioBookReorderableAdapter(this.activity, portfolio, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        // simpleCallback is a field initializer, so it already exists when onCreate reaches this
        // point.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // scroll to last visible
        this.recyclerViewLayoutManager = recyclerView.getLayoutManager();
        try {
            if (recyclerViewState != null)
                this.recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, and fetchDataList treats
     * null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null)
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Runs on every return to the screen, but fetchDataList does nothing once dataList holds
     * items, so a drag-reordered list is not reloaded over.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    private void fetchDataList() {
        if (CollectionUtils.isEmpty(dataList)){
            progressDialog = new SpotsDialog(activity, R.style.Custom);
            progressSearchResult.setVisibility(View.VISIBLE);
            new Thread() {
                public void run() {
                    try {
                        // In the offline branch the error dialog is shown on the UI thread, and
                        // the finally block still hides the progress bar.
                        if (getNetwork(activity) == null){
                            progressDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_error_no_internet");
                                }
                            });
                        } else {
                            page = 1;
                            // Copying the values into a new list keeps the sort from reordering
                            // the portfolio's own collection.
                            List<UserPortfolioBook> bookList = new ArrayList<>(portfolio.getPortfolioBooks().values());
                            // sort by weight
                            bookList.sort((o1, o2) -> {
                                // Orders by ascending weight: books with weights 3, 1 and 2 end up
                                // in the order 1, 2, 3. If a weight is null this throws, and the
                                // catch below logs it.
                                return o1.getWeight().compareTo(o2.getWeight());
                            });
                            // add to list
                            addDataItem(bookList, false);
                            // reload GUI on the UI thread
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // reload data
                                    recyclerViewAdapter.notifyDataSetChanged();
                                    // true makes showResult also toggle txtNoData, so an empty
                                    // portfolio shows the no-data text.
                                    showResult(true);
                                    progressSearchResult.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (Exception ex){
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    } finally {
                        progressDialog.dismiss();
                        hideProgressBar(progressSearchResult);
                    }
                }
            }.start();
        }
    }

    /**
     * Ignores a book that is already present. For example, with [A, B], adding C with isScrollTop
     * true gives [C, A, B], and adding A again leaves the list unchanged.
     */
    private void addDataItem(UserPortfolioBook bookModel, boolean isScrollTop){
        if (dataList == null || dataList.contains(bookModel)) return;

        if (isScrollTop){
            dataList.add(0, bookModel);
        } else {
            dataList.add(bookModel);
        }
    }

    /**
     * Each book is placed on its own, so with isScrollTop true the input order is reversed: [X, Y]
     * is added as [Y, X, ...].
     */
    private void addDataItem(List<UserPortfolioBook> bookList, boolean isScrollTop){
        for (UserPortfolioBook bookModel : bookList){
            addDataItem(bookModel, isScrollTop);
        }
    }

    private void hideProgressBar(ProgressBar progressBar){
        try {
            // Posts to the UI thread because this is called from the background load thread. Any
            // exception thrown while posting is ignored.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e){

        }
    }

    private void loadAds(Activity activity){
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) return;

        // Only users without a registered subscription get a banner; for everyone else the bottom
        // ad layout is hidden.
        if (!SubscriptionPlanService.hasRegistered()){
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            // init ads manager
            BannerAdsInstance instance = new BannerAdsInstance(this, adContainerView, R.string.orange_book_related_bottom);
            // start loading the ad
                instance.setup();
        } else {
            // hide ads layout
            LinearLayout layoutAdViewContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events reach this activity only while it is
        // started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * MAIN delivers on the UI thread. canScrollVertically(-1) is false when the list is already at
     * its top, so the button is hidden there and shown anywhere else.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            if (!recyclerView.canScrollVertically(-1)){
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch(Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }

    }

    // Called when you move or swipe an item
    ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Notify item moved
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // ItemTouchHelper calls onMove once for each neighbour the dragged row passes. A drag
            // from 0 to 2 arrives as 0→1 and then 1→2, so the adapter moves the row, and a sync
            // event is posted, at each step.
            recyclerViewAdapter.onItemMove(fromPosition, toPosition);
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
            // Returning true tells ItemTouchHelper that the move was applied, so it keeps tracking
            // the row at its new position.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {}
    };
}
