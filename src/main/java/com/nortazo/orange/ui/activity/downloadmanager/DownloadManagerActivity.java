/*
 * Shows the stored download records as a paged, wrapping list and lets the user clear finished
 * entries. onCreate wires the views, the scroll listener and the buttons. onResume then loads the
 * first page of 20 on a background thread, and a scroll state change at the bottom loads the next
 * page. Both loads hand their rows to the main thread, which appends them to dataList, the same
 * list the adapter draws from. EventBus events, received only between onStart and onStop, refresh
 * a row's status, the empty state and the move-to-top button, while the clear-history dialog
 * deletes records in the repository and drops downloaded, failed and cancelled rows from the list.
 */
package com.nortazo.orange.ui.activity.downloadmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.model.download.DownloadingFile;
import com.nortazo.orange.model.download.RealmDownloadingFile;
import com.nortazo.orange.model.event.OnDeleteDownloadingFileEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnUpdateDownloadingFileEvent;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.activity.downloadmanager.listview.DownloadingFileAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The action bar is hidden in onCreate. The list state lives in the fields below and is touched on
 * the main thread, except page, which the loader threads reset, read and advance.
 */
public class DownloadManagerActivity extends NoInternetBarActivity {
    private BookRelatedViewModel viewModel;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private RecyclerView recyclerView;
    private DownloadingFileAdapter recyclerViewAdapter;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;
    private View root;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private Parcelable recyclerViewState;
    /**
     * Page index passed to the repository. fetchDataList resets it to 0 for the first load, and
     * each bottom-of-list load advances it by one before querying, so the loads ask for pages 0,
     * 1, 2 and so on.
     */
    private int page = 1;
    /**
     * Set when a next-page load starts and cleared by endScrollHandler once it ends. The check and
     * the set both happen on the main thread, so repeated scroll events at the bottom start at
     * most one load at a time.
     */
    private boolean isLoadingMore = false;
    /**
     * Message codes that the dialog buttons send to the handler given to newAskOption.
     * ConfirmDeletedItem acts only on CONFIRM.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;
    /**
     * Backing list handed to the adapter by reference, so additions and removals here change what
     * the RecyclerView shows once it is notified. addDataItem keeps it free of equal duplicates.
     */
    private List<DownloadingFile> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;
    private Activity activity;
    private LinearLayout layoutClearHistory;
    private AlertDialog progressDialog;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // The content view must be set before init, which looks every view up by id.
        setContentView(R.layout.activity_download_manager);
        activity = this;
        init(this);
    }

    private void init(Activity activity){
        loadAds(activity);

        this.layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        this.txtNoData = activity.findViewById(R.id.txtNoData);
        this.progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        this.progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        this.btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        this.btnClose = activity.findViewById(R.id.btnClose);
        this.layoutClearHistory = activity.findViewById(R.id.layoutClearHistory);
        this.btnClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                AlphaAnimationUtils.start(view);
                DownloadManagerActivity.this.finish();
            }
        });
        // initDataList must run before showResult, which uses the adapter and RecyclerView it
        // creates. showResult(false) then hides the list and the clear-history row while dataList
        // is still empty, without showing the no-data text.
        this.initDataList(activity);
        this.showResult(false);
        this.checkClearHistory();
        this.checkMoveToTop(activity);
        this.doOnChangeHomeCover();
    }

    private void checkClearHistory(){
        try{
            this.layoutClearHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    // The dialog's buttons post CONFIRM or CANCEL to a new ConfirmDeletedItem,
                    // which is created here on the main thread and so handles its messages there.
                    newAskOption(new ConfirmDeletedItem()).show();
                }
            });
        }catch(Exception ex) { Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex); }
    }

    /**
     * Handler that receives the dialog's choice and runs on the main thread. It moves the
     * repository delete onto a new thread, then returns to the UI thread to edit dataList.
     */
    private class ConfirmDeletedItem extends Handler{
        @Override
        public void handleMessage(Message msg){
            if (msg.what == CONFIRM){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                            // Deletes stored records through the repository with 0L as the time
                            // argument. The list below is filtered separately by status, so rows
                            // in any other status stay on screen.
                            downloadingFileRepository.deleteDownloadedFromTime(0L);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        // Removing a row shifts the later rows down by one, so
                                        // index is stepped back to re-check the same slot. For
                                        // example, with [downloaded, failed, downloading], index 0
                                        // is removed and index 0 (now failed) is checked again and
                                        // removed, while downloading is kept.
                                        for(int index = 0; index < dataList.size(); index++){
                                            DownloadingFile downloadingFile = dataList.get(index);

                                            if(downloadingFile.getStatus().equals(DownloadStatus.downloaded.name())
                                                    ||downloadingFile.getStatus().equals(DownloadStatus.failed.name())
                                                    || downloadingFile.getStatus().equals(DownloadStatus.cancelled.name())){
                                                dataList.remove(downloadingFile);
                                                index--;
                                            }
                                        }
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        // With true, the no-data text is shown and the list is
                                        // hidden when the filter removed every row.
                                        showResult(true);
                                    }catch (Exception ex){
                                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                    }
                                }
                            });
                        }catch (Exception ex){
                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                        }

                    }
                }).start();

            }
        }
    }

    /**
     * Builds but does not show a confirm dialog whose texts are looked up by resource name through
     * MainActivity.mainActivityInstance. Each button posts its code to handler and dismisses the
     * dialog.
     */
    private AlertDialog newAskOption(Handler handler){
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_download_file_history");
        String titlePositive = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String titleNegative = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        return new AlertDialog.Builder(activity)
                .setMessage(title)
                .setPositiveButton(titlePositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(titleNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private void checkMoveToTop(Activity activity){
        this.btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scroll runs 50 ms later through a new Handler on the main thread. A
                // LinearSmoothScroller with SNAP_TO_START animates item 0 to the top edge rather
                // than just bringing it into view.
                new Handler().postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new
                            LinearSmoothScroller(activity) {
                                @Override protected int getVerticalSnapPreference() {
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception ex) { Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex); }
                }, 50);
            }
        });
    }

    /**
     * Switches between the list and the empty state according to dataList. isLoadFromBegin decides
     * whether the no-data text is changed at all, so a false call while empty hides the list
     * without announcing that nothing exists.
     */
    private void showResult(boolean isLoadFromBegin) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            layoutClearHistory.setVisibility(View.GONE);
            if(isLoadFromBegin)txtNoData.setVisibility(View.VISIBLE);
            return;
        }
        // Re-sets the same list, drops recycled views and redraws every row, so rows reflect any
        // field changes made in place.
        recyclerViewAdapter.setDataList(this.dataList);
        recyclerView.getRecycledViewPool().clear();
        recyclerViewAdapter.notifyDataSetChanged();
        layoutSearchResult.setVisibility(View.VISIBLE);
        layoutClearHistory.setVisibility(View.VISIBLE);
        if(isLoadFromBegin)txtNoData.setVisibility(View.GONE);
    }

    private void initDataList(Activity activity){
        recyclerView = activity.findViewById(R.id.recyclerView);
        // FlexboxLayoutManager with WRAP lays the items out in rows that continue on the next line
        // when the width runs out.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(activity);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(flexboxLayoutManager);

        recyclerViewAdapter = new DownloadingFileAdapter(this.activity, this.activity, this.dataList);

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        @SuppressLint("HandlerLeak")
        Handler endScrollHandler = new Handler(){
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
                // canScrollVertically(1) is false only at the bottom. A scroll state change there
                // starts another load and advances page again, unless a load is still running.
                if(!recyclerView.canScrollVertically(1) && !isLoadingMore){
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    Thread newThread = new Thread(){
                        @Override
                        public void run() {
                            try{

                                DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                                // page is advanced before the query runs, so it stays advanced
                                // even if the query throws.
                                Page<RealmDownloadingFile> result = downloadingFileRepository.getAll(++page, Const.PAGE_SIZE_20);
                                List<DownloadingFile> rows = new ArrayList<>();
                                for(RealmDownloadingFile item : result.getRows())
                                    rows.add(DownloadingFile.fromRealm(item));
                                // Rows are appended on the main thread because dataList is the
                                // adapter's list. This runnable is queued on the main looper
                                // before endScrollHandler's message, so isLoadingMore is cleared
                                // only after the rows are in.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for(DownloadingFile row : rows)
                                            addDataItem(row, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) { Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex); }
                            finally {
                                endScrollHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    newThread.start();
                }
                // Posted on every scroll state change, not only at the bottom. The subscriber
                // below uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        try {
            if(this.recyclerViewState != null){
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) { Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex); }
    }

    /**
     * Returns null when there is no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(activity.getApplicationContext().CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if(this.recyclerViewLayoutManager != null)
                this.recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception ex) { Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex); }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.fetchDataList();
    }

    /**
     * Loads only when dataList is empty, so returning to the activity keeps the rows already
     * shown, while an empty history is queried again on every resume.
     */
    private void fetchDataList(){
        if(!CollectionUtils.isEmpty(this.dataList))return;
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        // The full-screen spinner is hidden by the finally block on every path, including the
        // offline return.
        this.progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try{
                    NetworkInfo network = getNetwork(activity);
                    // With no network nothing is queried. An error dialog is posted to the main
                    // thread, and the finally block still runs.
                    if(network == null){
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // Restarts paging at 0 so that later bottom-of-list loads continue from page
                    // 1.
                    page = 0;
                    DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                    Page<RealmDownloadingFile> result = downloadingFileRepository.getAll(page, Const.PAGE_SIZE_20);
                    List<DownloadingFile> rows = new ArrayList<>();
                    for(RealmDownloadingFile item : result.getRows())
                        rows.add(DownloadingFile.fromRealm(item));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for(DownloadingFile row : rows)
                                addDataItem(row, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true here lets an empty first page show the no-data text.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);

                        }
                    });

                }catch (Exception ex){
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
                finally {
                    progressDialog.dismiss();
                    hideProgressBar( progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Skips the item when an equal one is already present; List.contains is used, so equals
     * decides. isInit puts the item at the top, otherwise at the end, and the page loads here pass
     * false.
     */
    private void addDataItem(DownloadingFile item , boolean isInit){
        if(this.dataList == null) return;
        if(this.dataList.contains(item)) return;

        if(isInit){
            this.dataList.add(0, item);
        }else
            this.dataList.add(item);
    }

    /**
     * Converts each Realm record with DownloadingFile.fromRealm and adds it under the same rules.
     */
    private void addDataItem(List<RealmDownloadingFile> items , boolean isInit){
        for(RealmDownloadingFile item : items)
            addDataItem(DownloadingFile.fromRealm(item), isInit);
    }

    /**
     * Posts the hide to the main thread so that it can be called from a loader thread. Any
     * exception from the post is ignored.
     */
    private void hideProgressBar(ProgressBar progressBar){
        try{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }catch (Exception ex)   {}
    }

    private void loadAds(Activity activity){
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) return;
        if (!SubscriptionPlanService.hasRegistered()){
            // Create ad view.
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance adView = new BannerAdsInstance(this, adContainerView, R.string.orange_book_related_bottom);
            adView.setup();
            return;
        }
        LinearLayout layoutAdView = activity.findViewById(R.id.layoutAdViewContainerBottom);
        layoutAdView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the activity is started, so events posted while it is stopped are
        // not received here.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteDownloadingFileEvent event) {
        try{
            this.showResult(true);
        }catch(Exception ex) { Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadingFileEvent event) {
        try{
            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
            RealmDownloadingFile realmDownloadingFile = downloadingFileRepository.getOne(event.getId());
            DownloadingFile updateDownloadingFile = DownloadingFile.fromRealm(realmDownloadingFile);
            for(int index = 0; index < dataList.size(); index++){
                DownloadingFile downloadingFile = this.dataList.get(index);
                if(downloadingFile.getId().equals(event.getId())){
                    downloadingFile.setStatus(updateDownloadingFile.getStatus());
                    downloadingFile.setNote(updateDownloadingFile.getNote());
                    downloadingFile.setDownloadSize(updateDownloadingFile.getDownloadSize());
                    recyclerViewAdapter.notifyItemChanged(index);
                }
            }
        }catch(Exception ex) { Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try{
            // canScrollVertically(-1) is false only at the top, where the move-to-top button is
            // hidden.
            if(!recyclerView.canScrollVertically(-1)) btnMoveToTop.setVisibility(View.GONE);
            else btnMoveToTop.setVisibility(View.VISIBLE);
        }catch(Exception ex) { Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex); }
    }
}
