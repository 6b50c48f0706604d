/*
 * Displays, in a grid, the child categories of one parent category handed in as a JSON intent
 * extra. onCreate decodes the parent, and init wires the views, the empty grid, the title and the
 * close button. Each onResume calls fetchDataList, which loads rows only while categoryList is
 * still empty. That load runs on a worker thread: it checks for an active network, tries a cache
 * entry keyed by the parent id, and otherwise queries the search service and stores the result. It
 * then switches to the UI thread to append the rows and choose between the grid and the no-data
 * text, while onPause saves the grid's scroll state for initDataList to restore.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.home.category.listview.CategoryAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class CategoryDetailActivity extends NoInternetBarActivity {

    private RecyclerView categoryRecyclerView;
    private RecyclerView.LayoutManager categoryRecyclerViewLayoutManager;
    private CategoryAdapter categoryAdapter;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private LinearLayout layoutSearchResult;
    /**
     * Backing list shared with the adapter; fetchDataList treats a non-empty list as already
     * loaded, and rows are only added on the UI thread.
     */
    private List<Category> categoryList = new ArrayList<Category>();
    /**
     * Grid scroll state captured in onPause; it stays null until the first pause, and then
     * initDataList restores nothing.
     */
    private Parcelable categoryListState;
    private Activity activity;
    private AlertDialog progressDialog;
    public String lastCacheCoverUrl = null;
    private Category parentCategory;
    private Gson gson = new Gson();
    private View root;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_category_detail);
        activity = this;
        // The launching intent must carry "parentCategory" as a JSON string; the cast throws
        // ClassCastException if another type is stored under that key.
        String parentCategoryJson = (String) this.getIntent().getExtras().get("parentCategory");
        // The decoded parent supplies the title text and the id used for both the cache key and
        // the server query.
        parentCategory = new Gson().fromJson(parentCategoryJson, new TypeToken<Category>() {}.getType());
        init(activity, savedInstanceState);
    }

    private void init(final Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        // The adapter must exist before showResult runs, because showResult hands it the list
        // whenever categoryList is non-empty. Here the list is still empty, so the call only hides
        // the result layout and leaves the no-data text as it was.
        initDataList(activity);
        showResult(false);

        // The label is looked up by resource name through MainActivity's static instance, which
        // must already be set; for example, a label "Genre" and a parent "Poetry" give "Genre:
        // Poetry".
        String labelPrefix = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_genre");
        String categoryName = parentCategory.getName();
        txtTitle.setText(labelPrefix + ": " + categoryName);
        btnClose.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            }
        );
        doOnChangeHomeCover();
    }

    /**
     * A noData of true marks a finished load: with an empty list it reveals the no-data text, and
     * otherwise it pushes the list into the adapter, shows the grid and hides that text. With
     * false, only the result layout's visibility changes and txtNoData is left untouched.
     */
    private void showResult(final boolean noData) {
        if (CollectionUtils.isEmpty(categoryList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (noData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            categoryAdapter.setDataList(categoryList);
            categoryAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (noData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(final Activity activity) {
        progressSearchResult.setVisibility(View.VISIBLE);
        categoryRecyclerView = activity.findViewById(R.id.districtRecyclerView);

        // The column count comes from the isTablet boolean resource: 2 columns normally and 4 on
        // tablets.
        boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
        int spanCount = 2;
        if (isTablet) {
            spanCount = 4;
        }
        NoCrashGridLayoutManager listviewLayoutManager = new NoCrashGridLayoutManager(activity, spanCount);
        categoryRecyclerView.setLayoutManager(listviewLayoutManager);

        // supply data for list-view
        categoryAdapter = new CategoryAdapter(activity, categoryList);
        categoryRecyclerView.setAdapter(categoryAdapter);
        // Kept so that onPause and this method can save and restore the scroll position.
        categoryRecyclerViewLayoutManager = categoryRecyclerView.getLayoutManager();

        // hide progress bar
        new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {

            }
        };
        // Posted to the UI thread, so the bar made visible above disappears once setup ends;
        // fetchDataList shows it again while loading.
        hideProgressBar(progressSearchResult);
        try {
            // Restores only a state saved earlier on this instance; any failure is printed, and
            // the list then starts at the top.
            if(categoryListState != null) {
                categoryRecyclerViewLayoutManager.onRestoreInstanceState(categoryListState);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns null when the device has no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Guarded so that a pause before initDataList has assigned the layout manager does not
            // throw.
            if (categoryRecyclerViewLayoutManager != null) {
                categoryListState = categoryRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; fetchDataList returns at once when rows are present, so only an
        // empty list triggers a load.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(categoryList)) {
            return;
        }
        // A new dialog is created for each load and is dismissed in the worker's finally block.
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        // Cache reads and the service call block, so they run off the UI thread, and every view
        // change inside goes through runOnUiThread.
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);
                    // When offline, an error dialog is shown and nothing is loaded; the finally
                    // block still hides the progress bar.
                    if (activeNetwork == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        AppDialog.showDialog(activity, "title_error_no_internet");
                                    }
                                }
                        );
                    } else {
                        // There is one cache entry per parent; for example, parent id 42 gives the
                        // key "LAST_DATA_CATEGORY_DETAIL42".
                        String cacheKey = "LAST_DATA_CATEGORY_DETAIL" + parentCategory.getId();
                        Page newsResult = BookCacheService.getInstance().loadCacheData(activity, cacheKey, new TypeToken<List<Category>>() {});

                        // On a cache miss (null), page 1 with up to Const.PAGE_SIZE_1000 children
                        // of the parent is fetched, and its rows are saved under the same key so
                        // the next open of this parent skips the server.
                        if (newsResult == null) {
                            // connect server
                            newsResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchCategoryByParent(null, parentCategory.getId(), 1, Const.PAGE_SIZE_1000, null);
                            // save data
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, newsResult.getRows());
                        }
                        // The rows are copied into a final list so that the UI-thread runnable can
                        // capture them.
                        final List<Category> rows = new ArrayList<Category>(newsResult.getRows());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Appends in the order received, skipping any category already in
                                // the list.
                                addDataItem(rows, false);
                                categoryAdapter.notifyDataSetChanged();
                                // With rows, this shows the grid; with an empty result, the
                                // no-data text appears instead.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception exception) {
                    // Any failure in the cache, the service call or reading the rows is logged
                    // with its stack trace, and the UI falls back to showResult, which shows the
                    // no-data text if nothing was loaded.
                    String errorMsg = "Unexpected error: " + exception.getMessage();
                    Log.w("ORANGE", errorMsg, exception);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs after every branch, so the dialog is dismissed and the progress bar
                    // hidden whether the load succeeded, failed or found no network.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
        
    }

    // =============================================================================================
    // some function for work with list
    // =============================================================================================

    private void addDataItem(Category category, boolean toAddFirstCase) {
        // check if exists.
        if (categoryList == null || categoryList.contains(category)) {
            // Duplicates are detected with List.contains, which relies on Category.equals; a null
            // list makes every add a no-op.
            return;
        }
        // With true, each item of a batch goes to index 0, so adding A, B, C yields C, B, A ahead
        // of the older items; fetchDataList always passes false.
        if (toAddFirstCase) {
            // may add to first case instead of last case
            categoryList.add(0, category);
        } else {
            categoryList.add(category);
        }
    }

    /**
     * The parameter shadows the field: the loop reads the incoming rows, while the single-item
     * overload writes into the field.
     */
    private void addDataItem(List<Category> categoryList, boolean toAddFirstCase) {
        for (Category category : categoryList) {
            addDataItem(category, toAddFirstCase);
        }
    }

    /**
     * Callable from the worker thread because the visibility change is posted to the UI thread;
     * any exception from posting is ignored.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  progress.setVisibility(View.GONE);
                              }
                          }
            );
        } catch (Exception exception) {

        }
    }

    private void loadAds(final Activity activity) {
        String version = AppUtils.getVersion();
        boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(version);
        if (isFilterCopyright) {
            return;
        }

        boolean hasRegistered = SubscriptionPlanService.hasRegistered();
        if (!hasRegistered) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adContainerView, R.string.orange_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout adContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adContainer.setVisibility(View.GONE);
        }
    }
}
