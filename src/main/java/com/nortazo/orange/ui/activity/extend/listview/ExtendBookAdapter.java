/*
 * Binds a list of configured book rows, each with a formatted title, a horizontal strip of books
 * and a tap target that opens BookRelatedActivity for the row's categories. On each bind the strip
 * gets a new FavouriteAdapter. Unless the static bookDataList already holds a non-empty list for
 * the row's id, a background thread then loads the books from BookCacheService or, on a miss, from
 * the search service, stores them, and posts showResult to the UI thread. isBoundTo stops a late
 * result from landing on a holder that now shows another row. Loaded books outlive any one adapter
 * because the map is static.
 */
package com.nortazo.orange.ui.activity.extend.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ExtendBookConfig;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.TopTypeEnum;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class ExtendBookAdapter extends RecyclerView.Adapter<ExtendBookViewHolder> {
    /**
     * Books loaded so far, keyed by ExtendBookConfig id and shared by every adapter instance.
     * Fetch threads write it and the UI thread reads it. As a ConcurrentHashMap it rejects null
     * keys and values, so a null config id or a null row list makes get or put throw.
     */
    private static Map<String, List<Book>> bookDataList = new ConcurrentHashMap<>();

    private LayoutInflater mInflater;

    private AlertDialog progressDialog;

    private Activity activity;

    private Context context;

    /**
     * One item per entry; each entry's id is the key into bookDataList.
     */
    private List<ExtendBookConfig> dataList;

    public ExtendBookAdapter(Activity activity, Context context, List<ExtendBookConfig> dataList) {
        mInflater = LayoutInflater.from(context);
        this.activity = activity;
        this.context = context;
        this.dataList = dataList;
    }

    /**
     * Replaces the rows without notifying the RecyclerView, so the caller must request a refresh
     * for the change to show.
     */
    public void setDataList(List<ExtendBookConfig> dataList) {
        this.dataList = dataList;
    }

    @Override
    public ExtendBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.extend_item, parent, false);
        return new ExtendBookViewHolder(view);
    }

    /**
     * Wires the inner strip and starts its fetch first, then sets the title and the tap handler;
     * any exception is logged, so one bad row does not stop the bind.
     */
    @Override
    public void onBindViewHolder(ExtendBookViewHolder holder, int position) {
        try {
            final ExtendBookConfig extendBookConfig = dataList.get(position);

            initListview(holder, extendBookConfig);

            String name = extendBookConfig.getName();
            if (extendBookConfig.getName() != null) {
                // The pattern is looked up by resource name and the config name is put into it.
                // With no name the title is blank and checkShowAll receives null as the note.
                name = String.format(new LangUtils(MainActivity.mainActivityInstance)
                        .getStringResourceByName("title_extend_item_name_pattern"), extendBookConfig.getName());
                holder.txtName.setText(name);
            } else {
                holder.txtName.setText("");
            }

            checkShowAll(holder, extendBookConfig, name);
        } catch (Exception e) {
            Log.e("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Set again on every bind so the listener captures this row's config and title, not those of a
     * row the holder showed earlier.
     */
    private void checkShowAll(ExtendBookViewHolder holder, ExtendBookConfig extendBookConfig, String name) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                progressDialog = new SpotsDialog(context, R.style.Custom);

                // The extras ask BookRelatedActivity for books related by category: relatedId is
                // the category ids as JSON, relatedNote is the row title and topType is star.
                // finally dismisses the dialog whether the launch succeeds or throws.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(extendBookConfig.getCategoryIds()));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", name);
                            bundle.putString("topType", TopTypeEnum.star.name());
                            Intent intent = new Intent(context, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                }).start();
            }
        };
        holder.layoutTatCa.setOnClickListener(listener);
    }

    private void initListview(final ExtendBookViewHolder holder, ExtendBookConfig extendBookConfig) {
        initListviewDataList(holder, extendBookConfig);

        showResult(holder, extendBookConfig, false);
    }

    /**
     * refresh is true only after a fetch, so only then is emptiness judged on this row's books;
     * a first bind keeps layoutData, which holds progressData, shown while the fetch runs.
     */
    private void showResult(final ExtendBookViewHolder holder, ExtendBookConfig extendBookConfig, boolean refresh) {
        // Example: after a fetch that stored an empty list for id "a", refresh is true and the
        // list is empty, so layoutData hides and txtNoData shows. On a first bind with a non-empty
        // dataList the else branch runs even if no books are stored yet, and the strip gets an
        // empty list.
        if (CollectionUtils.isEmpty(refresh ? getBookListByExtendConfig(extendBookConfig.getId()) : dataList)) { // No data
            holder.layoutData.setVisibility(View.GONE);
            if (refresh) {
                holder.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            holder.recyclerViewAdapter.setDataList(getBookListByExtendConfig(extendBookConfig.getId()));
            // Drops the views the inner list kept for reuse before the whole list is redrawn.
            holder.recyclerViewData.getRecycledViewPool().clear();
            holder.recyclerViewAdapter.notifyDataSetChanged();

            holder.layoutData.setVisibility(View.VISIBLE);
            holder.txtNoData.setVisibility(View.GONE);
        }
    }

    private void initListviewDataList(final ExtendBookViewHolder holder, ExtendBookConfig extendBookConfig) {
        // A span count of 1 with horizontal orientation lays the books out as one scrolling row.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1, GridLayoutManager.HORIZONTAL, false);
        holder.recyclerViewData.setLayoutManager(layoutManager);
        // Starts from whatever bookDataList holds for this id, which is null before the first
        // fetch; showResult later replaces the adapter's list.
        holder.recyclerViewAdapter = new FavouriteAdapter(activity, bookDataList.get(extendBookConfig.getId()), ListItemSizeTypeEnum.SCREEN_1_3);
        holder.recyclerViewData.setAdapter(holder.recyclerViewAdapter);

        fetchListviewDataList(holder, extendBookConfig);
    }

    /**
     * Returns null when no network is active, and the fetch treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Holders are recycled while fetches run, so a result is applied only if the holder's current
     * position still maps to the same config id. Example: a holder bound to id "a" at position 2
     * is rebound to id "b" at position 9. When the fetch for "a" returns, position 9 holds "b", so
     * nothing changes.
     */
    private boolean isBoundTo(ExtendBookViewHolder holder, ExtendBookConfig extendBookConfig) {
        int position = holder.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && dataList != null && position < dataList.size()
                && StringUtils.equals(dataList.get(position).getId(), extendBookConfig.getId());
    }

    /**
     * Only a non-empty stored list counts as cached. An id whose fetch stored an empty list is
     * fetched again on every bind.
     */
    private void fetchListviewDataList(final ExtendBookViewHolder holder, ExtendBookConfig extendBookConfig) {
        // Fetch data from cache
        if (!CollectionUtils.isEmpty(bookDataList.get(extendBookConfig.getId()))) {
            holder.progressData.setVisibility(View.GONE);
            return;
        }

        holder.progressData.setVisibility(View.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // With no active network nothing is loaded and the progress bar is hidden.
                    if (getNetwork(activity) != null) {
                        // Rows with the same category ids share one cache entry; example: ids 3
                        // and 7 give LAST_DATA_RELATED_EXTEND_TOP_3:7.
                        String cacheKey = "LAST_DATA_RELATED_EXTEND_TOP_" + StringUtils.join(extendBookConfig.getCategoryIds(), ":");
                        // A null page counts as a cache miss; Const.ONE_DAY is passed as the age
                        // argument.
                        Page page = BookCacheService.getInstance().loadCacheData(
                                MainActivity.mainActivityInstance,
                                cacheKey,
                                Const.ONE_DAY,
                                new TypeToken<List<Book>>() {
                                });

                        if (page == null) {
                            // On a miss, the first page of most-starred books in these categories
                            // is fetched, starting at 0 with getPageSize rows, and its rows are
                            // written back under the same key.
                            page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchBookMostStar(
                                            null,
                                            null,
                                            extendBookConfig.getCategoryIds(),
                                            0,
                                            getPageSize(),
                                            null);
                            BookCacheService.getInstance().saveCacheData(MainActivity.mainActivityInstance, cacheKey, page.getRows());
                        }

                        // Stored before the UI post, so a holder rebound to this id in the
                        // meantime finds a non-empty list and skips its own fetch.
                        bookDataList.put(extendBookConfig.getId(), page.getRows());

                        // Show silently
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!isBoundTo(holder, extendBookConfig)) {
                                    return;
                                }
                                showResult(holder, extendBookConfig, true);

                                holder.progressData.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (isBoundTo(holder, extendBookConfig)) {
                                    holder.progressData.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, including one from the cache or search calls, still settles the
                    // row on the UI thread. showResult with refresh true shows txtNoData unless
                    // books were stored for this id.
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (isBoundTo(holder, extendBookConfig)) {
                                showResult(holder, extendBookConfig, true);
                                holder.progressData.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        };

        thread.start();
    }

    /**
     * Tablets, marked by the isTablet boolean resource, ask for PAGE_SIZE_8 rows and other devices
     * for PAGE_SIZE_4; if the resource cannot be read, PAGE_SIZE_4 is used.
     */
    private int getPageSize() {
        try {
            if (activity.getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_8;
            } else {
                return Const.PAGE_SIZE_4;
            }
        } catch (Exception e) {
            return Const.PAGE_SIZE_4;
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Never returns null: an id with no stored list gets a new empty list, and that list is not
     * added to bookDataList.
     */
    public static List<Book> getBookListByExtendConfig(final String extendConfigId) {
        if (bookDataList.containsKey(extendConfigId)) {
            return bookDataList.get(extendConfigId);
        }

        return new ArrayList<>();
    }
}
