/*
 * Shows the books of one user collection, which arrives as a JSON string in the launching intent,
 * in a grid that fills ten entries at a time. onCreate parses the collection and init wires the
 * close, share and favourite controls and the list, while onResume starts the first load through
 * fetchDataList and a bottom-of-list scroll loads each further page. Each page is a slice of the
 * collection's book entries from getAll, turned into full Book records by convertBookIdsToBook on
 * a worker thread and appended on the UI thread through addDataItem and showResult. Favourite
 * state is held in favouriteId, which background lookup, add and delete threads write and the
 * click handler reads.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserCollectionBook;
import com.nortazo.orange.model.UserFavouriteCollection;
import com.nortazo.orange.model.dynamiclinks.PathEnum;
import com.nortazo.orange.model.event.OnAddFavouriteCollectionLogEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnSyncFavouriteCollectionStatusRealtimeEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.Normalizer;
import com.nortazo.orange.utils.UIUtils;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserCollectionViewerActivity extends NoInternetBarActivity {

    /**
     * Finishes the activity when tapped; its listener is set in init.
     */
    private FloatingActionButton btnClose;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private RecyclerView recyclerView;
    /**
     * Shares the dataList instance with this activity: addDataItem mutates the list and showResult
     * hands it back to the adapter before notifying it.
     */
    private FavouriteAdapter recyclerViewAdapter;
    private TextView txtNoData;
    private TextView txtTitle;
    public LinearLayout layoutShare;
    public ImageView btnShare;
    /**
     * Zero-based index of the last page requested from getAll. fetchDataList resets it to 0, each
     * bottom scroll increments it before loading, and a failed load rolls it back.
     */
    private int page = 0;
    /**
     * Guards against starting a second load-more thread while one runs. It is set on the UI thread
     * when a load starts and cleared by the handler in initDataList after the load ends.
     */
    private boolean isLoadingMore = false;
    public String lastCacheCoverUrl = null;
    private DocumentSnapshot lastDocument = null;
    private List<Book> dataList = new ArrayList<>();
    /**
     * Layout manager state saved in onPause and applied in initDataList only when it is non-null
     * at that point.
     */
    private Parcelable recyclerViewState;
    private Gson gson = new Gson();
    private Activity activity;
    private ProgressBar progressLoadMore;
    /**
     * Id of the current user's favourite record for this collection, or blank when there is none.
     * It is volatile because worker threads set it and the click listener reads it on the UI
     * thread.
     */
    private volatile String favouriteId;
    private AlertDialog progressDialog;
    /**
     * Parsed from the intent in onCreate and read by nearly every method, so it must be set before
     * init runs.
     */
    private UserCollection collection;
    private View root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); // hide the title bar
        setContentView(R.layout.activity_user_collection_viewer);
        setCheckBookQuickView(true);
        this.activity = this;

        // The extra must hold a JSON string: the cast fails for any other type, and getExtras()
        // must be non-null.
        final Object collectionJson = getIntent().getExtras().get("collection");
        collection = JsonUtils.jsonToObject((String) collectionJson, new TypeToken<UserCollection>() {
        });
        // Runs after the collection is parsed because init reads its name for the title.
        init(this.activity, savedInstanceState);
    }

    /**
     * The order matters: initDataList creates the adapter and recycler view that showResult and
     * the scroll loader use, and layoutShare must be found before checkShare attaches its
     * listener.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        this.loadAds(activity);

        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtTitle.setText(collection.getName());
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                UserCollectionViewerActivity.this.finish();
            }
        });

        layoutShare = activity.findViewById(R.id.layoutShare);
        btnShare = activity.findViewById(R.id.btnShare);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);

        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        initDataList(activity);
        // The list is still empty here, so this only hides the result layout and leaves the
        // no-data text alone.
        this.showResult(false);

        checkFavouriteButton();

        doOnChangeHomeCover();
        checkShare();
    }

    /**
     * Shows the list when dataList has items and hides it otherwise. showNoData decides whether
     * the no-data text is touched at all: the first load passes true so an empty collection shows
     * the message, while load-more passes false so the text does not flicker.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the pool makes the grid rebind fresh holders, so no recycled views keep
            // stale content after the full data-set change.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the grid with a column count computed for the screen and attaches the adapter over
     * dataList. It also installs the scroll listener that pages in more books, and reapplies any
     * saved scroll state.
     */
    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        final int numOfItems = UIUtils.calcNumOfItemsFavourite(this);
        recyclerViewLayoutManager = new NoCrashGridLayoutManager(this, numOfItems);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        recyclerViewAdapter = new FavouriteAdapter(this, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the UI thread from onCreate, so handleMessage runs there. It ends a load-more
        // cycle by hiding the footer spinner and clearing the loading flag.
        final Handler uiHandler = new Handler() {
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

                // reached the bottom: load the next page
                if (!isLoadingMore && !recyclerView.canScrollVertically(1)) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {

                        public void run() {
                            try {
                                // Incremented on the worker thread before the fetch. If the fetch
                                // throws, the catch block decrements it so the same page is
                                // retried on the next bottom scroll.
                                page++;
                                // Past the end, getAll throws and the catch rolls page back. With
                                // 25 entries, pages 0 to 2 load 10, 10 and 5 books; a further
                                // scroll asks for page 3, fromIndex 30 exceeds 25, and page
                                // returns to 2.
                                Page<UserCollectionBook> collectionPage = UserCollectionViewerActivity.this.getAll(page, Const.PAGE_SIZE_10);
                                final List<Book> source = convertBookIdsToBook(collectionPage.getRows());

                                // This append is queued on the UI thread before the finally block
                                // sends the handler message. The spinner is therefore hidden and
                                // the flag cleared only after the new items are added.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(source, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                page--;
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                uiHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }

        });


        // recyclerViewState is only ever set in onPause, so this restores a position only when one
        // was saved before this method runs.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sets up the favourite toggle. It shows the toggle unless the signed-in user owns the
     * collection, then starts a background lookup of whether the user already favourited it. The
     * click listener either deletes that favourite or adds a new one and bumps the star count. The
     * button stays unclickable until the lookup finishes and again while each add or delete runs.
     */
    private void checkFavouriteButton() {
        final LinearLayout layoutBtnFavourite = findViewById(R.id.layoutBtnFavourite);
        final ImageButton btnFavourite = findViewById(R.id.btnFavourite);
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-out user sees the button too; clicking it sends them to sign in.
        if (user == null || !user.getUid().equals(collection.getUser().getId())) {
            layoutBtnFavourite.setVisibility(View.VISIBLE);
        } else {
            layoutBtnFavourite.setVisibility(View.GONE);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean lookedUp = false;
                try {
                    // Returns the id of the existing favourite record, or a blank value when there
                    // is none. That value drives both the icon and whether the next click deletes
                    // or adds.
                    final String fId = searchService.isFavouriteCollection(collection.getId(), FirebaseAuth.getInstance().getUid());
                    favouriteId = fId;
                    lookedUp = true;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            // A filled gray icon marks an existing favourite; the outline icon
                            // means none.
                            if (StringUtils.isNotBlank(fId)) {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_24_gray);
                            } else {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_24);
                            }
                        } catch (Exception ex) {
                        }
                    });
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage());
                } finally {
                    // Re-enables the button only when the lookup succeeded, or for a signed-out
                    // user, whose click only leads to sign-in. After a failed lookup it stays
                    // unclickable, so a click can't act on an unknown state.
                    if (lookedUp || FirebaseAuth.getInstance().getCurrentUser() == null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                layoutBtnFavourite.setClickable(true);
                            } catch (Exception ex) {
                            }
                        });
                    }
                }
            }
        }).start();

        layoutBtnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                try {
                    // With no signed-in user, the click only shows a toast and opens
                    // LoginActivity; favouriteId is not consulted.
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        try {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception ex) {
                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        }
                    } else {
                        // Blocks repeat clicks until the worker thread below re-enables the button
                        // in its finally block, so one toggle finishes before the next starts.
                        layoutBtnFavourite.setClickable(false);
                        // A non-blank id means the collection is already a favourite, so this
                        // click removes it.
                        if (StringUtils.isNotBlank(favouriteId)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        searchService.deleteFavouriteCollection(favouriteId);

                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            try {
                                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_24);
                                            } catch (Exception ex) {
                                            }
                                        });
                                        // Cleared after the delete succeeds, so the next click
                                        // takes the add branch. If the delete throws, the id is
                                        // kept and the next click retries the delete.
                                        favouriteId = null;
                                        // Posted so other screens listening for favourite changes
                                        // can refresh.
                                        EventBusUtils.post(new OnSyncFavouriteCollectionStatusRealtimeEvent());
                                    } catch (Exception ex) {
                                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                    } finally {
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            try {
                                                layoutBtnFavourite.setClickable(true);
                                            } catch (Exception ex) {
                                            }
                                        });
                                    }
                                }
                            }).start();
                        } else {
                            // increase star count
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A null cached count counts as 0. For example, with a
                                        // cached count of 4, the service is asked to add 1 and its
                                        // returned total, such as 5, replaces the cached value.
                                        long currentStar = (collection.getStatistic().getFavoriteCount() == null ? 0 : collection.getStatistic().getFavoriteCount());
                                        long newStar = searchService.addCollectionStar(collection.getId(), currentStar, 1);
                                        collection.getStatistic().setFavoriteCount(newStar);
                                    } catch (Exception ex) {
                                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                    }
                                }
                            }).start();

                            // Runs independently of the star thread above. Only this thread
                            // re-enables the button, so the button may become clickable before the
                            // star update finishes.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        UserFavouriteCollection favouriteCollection = new UserFavouriteCollection();
                                        // A fresh random id for each add; the id used later for
                                        // deletion is the one the service returns.
                                        favouriteCollection.setId(UUID.randomUUID().toString());
                                        favouriteCollection.setCollectionId(collection.getId());
                                        // Keyword lists built from the collection name are stored
                                        // with the favourite record.
                                        favouriteCollection.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(collection.getName())));
                                        favouriteCollection.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(collection.getName())));
                                        favouriteCollection.setUser(UserService.getInstance().getCurrentUser());
                                        favouriteCollection.setTime(System.currentTimeMillis());
                                        // Stores the service's returned id, so a following click
                                        // on the button deletes exactly this record.
                                        favouriteId = searchService.addFavouriteCollection(favouriteCollection);

                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            try {
                                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_24_gray);
                                            } catch (Exception ex) {
                                            }
                                        });
                                        EventBusUtils.post(new OnSyncFavouriteCollectionStatusRealtimeEvent());
                                        EventBusUtils.post(new OnAddFavouriteCollectionLogEvent(collection));
                                    } catch (Exception ex) {
                                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                    } finally {
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            try {
                                                layoutBtnFavourite.setClickable(true);
                                            } catch (Exception ex) {
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        // After setOnClickListener, which makes the view clickable again.
        layoutBtnFavourite.setClickable(false);
    }

    /**
     * Attaches the share action. A click shows a non-cancelable waiting dialog and builds, on a
     * worker thread, a plain-text share message with the collection title and a link, then opens
     * the system chooser.
     */
    private void checkShare() {
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The link is the configured links base, then the collections path
                                // segment, then the collection id.
                                Uri shareUri = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri") + "/" + PathEnum.collections.name() + "/" + collection.getId());
                                String appName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                String desc = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                                String titleShare = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_collection");

                                // Long names are cut so the message stays short: a 250-character
                                // name becomes its first 200 characters followed by "...", while
                                // names of 200 or fewer characters are kept whole.
                                final String title = collection.getName().length() > 200 ? collection.getName().substring(0, 200) + "..." : collection.getName();
                                String url = null;
                                try {
                                    url = collection.getCovers().iterator().next();
                                } catch (Exception ex) {
                                }
                                if (!StringUtils.isNotBlank(url)) {
                                    url = ConfigCacheService.getSettingAppIconUrl();
                                }

                                final Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, titleShare);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, titleShare + "\n\n" + title + "\n\n" + appName + "\n\n" + desc + "\n\n" + shareUri);
                                try {
                                    startActivity(Intent.createChooser(shareIntent, "Share"));
                                } catch (ActivityNotFoundException e) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                }
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Runs on success and on failure alike, so the non-cancelable
                                // dialog never stays on screen.
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Returns the active network info, or null when there is no active network; fetchDataList uses
     * null to show the no-internet dialog.
     */
    private NetworkInfo getNetwork(Activity context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                // Kept so initDataList can restore the scroll position if the list is rebuilt.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when books are already loaded.
        // Coming back from sign-in therefore keeps the list, while a collection that loaded
        // nothing is fetched again.
        fetchDataList();
    }

    /**
     * Loads the first page on a worker thread, but only when dataList is empty. It checks
     * connectivity first, then converts page 0 to books and shows them with the no-data message
     * enabled.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new SpotsDialog(this, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo network = getNetwork(activity);
                    if (network == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // A fresh load always starts from the first page, so later scroll loads
                        // continue from here.
                        page = 0;
                        Page<UserCollectionBook> collectionPage = getAll(page, Const.PAGE_SIZE_10);

                        final List<Book> source = convertBookIdsToBook(collectionPage.getRows());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(source, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Called from the worker thread; hideProgressBar posts the visibility change
                    // to the UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Appends one book unless the list already holds an equal one according to List.contains. A
     * book whose id is a key of the collection's book map is marked selected before it is added.
     * isTop prepends instead of appending.
     */
    private void addDataItem(Book source, boolean isTop) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(source)) {
            return;
        }

        if (collection.getCollectionBooksMap().containsKey(source.getId())) {
            source.setSelected(true);
        }

        if (isTop) {
            dataList.add(0, source);
        } else {
            dataList.add(source);
        }
    }

    /**
     * Applies the single-book rules in input order; callers pass false, so the books keep the
     * order convertBookIdsToBook gives them.
     */
    private void addDataItem(List<Book> source, boolean isTop) {
        for (Book book : source) {
            addDataItem(book, isTop);
        }
    }

    /**
     * Can be called from worker threads because the change is posted to the UI thread. Any
     * exception from posting is swallowed.
     */
    private void hideProgressBar(final ProgressBar pb) {
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Slices the collection's book entries into pages. Example: 25 entries with pageSize 10 and
     * pageIndex 2 gives fromIndex 20 and toIndex min(25, 30) = 25, so five entries. pageIndex 3
     * gives fromIndex 30, past the end, and subList throws.
     */
    public Page<UserCollectionBook> getAll(int pageIndex, int pageSize) {
        Set<UserCollectionBook> collectionBooks = collection.getCollectionBooks();
        // The list copies the set's iteration order, and each call makes a new copy before
        // slicing.
        List<UserCollectionBook> collectionBookList = new ArrayList<>(collectionBooks);
        long totalItems = collection.getCollectionBooks().size();
        int fromIndex = pageIndex * pageSize;
        int toIndex = (int) Math.min(totalItems, fromIndex + pageSize);
        List<UserCollectionBook> sub = collectionBookList.subList(fromIndex, toIndex);
        return new Page<>(sub, pageIndex, pageSize, totalItems);
    }

    /**
     * Turns collection entries into full Book records with a single getBooks call for all ids. An
     * empty or null input returns a new empty list without calling the service.
     */
    private List<Book> convertBookIdsToBook(final List<UserCollectionBook> source) throws Exception {
        if (CollectionUtils.isEmpty(source)) {
            return new ArrayList<>();
        }
        List<String> ids = new ArrayList<>();
        for (UserCollectionBook userCollectionBook : source) {
            ids.add(userCollectionBook.getId());
        }
        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        List<Book> books = newsSearchService.getBooks(ids);
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : books) {
            bookMap.put(book.getId(), book);
        }
        // keep the order of the collection
        List<Book> result = new ArrayList<>();
        for (UserCollectionBook userCollectionBook : source) {
            Book book = bookMap.get(userCollectionBook.getId());
            if (book != null) {
                result.add(book);
            }
        }
        return result;
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adView, R.string.orange_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
