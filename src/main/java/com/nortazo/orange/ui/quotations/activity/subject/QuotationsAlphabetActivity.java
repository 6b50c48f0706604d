/*
 * Shows the alphabet entries for one parent category in a four-column grid; parentId, categoryType
 * and the title note come from the launching intent. onResume starts a background fetch only while
 * the list is empty. The fetch reads a per-parent cache, queries the TAMARIND_FIREBASE search
 * service on a miss and caches the rows, then adds them on the UI thread, skipping duplicates. The
 * adapter holds this same list object, so adding items and notifying refreshes the grid. Scroll
 * position survives in static fields between instances with the same parentId.
 */
package com.nortazo.orange.ui.quotations.activity.subject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.QuotationsAlphabet;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.quotations.activity.listview.AlphabetAdapter;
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

public class QuotationsAlphabetActivity extends NoInternetBarActivity {
    /**
     * Handed to AlphabetAdapter by reference in initDataList and only grown, through addDataItem.
     */
    private List<QuotationsAlphabet> dataList = new ArrayList<>();
    private Gson gson = new Gson();
    public String lastCacheCoverUrl = null;
    private AlphabetAdapter dataAdapter;
    private RecyclerView dataRecyclerView;
    /**
     * The scroll state is static. It is restored into a later instance only when that instance has
     * the same parentId.
     */
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    private static Parcelable dataListState;
    private static String dataListStateParentId;
    /**
     * Set to the page's last document after a fetch that returned rows.
     */
    private DocumentSnapshot lastDocument = null;
    private Activity activity;
    private View root;
    private int page = 1;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnClose;
    private TextView txtTitle;

    private TextView txtNoData;
    private LinearLayout layoutSearchResult;
    private AlertDialog progressDialog;
    /**
     * Empty defaults keep these non-null when the intent lacks a key.
     */
    private String parentId = "";
    private String categoryType = "";
    private String relatedNote = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_quotation_subject);
        activity = this;
        // The launching intent must carry extras; each of the three keys is optional and otherwise
        // stays an empty string.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("parentId")) {
            this.parentId = (String) extras.get("parentId");
        }
        if (extras.containsKey("categoryType")) {
            this.categoryType = (String) extras.get("categoryType");
        }
        if (extras.containsKey("relatedNote")) {
            this.relatedNote = (String) extras.get("relatedNote");
        }

        // activity is set above before init, because loadAds reads this.activity for the banner.
        this.init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        // initDataList must run before showResult, which uses the adapter it creates.
        initDataList(activity);
        // With the list still empty this hides the result layout; false leaves the no-data text
        // alone until a fetch ends.
        showResult(false);

        this.txtTitle.setText(this.relatedNote);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        doOnChangeHomeCover();
    }

    /**
     * Callers pass true only after a fetch ends, so the no-data text cannot show before loading;
     * the adapter is notified only when there are rows.
     */
    private void showResult(boolean forceShowDataNotFound) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (forceShowDataNotFound) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            dataAdapter.setDataList(dataList);
            dataAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (forceShowDataNotFound) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        progressSearchResult.setVisibility(View.VISIBLE);
        dataRecyclerView = activity.findViewById(R.id.dataRecyclerView);
        // A span count of 4 lays the entries out four per row.
        dataRecyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 4));
        dataAdapter = new AlphabetAdapter(activity, dataList, this.parentId, this.categoryType);
        dataRecyclerView.setAdapter(dataAdapter);
        // Kept so onPause can save its scroll state and the check below can restore it.
        dataRecyclerViewLayoutManager = dataRecyclerView.getLayoutManager();

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        try {
            // TextUtils.equals also matches two nulls; a state saved for another parent is not
            // applied.
            if (dataListState != null && TextUtils.equals(parentId, dataListStateParentId)) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which fetchDataList treats
        // as offline.
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (dataRecyclerViewLayoutManager != null) {
                // Saved on every pause together with its parent, overwriting any earlier state.
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
                dataListStateParentId = parentId;
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    private void fetchDataList() {
        // A non-empty list stops refetching on later resumes; a failed or empty fetch leaves it
        // empty, so the next resume tries again.
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }
        this.progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(activity);
                    if (netInfo == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        Page<QuotationsAlphabet> list;
                        // parentId enters only the cache name, giving each parent its own entry;
                        // for parentId abc it is LAST_DATA_DANH_NGON_CATEGORY_DETAILabcALPHABET.
                        String cacheName = "LAST_DATA_DANH_NGON_CATEGORY_DETAIL" + parentId + "ALPHABET";
                        TypeToken<List<QuotationsAlphabet>> listType = new TypeToken<List<QuotationsAlphabet>>() {
                        };
                        // A null result is a cache miss; a hit skips the remote query.
                        list = BookCacheService.getInstance().loadCacheData(activity, cacheName, Const.SEVEN_DAY, listType);
                        if (list == null) {
                            // Asks for page 1 with getPageSize() rows; only the rows are written
                            // to the cache.
                            list = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchQuotationsAlphabet(1, getPageSize(), null);
                            BookCacheService.getInstance().saveCacheData(activity, cacheName, list.getRows());
                        }

                        final List<QuotationsAlphabet> rows = list.getRows();
                        if (list.getRows().size() > 0) {
                            // lastDocument is set only when the page has rows.
                            lastDocument = list.getLast();
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // dataList is only changed here on the UI thread, where the
                                // adapter also reads it.
                                addDataItem(rows, false);
                                dataAdapter.notifyDataSetChanged();
                                // true lets the no-data text appear when the fetch brought no
                                // rows.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });

                    }
                } catch (Exception x) {
                    Log.w("ORANGE", "Unexpected error: " + x.getMessage(), x);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs after success, failure and the offline branch alike; hideProgressBar
                    // posts to the UI thread because this is a worker thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    private void addDataItem(QuotationsAlphabet item, boolean isAddFirstIndex) {
        if (this.dataList == null) {
            return;
        }
        // contains relies on QuotationsAlphabet.equals; an entry equal to one already held is
        // skipped, so repeated loads do not duplicate rows.
        if (this.dataList.contains(item)) {
            return;
        }
        // Each item goes to index 0 when isAddFirstIndex is true, so adding A then B through the
        // list version leaves B before A.
        if (isAddFirstIndex) {
            this.dataList.add(0, item);
        } else {
            this.dataList.add(item);
        }
    }


    private void addDataItem(List<QuotationsAlphabet> itemList, boolean isAddFirstIndex) {
        for (QuotationsAlphabet item : itemList) {
            this.addDataItem(item, isAddFirstIndex);
        }
    }

    private void hideProgressBar(ProgressBar progressSearch) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressSearch.setVisibility(View.GONE);
                }
            });
        } catch (Exception x) {
        }
    }

    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            // PAGE_SIZE_50 is returned on the tablet, phone and error paths alike.
            return isTablet ? Const.PAGE_SIZE_50 : Const.PAGE_SIZE_50;
        } catch (Exception x) {
            return Const.PAGE_SIZE_50;
        }
    }

    private void loadAds(Activity activity) {
        boolean allowToLoad = true;
        String versionName = AppUtils.getVersion();
        // A version flagged by ConfigCacheService gets no ad setup and no change to the ad views.
        if (ConfigCacheService.isFilterCopyright(versionName)) {
            allowToLoad = false;
        }
        if (allowToLoad) {
            boolean hasRegistered = SubscriptionPlanService.hasRegistered();
            // Registered users get the bottom ad area hidden; everyone else gets a banner set up
            // in the bottom frame.
            if (hasRegistered) {
                LinearLayout adContainerView = activity.findViewById(R.id.layoutAdViewContainerBottom);
                adContainerView.setVisibility(View.GONE);
            } else {
                FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
                BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adContainerView,
                        R.string.orange_book_related_bottom);
                bannerAdsInstance.setup();
            }
        }
    }

}
