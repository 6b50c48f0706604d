/*
 * Displays, in a two-column grid, a fixed set of categories whose ids arrive as a JSON list in the
 * "relatedIds" extra, with an optional "relatedNote" used in the title. init binds the views,
 * builds the grid and sets the title and close button. Each onResume calls fetchDataList, which
 * loads only while categoryList is empty. A worker thread checks the network and reads a cache
 * entry keyed by the whole id list; on a miss it fetches the categories by id and caches them,
 * then appends the rows on the UI thread. onPause keeps the grid's scroll state for initDataList
 * to restore.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.search.category.listview.CategoryDynamicAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

public class CategoryGroupActivity extends NoInternetBarActivity {

    private RecyclerView categoryRecyclerView;
    private RecyclerView.LayoutManager categoryRecyclerViewLayoutManager;
    private CategoryDynamicAdapter categoryAdapter;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private LinearLayout layoutSearchResult;
    /**
     * Ids taken from the intent; they form both the server request and the cache key, so their
     * order changes the key.
     */
    private List<String> categoryIds = new ArrayList<>();
    /**
     * Backing list shared with the adapter; while it is non-empty, fetchDataList skips loading.
     */
    private List<Category> categoryList = new ArrayList<Category>();
    /**
     * Scroll state captured in onPause; it is null until the first pause, so nothing is restored
     * before then.
     */
    private Parcelable categoryListState;
    private Activity activity;
    private AlertDialog progressDialog;
    public String lastCacheCoverUrl = null;

    private Gson gson = new Gson();
    private View root;
    private AdView mAdView;
    private String relatedNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_category_detail);
        activity = this;
        Bundle savedState = this.getIntent().getExtras();
        String relatedIdsJson = (String) savedState.get("relatedIds");
        // The extra must hold a JSON array of strings, which is decoded into the id list.
        categoryIds = JsonUtils.jsonToObject(relatedIdsJson, new TypeToken<List<String>>() {});
        // Without this extra, relatedNote stays null, and the title shows only the label prefix.
        if (savedState.containsKey("relatedNote")) {
            relatedNote = (String) savedState.get("relatedNote");
        }
        init(activity, savedInstanceState);
    }

    private void init(final Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        // Runs before initDataList, while categoryAdapter is still null. This works only because
        // categoryList is empty at this point, so showResult takes the branch that just hides the
        // result layout.
        showResult(false);
        initDataList(activity);

        String labelPrefix = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_genre");
        // For example, the label "Genre" with the note "Classics" gives "Genre: Classics"; without
        // a note, the title is just "Genre".
        txtTitle.setText(relatedNote != null ? labelPrefix + ": " + relatedNote : labelPrefix);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        doOnChangeHomeCover();
    }

    /**
     * A noData of true marks a finished load: an empty list shows the no-data text, and rows go to
     * the adapter with the grid shown. With false, only the result layout's visibility changes.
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

        // Always two columns, whatever the screen size.
        GridLayoutManager listviewLayoutManager = new GridLayoutManager(activity, 2);
        categoryRecyclerView.setLayoutManager(listviewLayoutManager);

        // supply data for list-view
        categoryAdapter = new CategoryDynamicAdapter(activity, categoryList);
        categoryRecyclerView.setAdapter(categoryAdapter);
        // Kept so that onPause and this method can save and restore the scroll position.
        categoryRecyclerViewLayoutManager = categoryRecyclerView.getLayoutManager();

        // hide progress bar
        new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {

            }
        };
        // Hides the bar once setup ends; fetchDataList shows it again while loading.
        hideProgressBar(progressSearchResult);
        try {
            // Restores only a state saved earlier on this instance; failures are printed, and the
            // list starts at the top.
            if(categoryListState != null) {
                categoryRecyclerViewLayoutManager.onRestoreInstanceState(categoryListState);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns null when there is no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // There is no null check here: a missing layout manager throws inside the try, the
            // exception is printed, and the previous state is kept.
            categoryListState = categoryRecyclerViewLayoutManager.onSaveInstanceState();  // save list state
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but a load happens only while the list is empty.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(categoryList)) {
            return;
        }
        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        // Cache and service calls block, so they run on this worker thread, and view changes go
        // through runOnUiThread.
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
                        Page newsResult = null;
                        // The key embeds the JSON form of the id list, so only the same ids in the
                        // same order reuse a cache entry.
                        String cacheKey = "LAST_DATA_CATEGORY_DETAILGROUP" + JsonUtils.objectToJson(categoryIds);
                        newsResult = BookCacheService.getInstance().loadCacheData(activity, cacheKey, new TypeToken<List<Category>>() {});

                        // On a miss, the categories are fetched by id and wrapped in a Page (page
                        // 1, size Const.PAGE_SIZE_10, total 0), so the cached and fresh paths both
                        // read their rows through getRows.
                        if (newsResult == null) {
                            // connect server
                            List rows = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getCategories(categoryIds);
                            newsResult = new Page(rows, 1, Const.PAGE_SIZE_10, 0L);
                            // save data
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, newsResult.getRows());
                        }
                        // A final reference lets the UI-thread runnable capture the page.
                        final Page finalResult = newsResult;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Appends rows in the order received, skipping categories already
                                // present.
                                addDataItem(finalResult.getRows(), false);
                                categoryAdapter.notifyDataSetChanged();
                                // Shows the grid when there are rows, or the no-data text when the
                                // result was empty.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception exception) {
                    // The failure is logged without its stack trace, and the UI falls back to
                    // showResult, which shows the no-data text if nothing was loaded.
                    String errorMsg = "Unexpected error: " + exception.getMessage();
                    Log.w("ORANGE", errorMsg);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs after every branch, so the dialog is dismissed and the bar hidden on
                    // success, failure or no network.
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
            // Duplicates are found with List.contains, which relies on Category.equals; a null
            // list makes every add a no-op.
            return;
        }
        // With true, a batch A, B, C ends up as C, B, A at the front; fetchDataList always passes
        // false.
        if (toAddFirstCase) {
            // may add to first case instead of last case
            categoryList.add(0, category);
        } else {
            categoryList.add(category);
        }
    }

    /**
     * The parameter shadows the field: the loop reads the incoming rows, and the single-item
     * overload writes into the field.
     */
    private void addDataItem(List<Category> categoryList, boolean toAddFirstCase) {
        for (Category category : categoryList) {
            addDataItem(category, toAddFirstCase);
        }
    }

    /**
     * The visibility change is posted to the UI thread, so this works from the worker thread; any
     * exception from posting is ignored.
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
