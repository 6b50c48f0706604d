/*
 * Shows the signed-in user's favourite collections in a grid, loading them on background threads
 * from the service picked for NewsProvider.TAMARIND_FIREBASE and updating the list on the UI
 * thread. The first page loads on resume when the cached list is empty, reaching the bottom of the
 * grid loads the next page through the static cursor lastDocument, and swipe-to-refresh reloads
 * the first page and puts new items on top. Each favourite page is turned into collection ids, the
 * collections are fetched, non-public ones are dropped, and the rest keep the favourites' order.
 * The rows, adapter, cursor and scroll state are static, so they outlive a recreated view, and
 * logout or favourite-status events clear them.
 */
package com.nortazo.orange.ui.favourite.favouritecollection;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserFavouriteCollection;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnUpdateFavouriteCollectionStatusEvent;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.publiccollection.listview.UserCollectionAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onRefresh is reached through swipeLayout, which registers this fragment as its listener in init.
 */
public class FavouriteCollectionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private FavouriteCollectionViewModel viewModel;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Static like dataList, so a new fragment instance builds a new adapter over the same cached
     * rows.
     */
    private static UserCollectionAdapter recyclerViewAdapter;
    private static RecyclerView.LayoutManager recyclerViewLayoutManager;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressLoadMore;
    /**
     * Shared by every instance and never reassigned, only cleared or added to; fetchDataList loads
     * nothing while it holds any row.
     */
    private static List<UserCollection> dataList = new ArrayList<>();
    private ProgressBar progressSearchResult;
    private RecyclerView recyclerView;
    /**
     * fetchDataList sets this to 0 and each load-more pre-increments it, so the first scroll to
     * the bottom asks for page 1.
     */
    private int page = 0;
    /**
     * Set on the UI thread when a load-more thread starts and cleared by loadMoreHandler, so only
     * one such thread runs at a time.
     */
    private boolean isLoadingMore = false;
    private Activity activity;
    private AlertDialog progressDialog;
    private TextView txtNoData;
    private Gson gson = new Gson();
    private View root;

    /**
     * Written in onPause and read in initDataList, so the scroll position carries over to the next
     * view.
     */
    private static Parcelable recyclerViewState;

    /**
     * Query cursor for the next page. Only a page that returns rows moves it, and clearAndRefetch
     * and logout set it back to null.
     */
    private static DocumentSnapshot lastDocument;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(FavouriteCollectionViewModel.class);
        root = inflater.inflate(R.layout.fragment_favourite_collection, container, false);
        // Kept so the worker threads can post UI work through runOnUiThread.
        this.activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        // Must run before showResult, which reads recyclerView and recyclerViewAdapter that are
        // created here.
        initDataList(root);
        // Passing false leaves txtNoData as the layout set it, while a non-empty cached list is
        // shown at once.
        showResult(false);
    }

    /**
     * Show result
     */
    private void showResult(boolean noDataMessage) {
        // noDataMessage decides whether the no-data text is touched at all. Only the first load
        // passes true.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if (noDataMessage) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Empties the pool of spare ViewHolders, so rows scrolled in after the change get new
            // holders instead of reused ones.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);

            if (noDataMessage) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        // For example a tablet, where isTablet is true, gets a four-column grid and a phone gets
        // two.
        final int columns = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, columns);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewAdapter = new UserCollectionAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread, so handleMessage runs there and may touch the progress bar
        // and the loading flag.
        final Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message message) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Direction 1 is downward; false means the list is at its bottom, which triggers
                // the next page unless one is already loading.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        public void run() {
                            try {
                                List<UserCollection> newFetchedCollectionList = new ArrayList<>();

                                // With no signed-in user the list stays empty, but the UI step and
                                // the flag reset below still run.
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    // page was 0 after the first load, so the pre-increment sends
                                    // 1 here, then 2 on the next scroll.
                                    final Page<UserFavouriteCollection> searchResult =
                                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                                    .searchFavouriteCollection(
                                                            null,
                                                            FirebaseAuth.getInstance().getUid(),
                                                            ++page,
                                                            getPageSize(),
                                                            lastDocument);
                                    newFetchedCollectionList = convertFavouriteCollectionToCollection(searchResult.getRows());

                                    // The cursor moves by the favourite rows, not by the converted
                                    // list, which can be shorter once non-public collections are
                                    // dropped.
                                    if (searchResult.getRows().size() > 0) {
                                        lastDocument = searchResult.getLast();
                                    }
                                }

                                final List<UserCollection> rows = newFetchedCollectionList;

                                // The list change and the adapter notify run on the UI thread,
                                // where the adapter reads dataList.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });

                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs after a failure too, so isLoadingMore is reset and later
                                // scrolls can load again.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        try {
            if (recyclerViewState != null) {
                // Applies the scroll position saved by the last onPause to the new layout manager.
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, and fetchDataList reads
     * null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if(recyclerViewLayoutManager != null) {
                // Saved into a static field so the position survives the fragment view being
                // destroyed.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when rows are already cached.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    // Offline: no query runs and an error dialog is shown on the UI thread
                    // instead.
                    if (getNetwork(getActivity()) == null) {
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Resets the page counter so the load-more pre-increment starts again at
                        // 1.
                        page = 0;
                        List<UserCollection> newFetchedCollectionList = new ArrayList<>();

                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            // lastDocument is null on the first load and after clearAndRefetch or
                            // logout, so the query starts at the beginning.
                            final Page<UserFavouriteCollection> searchResult =
                                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                            .searchFavouriteCollection(
                                                    null,
                                                    FirebaseAuth.getInstance().getUid(),
                                                    page,
                                                    getPageSize(),
                                                    lastDocument);
                            newFetchedCollectionList = convertFavouriteCollectionToCollection(searchResult.getRows());

                            if (searchResult.getRows().size() > 0) {
                                lastDocument = searchResult.getLast();
                            }
                        }

                        final List<UserCollection> rows = newFetchedCollectionList;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // true here, so an empty result shows the no-data text and a
                                // non-empty one hides it.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // After a failure the current list is shown, with the no-data text when it is
                    // empty.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    progressDialog.dismiss();
                    // The progress bar is hidden through hideProgressBar because this block runs
                    // on the worker thread.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {

        // Created on the main thread, so the merge of refreshed rows and the spinner stop run on
        // the UI thread.
        final Handler fetchNewsDone = new Handler() {
            public void handleMessage(Message message) {
                try {
                    // what is 0 only when rows came back. 1 means empty or failed, and only the
                    // finally block runs to stop the refresh spinner.
                    if (message.what == 0) {
                        List<UserCollection> newFetchedCollectionList = (List<UserCollection>) message.obj;
                        // Walks backwards because each item goes to index 0. For example, fetched
                        // [A, B, C] with list [B, D]: C gives [C, B, D], B is skipped as present,
                        // and A gives [A, C, B, D].
                        for (int i = newFetchedCollectionList.size() - 1; i >= 0; i--) {
                            addDataItem(newFetchedCollectionList.get(i), true);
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

        new Thread(new Runnable() {
            public void run() {
                try {
                    List<UserCollection> newFetchedCollectionList = new ArrayList<>();

                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        // Always page 0 with a null cursor, so a refresh reads the newest first
                        // page and leaves page and lastDocument unchanged.
                        final Page<UserFavouriteCollection> searchResult =
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchFavouriteCollection(
                                                null,
                                                FirebaseAuth.getInstance().getUid(),
                                                0,
                                                getPageSize(),
                                                null);
                        newFetchedCollectionList = convertFavouriteCollectionToCollection(searchResult.getRows());
                    }

                    Message message = new Message();
                    // Rows are sent as obj only when there are any, with what 0; an empty result
                    // sends 1.
                    message.what = newFetchedCollectionList.size() > 0 ? 0 : 1;
                    message.obj = newFetchedCollectionList;
                    fetchNewsDone.sendMessage(message);

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    // Sending 1 on failure still reaches the handler, whose finally block stops
                    // the refresh spinner.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Skips an item that dataList.contains already reports, which relies on UserCollection's
     * equals. With addAtTop the item goes to index 0, otherwise to the end.
     */
    private void addDataItem(UserCollection news, boolean addAtTop) {
        if (dataList == null) {
            return;
        }

        // check duplicating
        if (dataList.contains(news)) {
            return;
        }

        if (addAtTop) {
            dataList.add(0, news);
        } else {
            dataList.add(news);
        }
    }

    /**
     * Appending keeps the incoming order, but adding each at the top reverses it, which is why
     * onRefresh calls the single-item form in reverse.
     */
    private void addDataItem(List<UserCollection> newsList, boolean addAtTop) {
        for (UserCollection news : newsList) {
            addDataItem(news, addAtTop);
        }
    }

    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * A null or empty page returns a new empty list without calling the service.
     */
    private List<UserCollection> convertFavouriteCollectionToCollection(List<UserFavouriteCollection> favouriteCollectionList) throws Exception {
        if (CollectionUtils.isEmpty(favouriteCollectionList)) {
            return new ArrayList<>();
        }

        List<String> collectionIds = new ArrayList<>();
        for (UserFavouriteCollection favourite : favouriteCollectionList) {
            collectionIds.add(favourite.getCollectionId());
        }
        return convertCollectionIdToCollection(collectionIds);
    }

    private List<UserCollection> convertCollectionIdToCollection(List<String> collectionIds) throws Exception {
        // One service call fetches every collection for the page.
        List<UserCollection> collectionList = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getCollections(collectionIds);

        // Keyed by id so the result can follow the favourites' order. For example ids [x, y, z]
        // with x and z public and y private give [x, z], whatever order the service returned them
        // in.
        Map<String, UserCollection> collections = new HashMap<>();
        for (UserCollection collection : collectionList) {
            if (!PublicAccessEnum.public_mode.equals(collection.getPublicAccess())) {
                continue;
            }

            collections.put(collection.getId(), collection);
        }

        List<UserCollection> collectionResult = new ArrayList<>();
        // One entry per id, in id order. An id whose collection was not returned or is not public
        // is skipped.
        for (String collectionId : collectionIds) {
            UserCollection collection = collections.get(collectionId);
            if (collection != null) {
                collectionResult.add(collection);
            }
        }

        return collectionResult;
    }

    private int getPageSize() {
        // Returns Const.PAGE_SIZE_10 both when the resource reads and when reading it throws.
        try {
            getResources().getBoolean(R.bool.isTablet);

            return Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // Clears only once a non-empty page has set the cursor. Because the list is static,
        // clearing makes the next resume fetch again, from the first page.
        if (lastDocument != null) {
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            lastDocument = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the handlers get events only while
        // the fragment is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * The list is cleared before fetchDataList because that method loads nothing while dataList
     * has rows.
     */
    private void clearAndRefetch() {
        try {
            page = 1;
            lastDocument = null;
            dataList.clear();
            // Notifies at once so the grid empties before the new first page arrives.
            recyclerViewAdapter.notifyDataSetChanged();
            fetchDataList();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateFavouriteCollectionStatusEvent event) {
        try {
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
