/*
 * Shows books in a swipeable ViewPager2 over a random gradient background, fetching them in pages
 * from a search service on background threads. On each resume the pager and adapter are rebuilt
 * over a static book list, so the books, scroll position, paging cursor and load flags outlive any
 * single instance of the activity. Selecting a page near the end, or an empty fetch result sent
 * through the event bus, starts loadMorePage; worker threads query the service and hand results
 * back with runOnUiThread. Each request alternates between newest and most-starred ordering and
 * filters by one or two favourite categories chosen at random. Event handlers only receive events
 * between onStart and onStop, while the activity is registered on the bus.
 */
package com.nortazo.orange.ui.activity.booksnap;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.nortazo.orange.Const;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ColorSettingInReel;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmFavouriteCategory;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.event.OnChangeSnapBackgroundColorEvent;
import com.nortazo.orange.model.event.OnLoadMoreDoneEvent;
import com.nortazo.orange.model.event.OnLoadMoreEvent;
import com.nortazo.orange.repository.FavouriteCategoryRepository;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.ThemeService;
import com.nortazo.orange.ui.activity.booksnap.listview.BookSnapAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.UINavBottomUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookSnapActivity extends NoInternetBarActivity {

    private Activity activity;
    /**
     * Shared by every instance of the activity; fetchDataListBookSnap skips the network entirely
     * when this already holds items, so books are kept for the life of the process.
     */
    private static List<Book> dataListBookSnap = new ArrayList<>();
    /**
     * Static so onDestroy can tell whether the current adapter belongs to the instance being
     * destroyed.
     */
    private static BookSnapAdapter bookSnapAdapter;
    private ProgressBar progressBookSnap, progressLoadMore;

    /**
     * Last selected pager position, written by the page callback and restored in
     * initDataListBookSnap and onResume.
     */
    private static int lastBookSnapIdx = 0;
    private LinearLayout layoutBookSnap, layoutBackground;
    private ConstraintLayout mainContainer;
    private ViewPager2 viewPagerBookSnap;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Paging cursor passed to every search call; it moves to the last row of each non-empty result
     * and stays unchanged when a result is empty.
     */
    private static DocumentSnapshot lastDocument;
    private static String lastBookSnapCover;

    /**
     * Filled by randomColor with keys 0 to COLOR_SIZE - 1; key 0 supplies the initial background.
     */
    public static Map<Integer, ColorSettingInReel> colorCache = new ConcurrentHashMap<>();
    public static int COLOR_SIZE = 1000;

    public static Map<String, Integer> categoryHeightCache = new ConcurrentHashMap<>();
    public static Optional<Integer> categoryHeightOneLine = Optional.empty();

    /**
     * Guards loadMorePage so only one load-more thread runs at a time; the spinner handler reads
     * it as well.
     */
    private static AtomicBoolean isLoadingMore = new AtomicBoolean(false);
    /**
     * Reset to 1 by the initial fetch and pre-incremented before each load-more request, so the
     * first load-more asks for page 2.
     */
    private int page = 1;

    /**
     * Flipped after every request, so successive requests alternate between newest and
     * most-starred ordering; onCreate seeds it randomly.
     */
    private static AtomicBoolean isLoadNewest = new AtomicBoolean(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_snap);
        activity = this;

        // randomColor must run before doSnapChangeHomeCover, which reads key 0 of colorCache and
        // would otherwise get null.
        this.randomColor();
        this.adjustOrientation();
        setAdjustLightStatusBar(false);
        setAdjustMarginBottom(false);
        adjustMarginBottom();
        doSnapChangeHomeCover();
        isLoadNewest.set(new Random().nextBoolean());
    }
    /**
     * The handler's callback returns false and does nothing, so the completion message from
     * fetchDataListBookSnap has no effect here; the Handler is bound to the calling thread's
     * looper, the main thread when called from onResume.
     */
    private void initView() {
        initBookSnap(
                activity,
                new Handler(new Handler.Callback(){
                    @Override
                    public boolean handleMessage(Message msg) {
                        return false;
                    }
                })
        );
    }
    /**
     * Returns null when no network is active, which both fetch paths treat as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
    }
    /**
     * showResultBookSnap runs first so an already filled static list is shown at once, before any
     * fetch.
     */
    private void initBookSnap(Activity activity, Handler whenDone) {
        progressBookSnap = activity.findViewById(R.id.progressBookSnap);

        layoutBookSnap = activity.findViewById(R.id.layoutBookSnap);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        showResultBookSnap();
        initDataListBookSnap(activity, whenDone);
    }
    private void initDataListBookSnap(Activity activity, Handler whenDone) {
        viewPagerBookSnap = activity.findViewById(R.id.bookSnapContainer);

        // The adapter wraps the static list itself, so rows appended later appear after
        // notifyDataSetChanged.
        bookSnapAdapter = new BookSnapAdapter(this,this.activity, dataListBookSnap, viewPagerBookSnap);
        viewPagerBookSnap.setAdapter(bookSnapAdapter);
        viewPagerBookSnap.setOffscreenPageLimit(3);
        viewPagerBookSnap.setClipChildren(false);
        viewPagerBookSnap.setClipToPadding(false);
        // Child 0 of a ViewPager2 is its internal RecyclerView, which is where the overscroll glow
        // has to be turned off.
        viewPagerBookSnap.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
        viewPagerBookSnap.setCurrentItem(lastBookSnapIdx);
        // initView runs on every resume, so the previous callback is removed first to keep just
        // one registered.
        if (pageChangeCallback != null) {
            viewPagerBookSnap.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                try {
                    int currentIdx = viewPagerBookSnap.getCurrentItem();
                    lastBookSnapIdx = currentIdx;
                    // Requests more once the selected position passes the list size minus half of
                    // PAGE_SIZE_10 (integer division); loadMorePage itself drops calls while a
                    // load is running.
                    if (currentIdx > dataListBookSnap.size() - Const.PAGE_SIZE_10 / 2) {
                        loadMorePage();
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        };
        viewPagerBookSnap.registerOnPageChangeCallback(pageChangeCallback);

        fetchDataListBookSnap(whenDone);
    }
    /**
     * An empty list hides the whole layout; otherwise the adapter is refreshed and the layout
     * shown.
     */
    private void showResultBookSnap() {
        if (CollectionUtils.isEmpty(dataListBookSnap)) {
            layoutBookSnap.setVisibility(View.GONE);
        } else {
            if (bookSnapAdapter != null) {
                bookSnapAdapter.setDataList(dataListBookSnap);
                bookSnapAdapter.notifyDataSetChanged();
            }
            layoutBookSnap.setVisibility(View.VISIBLE);
        }
    }
    private void fetchDataListBookSnap(Handler whenDone) {
        // Signals completion at once when items already exist, so a revisited activity reuses the
        // cached list instead of refetching.
        if (!CollectionUtils.isEmpty(dataListBookSnap)) {
            whenDone.sendMessage(new Message());
            return;
        }
        progressBookSnap.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo network = getNetwork(activity);
                    if (network == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        whenDone.sendMessage(new Message());
                        return;
                    }

                    // A fresh initial fetch restarts paging from page 1.
                    page = 1;
                    Set<String> categorySet = new HashSet<>();
                    // Picks two random indices among at most PAGE_SIZE_10 favourites; the set
                    // drops a repeat, so one or two categories are used. With no favourites
                    // nextInt(0) throws, the exception is logged, and the empty set makes the
                    // search receive null for categories.
                    try {
                        FavouriteCategoryRepository repository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());
                        Page<RealmFavouriteCategory> allFavouriteCategory = repository.getAll(0, Const.PAGE_SIZE_10);
                        List<String> categoryList = new ArrayList<>();
                        for (RealmFavouriteCategory category : allFavouriteCategory.getRows()) {
                            categoryList.add(category.getId());
                        }
                        Random rand = new Random();
                        int firstIndex = rand.nextInt(categoryList.size()), secondIndex = rand.nextInt(categoryList.size());
                        categorySet.add(categoryList.get(firstIndex));
                        categorySet.add(categoryList.get(secondIndex));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage());
                    }
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page<Book> ret = new Page<>(0, Const.PAGE_SIZE_10);
                    if (isLoadNewest.get()) {
                        // The initial request asks for PAGE_SIZE_3 rows, fewer than the
                        // PAGE_SIZE_10 used by load-more.
                        ret = service.searchBookNewest(null,
                                null, categorySet.size() > 0 ? new ArrayList<>(categorySet) : null, null,
                                null, page, Const.PAGE_SIZE_3, lastDocument, SearchMode.ALMOST);
                    } else {
                        ret = service.searchBookMostStar(null,
                                null, categorySet.size() > 0 ? new ArrayList<>(categorySet) : null, null,
                                null, page, Const.PAGE_SIZE_3, lastDocument, SearchMode.ALMOST);
                    }
                    isLoadNewest.set(!isLoadNewest.get());

                    // Rows are appended here on the worker thread; the views are refreshed only
                    // afterwards in the runOnUiThread block.
                    addDataItem(ret.getRows(), false);
                    if (ret.getRows().size() > 0) {
                        lastDocument = ret.getLast();
                    } else {
                        // An empty first page posts OnLoadMoreEvent, whose main-thread subscriber
                        // calls loadMorePage to try the other ordering and the next page.
                        EventBusUtils.post(new OnLoadMoreEvent());
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResultBookSnap();
                            progressBookSnap.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on success, failure and the offline path alike, so the spinner is
                    // hidden and whenDone gets its message in every case.
                    hideProgressBar(progressBookSnap);
                    whenDone.sendMessage(new Message());
                }
            }
        };
        thread.start();
    }

    private void loadMorePage() {
        // Skips when a load is already running; the flag is set here before the worker thread starts.
        if (!isLoadingMore.compareAndSet(false, true)) {
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    isLoadingMore.set(true);
                    // Posted while the flag is true, so the subscriber shows the load-more
                    // spinner.
                    EventBusUtils.post(new OnLoadMoreDoneEvent());
                    NetworkInfo network = getNetwork(activity);
                    if (network == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        // The flag is cleared before posting so the subscriber hides the spinner
                        // and a later page selection can start a new load.
                        isLoadingMore.set(false);
                        EventBusUtils.post(new OnLoadMoreDoneEvent());
                        return;
                    }
                    // Same favourite-category sampling as the initial fetch, with the same
                    // fallback to a null category filter when there are no favourites.
                    Set<String> categorySet = new HashSet<>();
                    try {
                        FavouriteCategoryRepository repository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());
                        Page<RealmFavouriteCategory> allFavouriteCategory = repository.getAll(0, Const.PAGE_SIZE_10);
                        List<String> categoryList = new ArrayList<>();
                        for (RealmFavouriteCategory category : allFavouriteCategory.getRows()) {
                            categoryList.add(category.getId());
                        }
                        Random rand = new Random();
                        int firstIndex = rand.nextInt(categoryList.size()), secondIndex = rand.nextInt(categoryList.size());
                        categorySet.add(categoryList.get(firstIndex));
                        categorySet.add(categoryList.get(secondIndex));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage());
                    }
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page<Book> ret = new Page<>(0, Const.PAGE_SIZE_10);
                    if (isLoadNewest.get()) {
                        // ++page sends 2, 3 and so on across successive load-more calls, together
                        // with the lastDocument cursor.
                        ret = service.searchBookNewest(null,
                                null, categorySet.size() > 0 ? new ArrayList<>(categorySet) : null, null,
                                null, ++page, Const.PAGE_SIZE_10, lastDocument, SearchMode.ALMOST);
                    } else {
                        ret = service.searchBookMostStar(null,
                                null, categorySet.size() > 0 ? new ArrayList<>(categorySet) : null, null,
                                null, ++page, Const.PAGE_SIZE_10, lastDocument, SearchMode.ALMOST);
                    }

                    isLoadNewest.set(!isLoadNewest.get());

                    // Held in a final local so the UI-thread runnable below can append it.
                    final List<Book> rows = ret.getRows();
                    if (ret.getRows().size() > 0) {
                        lastDocument = ret.getLast();
                    } else {
                        // An empty page posts OnLoadMoreEvent, whose subscriber calls loadMorePage
                        // again.
                        EventBusUtils.post(new OnLoadMoreEvent());
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Appending, refreshing and clearing the flag all happen on the UI
                            // thread, so the list change and notifyDataSetChanged occur together.
                            addDataItem(rows, false);
                            showResultBookSnap();
                            isLoadingMore.set(false);
                            EventBusUtils.post(new OnLoadMoreDoneEvent());
                        }
                    });
                } catch (Exception e) {
                    // Any failure clears the flag and hides the spinner, so a later page selection
                    // can retry.
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    isLoadingMore.set(false);
                    EventBusUtils.post(new OnLoadMoreDoneEvent());
                }
            }
        };

        thread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Rebuilds adapter and callback on each resume, then jumps without animation to the
            // saved position; each step is wrapped so a failure only logs.
            initView();
            try {
                viewPagerBookSnap.setCurrentItem(lastBookSnapIdx, false);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means load-more and colour events posted
        // while the activity is stopped are not delivered to it.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static adapter only when it is still the one attached to this instance's
        // pager, so a newer instance's adapter is left in place.
        if (viewPagerBookSnap != null && bookSnapAdapter == viewPagerBookSnap.getAdapter()) {
            bookSnapAdapter = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // Runs after super.onBackPressed to apply a slide-right transition.
            Animatoo.INSTANCE.animateSlideRight(activity);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoadMoreDoneEvent event) {
        try {
            // The same event is posted at the start and at the end of a load, so the flag decides
            // whether the spinner is shown or hidden.
            if (isLoadingMore.get()) {
                progressLoadMore.setVisibility(View.VISIBLE);
            } else {
                progressLoadMore.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoadMoreEvent event) {
        try {
            loadMorePage();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeSnapBackgroundColorEvent event) {
        try {
            // Orientation index 0 is passed to BookSnapAdapter.randomGradientOrientation for every
            // colour change.
            changeBackgroundColor(event.getColor(), 0);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void addDataItem(Book item, boolean addFirst) {
        // Duplicates are found with List.contains, so they depend on Book.equals; a null list
        // makes the call a no-op.
        if (dataListBookSnap == null || dataListBookSnap.contains(item))
            return;
        if (addFirst) {
            dataListBookSnap.add(0, item);
        } else {
            dataListBookSnap.add(item);
        }
    }
    /**
     * Every caller passes addFirst false, so new rows go to the end in result order.
     */
    private void addDataItem(List<Book> danhSachItem, boolean addFirst) {
        for (Book item : danhSachItem) {
            addDataItem(item, addFirst);
        }
    }

    /**
     * Posts to the UI thread so it can be called from a worker thread, as the finally block of
     * fetchDataListBookSnap does.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ignore) {}
    }
    @Override
    public void adjustMarginBottom() {
        try {
            // Skips the work when UINavBottomUtils.marginBottom already holds a value.
            if (!UINavBottomUtils.marginBottom.isPresent()) {
                mainContainer = activity.findViewById(R.id.mainContainer);
                View v = mainContainer.getRootView();
                UINavBottomUtils.adjustBottomInBookSnapLegacy(activity, v, mainContainer);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void adjustOrientation() {
    }
    private void doSnapChangeHomeCover() {
        // Key 0 is filled by randomColor, which onCreate runs just before this.
        ColorSettingInReel colorSetting = colorCache.get(0);
        changeBackgroundColor(colorSetting, 0);
    }

    private void randomColor() {
        // random four-color gradients
        for (int i = 0; i < COLOR_SIZE; i++) {
            // Math.random() * 0xFFFFFF gives 0 to 0xFFFFFE after the cast, and OR with 0xff000000
            // forces full alpha; for example, 0.5 gives 0x7FFFFF and then 0xFF7FFFFF.
            int color1 = (int) (Math.random() * 0xFFFFFF) | 0xff000000,
                    color2 = (int) (Math.random() * 0xFFFFFF) | 0xff000000,
                    color3 = (int) (Math.random() * 0xFFFFFF) | 0xff000000,
                    color4 = (int) (Math.random() * 0xFFFFFF) | 0xff000000;
            ColorSettingInReel color = new ColorSettingInReel(color1);
            color.setColor1(color1);
            color.setColor2(color2);
            color.setColor3(color3);
            color.setColor4(color4);
            color.setColorGradient(true);
            // Overwrites existing keys, so each onCreate replaces the whole static palette.
            colorCache.put(i, color);
        }
        // shuffle the order of the cached colors
        List<ColorSettingInReel> colorSettingList = new ArrayList<>(colorCache.values());
        Collections.shuffle(colorSettingList);
        for (int i = 0; i < COLOR_SIZE; i++) {
            colorCache.put(i, colorSettingList.get(i));
        }
    }
    private void changeBackgroundColor(ColorSettingInReel colorSetting, int colorOrientation) {
        try {
            layoutBackground = activity.findViewById(R.id.layoutBackground);
            // Gradient settings use all four colours; otherwise color1 is repeated twice because
            // GradientDrawable takes a colour array for its gradient, which gives a solid fill.
            if (colorSetting.isColorGradient()) {
                int[] gradientColor = new int[] {
                        colorSetting.getColor1(),
                        colorSetting.getColor2(),
                        colorSetting.getColor3(),
                        colorSetting.getColor4()
                };
                GradientDrawable gradientDrawable = new GradientDrawable(BookSnapAdapter.randomGradientOrientation(colorOrientation), gradientColor);
                float[] borderRadius = new float[8];
                for (int i = 0; i < borderRadius.length; i++)
                    borderRadius[i] = 30f;
                gradientDrawable.setCornerRadii(borderRadius);
                // setCornerRadius replaces the per-corner radii set just above, so the drawable is
                // drawn with square corners.
                gradientDrawable.setCornerRadius(0f);
                layoutBackground.setBackground(gradientDrawable);
            } else {
                int[] singleColors = new int[]{colorSetting.getColor1(), colorSetting.getColor1()};
                GradientDrawable gradientDrawable = new GradientDrawable(BookSnapAdapter.randomGradientOrientation(colorOrientation), singleColors);
                layoutBackground.setBackground(gradientDrawable);
            }
            // Applied after either branch, so every background is drawn at 33% opacity.
            layoutBackground.setAlpha(0.33f);
            try {
                View appDarkMode = activity.findViewById(R.id.layoutBackgroundDarkOverlay);
                // The dark overlay view is shown only when ThemeService reports night mode, and
                // hidden otherwise.
                if (ThemeService.getInstance().getNightMode()) {
                    appDarkMode.setVisibility(View.VISIBLE);
                } else {
                    appDarkMode.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
