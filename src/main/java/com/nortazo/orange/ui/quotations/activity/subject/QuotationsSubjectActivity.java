/*
 * Shows a grid of categories for one parent id, category type and alphabet, all read from the
 * launching intent, and loads further pages when the user scrolls to the bottom. onCreate reads
 * the extras and calls init, which sets up ads, views and the RecyclerView; onResume then calls
 * fetchDataList, which fills the empty list on a worker thread from a cache or from the search
 * service. The scroll listener fetches later pages using the page counter and the last
 * DocumentSnapshot as a cursor. Every result is merged through addDataItem on the UI thread, and
 * showResult then switches between the result layout and the no-data text.
 */
package com.nortazo.orange.ui.quotations.activity.subject;

import android.app.Activity;
import android.app.AlertDialog;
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
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.quotations.activity.subject.listview.SubjectAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class QuotationsSubjectActivity extends NoInternetBarActivity {

    /**
     * Set to this in onCreate; worker threads use it to post view changes back with runOnUiThread.
     */
    private Activity activity;
    /**
     * Page 1 is fetched by fetchDataList; the load-more search pre-increments this, so the first
     * scroll request asks for page 2, the next for page 3.
     */
    private int page = 1;
    /**
     * Paging cursor: replaced by the last document of each non-empty result and passed to the next
     * load-more search, so an empty page leaves the previous cursor in place.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Set true on the UI thread when a load-more thread starts and cleared by
     * progressLoadMoreHandler when it ends, so at most one such thread is started at a time from
     * the scroll listener.
     */
    private boolean isLoadingMore = false;
    /**
     * Shared with categoryAdapter and changed only through addDataItem, which every caller here
     * runs on the UI thread.
     */
    private List<Category> categoryList = new ArrayList<>();

    private TextView txtNoData;
    private LinearLayout layoutSearchResult;
    private RecyclerView categoryRecyclerView;
    private RecyclerView.LayoutManager categoryRecyclerViewLayoutManager;

    private SubjectAdapter categoryAdapter;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private AlertDialog progressDialog;
    /**
     * parentId, categoryType, alphabet and relatedNote keep these empty-string defaults when the
     * matching intent extra is absent.
     */
    private String parentId = "";
    private String categoryType = "";
    private String alphabet = "";
    private String relatedNote = "";
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private View root;
    public String lastCacheCoverUrl = null;

    // CHỦ_ĐỀ_PARENT_ID
    public static final String CHU_DE_PARENT_ID = "845c5c6e926a2623c3465004ec979906";
    // CA_DAO_PARENT_ID
    public static final String CA_DAO_PARENT_ID = "e91eef059a29580addf8ca7c9727e778";
    // HAN_HOC_PARENT_ID
    public static final String HAN_HOC_PARENT_ID = "a6b16a4696233419c0951501e0fbf350";
    // NGÔN_TÌNH_PARENT_ID
    public static final String NGON_TINH_PARENT_ID = "1cfe9c91de4f511110aa760a9169fd51";


    private Gson gson = new Gson();
    /**
     * Shared by every instance of this class; written in onPause and read in initDataList.
     */
    private static Parcelable categoryListState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotation_subject);
        activity = this;

        // The intent must carry extras, since containsKey is called on the bundle without a null
        // check.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("parentId")) {
            parentId = (String) bundle.get("parentId");
        }
        if (bundle.containsKey("categoryType")) {
            categoryType = (String) bundle.get("categoryType");
        }
        if (bundle.containsKey("alphabet")) {
            alphabet = (String) bundle.get("alphabet");
        }
        if (bundle.containsKey("relatedNote")) {
            relatedNote = (String) bundle.get("relatedNote");
        }

        // Runs after the extras are read because init shows relatedNote as the title.
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        // Must run before showResult, which uses the categoryAdapter created here.
        initDataList(activity);
        // The list is still empty here, so this hides the result layout without touching the
        // no-data text.
        showResult(false);

        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        txtTitle.setText(relatedNote);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        doOnChangeHomeCover();
    }

    /**
     * firstInit is true only when the first fetch finishes or fails, so only then is the no-data
     * text shown or hidden; load-more passes false and leaves it as it was. Example: a first fetch
     * with zero rows hides the result layout and shows txtNoData.
     */
    private void showResult(boolean firstInit) {
        if (CollectionUtils.isEmpty(categoryList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (firstInit) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            categoryAdapter.setDataList(categoryList);
            categoryAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (firstInit) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    // Scroll View
    private void initDataList(Activity activity) {
        progressSearchResult.setVisibility(View.VISIBLE);
        categoryRecyclerView = activity.findViewById(R.id.dataRecyclerView);

        // Created on the UI thread, so handleMessage runs there; the load thread sends its message
        // from finally, so the spinner hides and isLoadingMore clears whether the search succeeded
        // or threw.
        final Handler progressLoadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Tablets get 4 columns, other devices 2.
        int columns = isTablet ? 4 : 2;
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, columns);
        categoryRecyclerView.setLayoutManager(layoutManager);
        categoryAdapter = new SubjectAdapter(activity, categoryList);
        categoryRecyclerView.setAdapter(categoryAdapter);

        // The saved state is static, so a scroll position saved in onPause is restored by the next
        // instance of this activity.
        categoryRecyclerViewLayoutManager = categoryRecyclerView.getLayoutManager();
        categoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the list is at its bottom edge. A scroll
                // state change while there starts a new load thread unless one is already running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Uses the same parent, type and alphabet as the first fetch, with
                                // the incremented page and the current cursor.
                                final Page<Category> result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchCategoryByParentAndType(null, parentId, categoryType, alphabet, ++page, getPageSize(), lastDocument);

                                if (result.getRows().size() > 0) {
                                    lastDocument = result.getLast();
                                }

                                // Views may only be changed on the UI thread, so the list is
                                // filled and the adapter refreshed there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(result.getRows(), false);
                                        categoryAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                progressLoadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        // Any failure while restoring the scroll state is only printed, so the list still opens at
        // the top.
        try {
            if (categoryListState != null) {
                categoryRecyclerViewLayoutManager.onRestoreInstanceState(categoryListState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no active network; fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {

        ConnectivityManager connMgr = (ConnectivityManager) activity.
                getSystemService(Activity.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps the scroll position so the next instance's initDataList can restore it.
        try {
            if (categoryRecyclerViewLayoutManager != null) {
                categoryListState = categoryRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called on every resume, but fetchDataList returns at once when the list already has
        // items, so loading repeats only while nothing has arrived.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(categoryList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Offline path: an error dialog is shown on the UI thread and no search is
                    // made.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // The key is the fixed prefix followed by parentId and alphabet; for
                        // parentId "p1" and alphabet "A" it ends in "p1A", and categoryType is not
                        // part of it.
                        String saveCacheFile = "LAST_DATA_DANH_NGON_CATEGORY_DETAIL" + parentId + alphabet;
                        // loadCacheData is given Const.SEVEN_DAY; when it returns null, page 1 is
                        // searched with a null cursor and its rows are saved under the same key
                        // for later visits.
                        Page<Category> result = BookCacheService.getInstance().loadCacheData(activity, saveCacheFile, Const.SEVEN_DAY, new TypeToken<List<Category>>() {
                        });
                        if (result == null) {
                            result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchCategoryByParentAndType(null, parentId, categoryType, alphabet, 1, getPageSize(), null);
                            BookCacheService.getInstance().saveCacheData(activity, saveCacheFile, result.getRows());
                        }
                        final List<Category> rows = result.getRows();

                        // The cursor from this first page is what the first load-more search
                        // continues from.
                        if (result.getRows().size() > 0) {
                            lastDocument = result.getLast();
                        }

                        // addDataItem, the adapter refresh and showResult(true) all touch views or
                        // the shared list, so they run on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                categoryAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs on both the offline and online paths, so the progress bar is hidden in
                    // every case.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();

    }

    /**
     * contains relies on Category.equals, so a category already in the list, such as one returned
     * again on a later page, is skipped. first=true would insert at index 0, but every call here
     * passes false, so items are appended in arrival order.
     */
    private void addDataItem(Category item, boolean first) {
        if (categoryList == null) {
            return;
        }
        if (!categoryList.contains(item) && first) {
            List<Category> newList = new ArrayList<>();
            newList.add(item);
            categoryList.addAll(0, newList);
        }

        if (!categoryList.contains(item) && !first) {
            categoryList.add(item);
        }
    }

    /**
     * Adds items one at a time so each gets the duplicate check above.
     */
    private void addDataItem(List<Category> resultItemList, boolean first) {
        for (Category item : resultItemList) {
            addDataItem(item, first);
        }
    }

    /**
     * Posts to the UI thread because fetchDataList calls this from its worker thread.
     */
    private void hideProgressBar(ProgressBar progressSearchResult) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressSearchResult.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Returns Const.PAGE_SIZE_50 for tablets, for other devices and when reading the resource
     * throws.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet == true) {
                return Const.PAGE_SIZE_50;
            }

            return Const.PAGE_SIZE_50;
        } catch (Exception e) {

        }

        return Const.PAGE_SIZE_50;
    }

    /**
     * Shows no ads when isFilterCopyright is true for the current app version; otherwise
     * unregistered users get a bottom banner and registered users have the ad layout hidden.
     */
    private void loadAds(Activity activity) {

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        boolean hasRegistered = SubscriptionPlanService.hasRegistered();
        if (!hasRegistered) {
            // The banner goes into adViewContainerBottom, while the registered path hides the
            // separate layoutAdViewContainerBottom.
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adContainerView, R.string.orange_book_related_bottom);
            bannerAdsInstance.setup();

            return;
        }

        LinearLayout adViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
        adViewContainerBottom.setVisibility(View.GONE);
    }


}
