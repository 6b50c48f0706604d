/*
 * Builds and drives a scrolling home screen made of several parts: a grid of navigation tiles that
 * open other activities, an auto-advancing highlight pager, a reading-history row, a today list, a
 * collection row, five category shelves, floating buttons and banner ad slots. onCreateView binds
 * the views and adapters to static lists, so a new instance at once shows whatever an earlier one
 * loaded. onResume runs initChildViewData, which fills the highlight, today, collection and shelf
 * lists on background threads, from BookCacheService or the TAMARIND_FIREBASE search service, and
 * only while they are empty. The highlight fetch runs first; its Handler callback starts the
 * shelves one after another and, 500 ms later, posts OnFetchRecentBookEvent for the reading
 * history, while today and collections start 200 ms after resume. EventBus handlers are registered
 * from onStart to onStop; onPause saves each shelf's scroll state into static fields that the next
 * view restores.
 */
package com.nortazo.orange.ui.home.all;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.nortazo.orange.BookChartActivity;
import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.Const;
import com.nortazo.orange.ExtendBookActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.StudyEnglishActivity;
import com.nortazo.orange.UserCollectionActivity;
import com.nortazo.orange.flutter.FlutterUtils;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookHighlight;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Collection;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmFavouriteCategory;
import com.nortazo.orange.model.RealmReadingBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.RealmSuggestionBook;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.TopTypeEnum;
import com.nortazo.orange.model.event.OnChangeHighlightImageEvent;
import com.nortazo.orange.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.orange.model.event.OnFetchRecentBookEvent;
import com.nortazo.orange.model.event.OnFetchSuggestionBookEvent;
import com.nortazo.orange.model.event.OnSaveSuggestionBookEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.FavouriteCategoryRepository;
import com.nortazo.orange.repository.ReadingBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.repository.SuggestionBookRepository;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.authorpage.AuthorPageActivity;
import com.nortazo.orange.ui.activity.bookdetail.DownloadItemBottomDialog;
import com.nortazo.orange.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.orange.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.orange.ui.common.AppShareData;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.home.collection.CollectionAdapter;
import com.nortazo.orange.ui.community.CommunityActivity;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.ui.home.all.highlight.HighlightAdapter;
import com.nortazo.orange.ui.home.continuousreading.BookReadingHistoryActivity;
import com.nortazo.orange.ui.home.continuousreading.listview.ContinuousReadingAdapter;
import com.nortazo.orange.ui.quotations.activity.home.QuotationsSlideShowActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.TooltipUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllFragment extends Fragment {

    public final static int CONFIRM = 0;
    public final static int CANCEL = 1;
    /**
     * Delay in milliseconds between highlight slides. onResume posts sliderRunnable this long
     * after resuming, and onPageSelected reposts it after every page change, so a manual swipe
     * also restarts the full 5000 ms wait before the next automatic step.
     */
    public static final int SLIDER_INTREVAL_MILLIS = 5000;

    /**
     * Dau tu
     */
    public static List<String> CATEGORY_DAUTU = Arrays.asList("8fea275db0e74b560434fe035e55e7fb");

    /**
     * Tai chinh
     */
    public static List<String> CATEGORY_TAICHINH = Arrays.asList("8086ae3ed3f650970a2b905a3ddfba62");

    /**
     * Khoi nghiep
     */
    public static List<String> CATEGORY_KHOINGHIEP = Arrays.asList("19cd7e99d9dafb5ec74550db1bb3c285");

    /**
     * Bai hoc kinh doanh
     */
    public static List<String> CATEGORY_BAIHOCKINHDOANH = Arrays.asList("d823f43ec40f7da356af261f7b305268");

    /**
     * Nhan su
     */
    public static List<String> CATEGORY_NHANSU = Arrays.asList("3f05d89cac1682092a41c67378d8cb45");

    /**
     * Sach giao khoa
     */
    public static List<String> CATEGORY_SGK = Arrays.asList(
            "22f08a4bba10554a7f59f5225f267737",
            "0521a28bad26ead158e2b52c6cefb8f1",
            "d11d6ad8401127d555a1da23b19f44bd"
    );

    /**
     * Truyen Ma
     */
    public static List<String> CATEGORY_TRUYENMA = Arrays.asList(
            "3345f668a3af46ebe92dd989032ffd5e",
            "c4236ae1169f825f209580f220e82072",
            "17f9b9a4695c0ac2bbd1bb1613a5f399",
            "777b44351745a7e94835ab31b76bfd3a",
            "0bf577576046133c571ca19d78ecdd0c",
            "35f578b3cf9afcae2932b3c357a58ec9",
            "f1b5f1feb73c875b447a58ae96ea4779",
            "d4906e87599cae6ef516c815dddd4eb8",
            "57a0b66cdce03aba874b725c9951ee20"
    );

    /**
     * Static, so the reading history outlives this fragment instance.
     * fetchDataListContinuousReading clears and refills it on a background thread, and each
     * adapter built in initDataListContinuousReading is handed this same list object rather than a
     * copy.
     */
    private static List<Book> dataListContinuousReading = new ArrayList<>();
    /**
     * First-book time of the last reading-history load, or -1 when that load found no books.
     * fetchDataListContinuousReading returns without touching the list when the new value equals
     * this one. It starts at 0, so the first load always rebuilds the list unless its first book
     * has time 0.
     */
    public static long lastTimeContinuousReading = 0;

    private FloatingActionButton btnMoveToTop;
    private NestedScrollView scrollView;
    private LinearLayout layoutContinuousReadingParent;
    private LinearLayout layoutContinuousReading;

    /**
     * Static and reassigned by every initDataListHighlight call, so sliderRunnable and
     * showResultHighlight always act on the pager of the most recently created view.
     */
    private static ViewPager2 viewPagerHighlight;
    /**
     * Highlight books kept across fragment instances; fetchDataListHighlight appends to it only
     * while it is empty, so highlights are fetched at most once per process unless a fetch adds
     * nothing.
     */
    private static List<Book> dataListHighlight = new ArrayList<>();
    /**
     * Index of the highlight page last shown. onPageSelected and sliderRunnable both write it, and
     * initDataListHighlight reopens the pager at it, which is how the slide position survives view
     * recreation.
     */
    private static int lastHighlightIdx = 0;
    private LinearLayout layoutHighlight;
    private ProgressBar progressHighlight;

    /**
     * Last DocumentSnapshot of the previous non-empty today result, passed back as the final
     * argument of searchBookNewest; it is static, so it carries over between fragment instances.
     */
    private static DocumentSnapshot lastToday = null;
    /**
     * Pushed books are looked up one at a time, in the order they arrive, so the last one pushed
     * ends up at the top of today's picks.
     */
    private static final ExecutorService pushedBookExecutor = Executors.newSingleThreadExecutor();
    /**
     * Today's books. fetchDataListToday appends at the end,
     * onMessageEvent(OnFetchSuggestionBookEvent) inserts suggestions at the front, and
     * onMessageEvent(OnSaveSuggestionBookEvent) moves a pushed book to index 0.
     */
    private static List<Book> dataListToday = new ArrayList<>();
    private LinearLayout layoutToday;
    private ProgressBar progressToday;

    /**
     * Collections shown in the collection row; fetchDataListCollection returns at once while this
     * list holds anything, so collections are requested only while it is empty.
     */
    private static List<Collection> dataListCollection = new ArrayList<>();
    private LinearLayout layoutCollection;
    /**
     * Static and replaced by each initCollection call; the block that fetchDataListCollection
     * posts reads this field when it runs, so it notifies the adapter of the current view.
     */
    private static CollectionAdapter recyclerViewCollectionAdapter;

    /**
     * Every shelf follows the same pattern: a static last-document cursor, a static list filled
     * while empty, and view fields rebound for each new view. This shelf queries CATEGORY_DAUTU
     * and caches under LAST_DATA_DAUTU.
     */
    private static DocumentSnapshot lastTruyenHayNhat = null;
    private static List<Book> dataListTruyenHayNhat = new ArrayList<>();
    private LinearLayout layoutTruyenHayNhat;
    private ProgressBar progressTruyenHayNhat;
    private LinearLayout layoutTatCaTruyen;

    /**
     * Shelf fed by CATEGORY_TAICHINH and cached under LAST_DATA_TAICHINH; its visibility and fetch
     * follow getEnableHome2.
     */
    private static DocumentSnapshot lastKinhTe = null;
    private static List<Book> dataListKinhTe = new ArrayList<>();
    private LinearLayout layoutKinhTe;
    private ProgressBar progressKinhTe;
    private LinearLayout layoutTatCaKinhTe;

    /**
     * Shelf fed by CATEGORY_KHOINGHIEP and cached under LAST_DATA_KHOINGHIEP; its visibility and
     * fetch follow getEnableHome3.
     */
    private static DocumentSnapshot lastYHoc = null;
    private static List<Book> dataListYHoc = new ArrayList<>();
    private LinearLayout layoutYHoc;
    private ProgressBar progressYHoc;
    private LinearLayout layoutTatCaYHoc;

    /**
     * Shelf fed by CATEGORY_BAIHOCKINHDOANH and cached under LAST_DATA_BAIHOCKINHDOANH; its
     * visibility and fetch follow getEnableHome4.
     */
    private static DocumentSnapshot lastVanHocTrongNuoc = null;
    private static List<Book> dataListVanHocTrongNuoc = new ArrayList<>();
    private LinearLayout layoutVanHocTrongNuoc;
    private ProgressBar progressVanHocTrongNuoc;
    private LinearLayout layoutTatCaVanHocTrongNuoc;

    /**
     * Shelf fed by CATEGORY_NHANSU and cached under LAST_DATA_NHANSU; its visibility and fetch
     * follow getEnableHome5.
     */
    private static DocumentSnapshot lastVanHocNuocNgoai = null;
    private static List<Book> dataListVanHocNuocNgoai = new ArrayList<>();
    private LinearLayout layoutVanHocNuocNgoai;
    private ProgressBar progressVanHocNuocNgoai;
    private LinearLayout layoutTatCaVanHocNuocNgoai;

    private LinearLayout layoutTatCaLichSuDoc;
    private ImageView btnGuideLichSuDoc;

    /**
     * Outer containers whose visibility checkHomeSetting sets from HomeSettingService, in this
     * order: getEnableHome1 through getEnableHome5 map to these five parents from top to bottom.
     */
    private LinearLayout layoutTruyenParent;
    private LinearLayout layoutKinhTeParent;
    private LinearLayout layoutYHocParent;
    private LinearLayout layoutVanHocTrongNuocParent;
    private LinearLayout layoutVanHocNuocNgoaiParent;

    private FloatingActionButton btnTiktok;
    private FloatingActionButton btnVip;
    private FloatingActionButton btnChatbot;

    private RecyclerView recyclerViewContinuousReading;
    /**
     * The adapters are static yet rebuilt by every initDataList call. Background fetches read the
     * field when their posted UI block runs, so a fetch that finishes after the view was recreated
     * notifies the new adapter, not the one that existed when it started.
     */
    private static ContinuousReadingAdapter recyclerViewContinuousReadingAdapter;
    private static HighlightAdapter highlightAdapter;
    private RecyclerView recyclerViewToday;
    private static FavouriteAdapter recyclerViewTodayAdapter;
    private RecyclerView recyclerViewTruyenHayNhat;
    private static FavouriteAdapter recyclerViewTruyenHayNhatAdapter;
    private RecyclerView recyclerViewKinhTe;
    private static FavouriteAdapter recyclerViewKinhTeAdapter;
    private RecyclerView recyclerViewYHoc;
    private static FavouriteAdapter recyclerViewYHocAdapter;
    private RecyclerView recyclerViewVanHocTrongNuoc;
    private static FavouriteAdapter recyclerViewVanHocTrongNuocAdapter;
    private RecyclerView recyclerViewVanHocNuocNgoai;
    private static FavouriteAdapter recyclerViewVanHocNuocNgoaiAdapter;

    /**
     * Each fetch resets its counter, to 0 here and to 1 for the others, and then passes it along
     * as the page argument; nothing in this class increments them, so every request asks for the
     * first page together with the stored cursor.
     */
    private int pageContinuousReading = 0;
    private int pageToday = 1;
    private int pageTruyenHayNhat = 1;
    private int pageKinhTe = 1;
    private int pageYHoc = 1;
    private int pageVanHocTrongNuoc = 1;
    private int pageVanHocNuocNgoai = 1;

    private AllViewModel allViewModel;
    private View root;
    /**
     * Host activity captured once in onCreateView; the background threads and click handlers rely
     * on it for runOnUiThread, cache access, dialogs and startActivity.
     */
    private Activity activity;
    private Gson gson = new Gson();

    /**
     * Layout managers and their saved states are static so that onPause of one instance can store
     * each shelf's scroll position and the initDataList call of the next view can restore it
     * through onRestoreInstanceState.
     */
    private static RecyclerView.LayoutManager recyclerViewLayoutManagerToday;
    private static Parcelable recyclerViewStateToday;
    private static RecyclerView.LayoutManager recyclerViewLayoutManagerTruyenHayNhat;
    private static Parcelable recyclerViewStateTruyenHayNhat;
    private static RecyclerView.LayoutManager recyclerViewLayoutManagerKinhTe;
    private static Parcelable recyclerViewStateKinhTe;
    private static RecyclerView.LayoutManager recyclerViewLayoutManagerYHoc;
    private static Parcelable recyclerViewStateYHoc;
    private static RecyclerView.LayoutManager recyclerViewLayoutManagerVanHocTrongNuoc;
    private static Parcelable recyclerViewStateVanHocTrongNuoc;
    private static RecyclerView.LayoutManager recyclerViewLayoutManagerVanHocNuocNgoai;
    private static Parcelable recyclerViewStateVanHocNuocNgoai;

    /**
     * Built by the no-argument Handler constructor while the fragment is constructed, so it is
     * tied to the looper of the constructing thread; sliderRunnable is posted to and removed from
     * this handler only.
     */
    private Handler sliderHandler = new Handler();
    /**
     * Advances the highlight pager one page, wrapping from the last page back to 0, then posts
     * OnChangeHighlightImageEvent for the newly shown book. It never reposts itself; the next tick
     * comes from onPageSelected, which reposts it whenever the page changes.
     */
    private Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Realigns the pager with the stored index before computing the next one, since
                // lastHighlightIdx may have been restored after view recreation or written by
                // onPageSelected.
                viewPagerHighlight.setCurrentItem(lastHighlightIdx);
                int nextIdx;
                // Wrap example: with 5 highlights and current item 4, 4 == 5 - 1 so nextIdx
                // becomes 0; with current item 2 it becomes 3.
                if (viewPagerHighlight.getCurrentItem() == dataListHighlight.size() - 1) {
                    nextIdx = 0;
                } else {
                    nextIdx = viewPagerHighlight.getCurrentItem() + 1;
                }
                viewPagerHighlight.setCurrentItem(nextIdx);

                lastHighlightIdx = nextIdx;

                // Guards the get() call against an empty list or an index at or beyond the list's
                // end, so the background event is only posted for a real item.
                if (!CollectionUtils.isEmpty(dataListHighlight) && dataListHighlight.size() > lastHighlightIdx) {
                    Book highlightItem = dataListHighlight.get(lastHighlightIdx);
                    changeHighlightBlurBackground(highlightItem);
                }
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        }
    };

    private final Handler loadMoreHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Creates the view model, inflates fragment_all, stores the host activity and binds every
     * section through initView; no data is requested here, that starts from onResume.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        allViewModel =
                ViewModelProviders.of(this).get(AllViewModel.class);
        root = inflater.inflate(R.layout.fragment_all, container, false);
        activity = getActivity();
        initView();
        return root;
    }

    /**
     * Navigation and sections are bound at once; the extend link, support and VIP buttons and ad
     * slots are configured 500 ms later and the chatbot button 5000 ms later, all on the main
     * looper, so until then those views keep the state the layout gives them and have no click
     * listeners.
     */
    private void initView() {
        checkNavigation();
        initChildView();
        checkMoveToTopBtn();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkExtendBook();
            checkSupport(root);
            checkVip(root);
            checkShowAds(root);
        }, 500);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkChatbot(root);
        }, 5000);
    }

    /**
     * Binds each section to its static list and shows any data already held. A single try covers
     * every call, so an exception in an early init leaves all later sections unbound for this
     * view. checkHomeSetting runs after the shelves are bound and before initToday.
     */
    private void initChildView() {
        try {
            // The Handlers passed to initHighlight and initToday go only to their initDataList
            // methods; the fetches that rely on a callback receive theirs from initChildViewData.
            initHighlight(root, new Handler());
            initTruyenHayNhat(root);
            initKinhTe(root);
            initYHoc(root);
            initVanHocTrongNuoc(root);
            initVanHocNuocNgoai(root);
            initCollection(root);
            checkHomeSetting();
            initToday(root, new Handler());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on every onResume. The highlight fetch starts once layoutHighlight runs its posted
     * runnable; its finishing message starts the shelf chain TruyenHayNhat, KinhTe, YHoc,
     * VanHocTrongNuoc, VanHocNuocNgoai, each begun from the previous one's callback, so at most
     * one shelf fetch is in flight at a time. Today and collections start separately 200 ms after
     * this call.
     */
    private void initChildViewData() {
        try {
            layoutHighlight.post(() -> {
                try {
                    // Every Handler in this chain is created inside code already running on the
                    // main thread, so each handleMessage runs on the main thread even though the
                    // fetch threads call sendMessage from the background.
                    fetchDataListHighlight(new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message msg) {
                            // Each fetch sends its message from a finally block, so the next shelf
                            // starts even after an exception, a disabled shelf or the no-network
                            // return.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    fetchDataListTruyenHayNhat(new Handler(new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(@NonNull Message msg) {
                                            try {
                                                fetchDataListKinhTe(new Handler(new Handler.Callback() {
                                                    @Override
                                                    public boolean handleMessage(@NonNull Message msg) {
                                                        try {
                                                            fetchDataListYHoc(new Handler(new Handler.Callback() {
                                                                @Override
                                                                public boolean handleMessage(@NonNull Message msg) {
                                                                    try {
                                                                        fetchDataListVanHocTrongNuoc(new Handler(new Handler.Callback() {
                                                                            @Override
                                                                            public boolean handleMessage(@NonNull Message msg) {
                                                                                try {
                                                                                    fetchDataListVanHocNuocNgoai(new Handler());
                                                                                } catch (Exception e) {
                                                                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                                                                }
                                                                                return false;
                                                                            }
                                                                        }));
                                                                    } catch (Exception e) {
                                                                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                                                    }
                                                                    return false;
                                                                }
                                                            }));
                                                        } catch (Exception e) {
                                                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                                        }
                                                        return false;
                                                    }
                                                }));
                                            } catch (Exception e) {
                                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                            }
                                            return false;
                                        }
                                    }));
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            }, 0);
                            // The reading-history load starts only after the highlight fetch
                            // reports back, plus 500 ms. The event reaches
                            // onMessageEvent(OnFetchRecentBookEvent) only while this fragment is
                            // registered, between onStart and onStop.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                EventBusUtils.post(new OnFetchRecentBookEvent());
                            }, 500);
                            return false;
                        }
                    }));
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            });

            // Today and collections do not wait for the highlight chain; their fetches run
            // alongside it.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // This Handler is created on the main looper with no callback and no override, so
                // the message fetchDataListToday sends when it finishes is simply dropped.
                fetchDataListToday(new Handler());
                fetchDataListCollection();
            }, 200);

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Looks the five parent containers up again and shows or hides each according to its
     * HomeSettingService flag. It runs from both initChildView and onResume, so a changed setting
     * takes effect on the next resume; the matching fetch methods test the same flags and skip
     * hidden shelves.
     */
    private void checkHomeSetting() {
        layoutTruyenParent = root.findViewById(R.id.layoutTruyenParent);
        layoutKinhTeParent = root.findViewById(R.id.layoutKinhTeParent);
        layoutYHocParent = root.findViewById(R.id.layoutYHocParent);
        layoutVanHocTrongNuocParent = root.findViewById(R.id.layoutVanHocTrongNuocParent);
        layoutVanHocNuocNgoaiParent = root.findViewById(R.id.layoutVanHocNuocNgoaiParent);

        if (HomeSettingService.getEnableHome1()) {
            layoutTruyenParent.setVisibility(View.VISIBLE);
        } else {
            layoutTruyenParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome2()) {
            layoutKinhTeParent.setVisibility(View.VISIBLE);
        } else {
            layoutKinhTeParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome3()) {
            layoutYHocParent.setVisibility(View.VISIBLE);
        } else {
            layoutYHocParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome4()) {
            layoutVanHocTrongNuocParent.setVisibility(View.VISIBLE);
        } else {
            layoutVanHocTrongNuocParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome5()) {
            layoutVanHocNuocNgoaiParent.setVisibility(View.VISIBLE);
        } else {
            layoutVanHocNuocNgoaiParent.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the fifteen navigation tiles: seven open BookRelatedActivity with relatedType,
     * relatedId, relatedPrefixEnable and relatedNote extras, the others open their own screens or,
     * for show-more, a bottom sheet. After wiring, resizeMenu sets the tile widths, and when
     * isFilterCopyright holds for the app version six tiles are hidden.
     */
    private void checkNavigation() {
        LinearLayout navReels = root.findViewById(R.id.layoutNavReels);
        LinearLayout navSach = root.findViewById(R.id.layoutNavSach);
        LinearLayout navSachNoi = root.findViewById(R.id.layoutNavSachNoi);
        LinearLayout navTruyen = root.findViewById(R.id.layoutNavTruyen);
        LinearLayout navTruyenTranh = root.findViewById(R.id.layoutNavTruyenTranh);
        LinearLayout navTho = root.findViewById(R.id.layoutNavTho);
        LinearLayout navNgoaiVan = root.findViewById(R.id.layoutNavNgoaiVan);
        LinearLayout navTuyenTap = root.findViewById(R.id.layoutNavTuyenTap);
        LinearLayout navBxh = root.findViewById(R.id.layoutNavBxh);
        LinearLayout navDanhNgon = root.findViewById(R.id.layoutNavDanhNgon);
        LinearLayout navAuthor = root.findViewById(R.id.layoutNavAuthor);
        LinearLayout navCongDong = root.findViewById(R.id.layoutNavCongDong);
        LinearLayout navHocTiengAnh = root.findViewById(R.id.layoutNavHocTiengAnh);
        LinearLayout navSongNgu = root.findViewById(R.id.layoutNavSongNgu);
        LinearLayout navShowMore = root.findViewById(R.id.layoutNavShowMore);

        checkShowMoreMenu();

        // Several tiles build the Intent and call startActivity on a new thread while others do it
        // on the click thread; every handler catches and logs its own exception, so one failing
        // tile leaves the rest working.
        navReels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();

                            Intent intent = new Intent(activity, BookSnapActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                            // The slide-left transition is applied for this tile only; the other
                            // tiles in this method open with the default transition.
                            Animatoo.INSTANCE.animateSlideLeft(activity);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navSach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            // relatedId is a JSON array holding one BookType name, here epub; the
                            // audio, story_epub, comic and poem tiles differ only in that name and
                            // in the title key passed as relatedNote.
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.epub.name())));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            // The title is resolved by name through LangUtils built on
                            // MainActivity.mainActivityInstance, not through this fragment's own
                            // context.
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book"));

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navSachNoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.audio.name())));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book_audio"));

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navTruyen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.story_epub.name())));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_story"));

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        // Unlike its neighbours, this tile starts the activity directly on the click thread.
        navTruyenTranh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                    bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.comic.name())));
                    bundle.putBoolean("relatedPrefixEnable", false);
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_comic"));

                    Intent intent = new Intent(activity, BookRelatedActivity.class);
                    intent.putExtras(bundle);

                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navTho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.poem.name())));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_poem"));

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navNgoaiVan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.FOREIGN_LANGUAGE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList("")));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_foreign"));

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navTuyenTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();

                    // Opens UserCollectionActivity with relatedType USER_COLLECTION,
                    // relatedPrefixEnable false and a title, but no relatedId extra.
                    Intent intent = new Intent(activity, UserCollectionActivity.class);
                    bundle.putString("relatedType", RelatedTypeEnum.USER_COLLECTION.name());
                    bundle.putBoolean("relatedPrefixEnable", false);
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_collection"));
                    intent.putExtras(bundle);

                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navBxh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();

                    Intent intent = new Intent(activity, BookChartActivity.class);
                    intent.putExtras(bundle);

                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navDanhNgon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();

                    Intent intent = new Intent(activity, QuotationsSlideShowActivity.class);
                    intent.putExtras(bundle);

                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();

                            Intent intent = new Intent(activity, AuthorPageActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navCongDong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();

                    Intent intent = new Intent(activity, CommunityActivity.class);
                    intent.putExtras(bundle);

                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navHocTiengAnh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();

                    Intent intent = new Intent(activity, StudyEnglishActivity.class);
                    intent.putExtras(bundle);

                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navSongNgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BILINGUAL_LANGUAGE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList("")));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_bilingual"));

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    // The show-more sheet is constructed with MainActivity.mainActivityInstance
                    // and shown on that activity's fragment manager, not through this fragment.
                    ShowMoreMenuBottomDialog bottomDialog = new ShowMoreMenuBottomDialog(MainActivity.mainActivityInstance);
                    bottomDialog.show(MainActivity.mainActivityInstance.getSupportFragmentManager(), "showMoreMenuBottomDialog");
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        // Tile widths are set only after every tile has its listener; resizeMenu also sets
        // AppShareData.MAIN_SCREEN_LOADED_DONE as its last step.
        resizeMenu();

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            navReels.setVisibility(View.GONE);
            navSachNoi.setVisibility(View.GONE);

            navCongDong.setVisibility(View.GONE);
            navDanhNgon.setVisibility(View.GONE);
            navHocTiengAnh.setVisibility(View.GONE);
            navSongNgu.setVisibility(View.GONE);
        } else {
            navReels.setVisibility(View.VISIBLE);
            navSachNoi.setVisibility(View.VISIBLE);

            navCongDong.setVisibility(View.VISIBLE);
            navDanhNgon.setVisibility(View.VISIBLE);
            navHocTiengAnh.setVisibility(View.VISIBLE);
            navSongNgu.setVisibility(View.VISIBLE);
        }
    }

    private void checkShowMoreMenu() {
        LinearLayout navShowMore = root.findViewById(R.id.layoutNavShowMore);
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            navShowMore.setVisibility(View.GONE);
        } else {
            navShowMore.setVisibility(View.VISIBLE);
        }
    }

    private void checkExtendBook() {
        LinearLayout showExtend = root.findViewById(R.id.layoutShowExtend);
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            showExtend.setVisibility(View.GONE);
        } else {
            showExtend.setVisibility(View.VISIBLE);
        }

        showExtend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, ExtendBookActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Gives all fifteen tiles one shared width, derived from the screen width, device class and
     * orientation, then requests a new layout for each tile and the flexbox.
     */
    private void resizeMenu() {
        FlexboxLayout flexbox = root.findViewById(R.id.layoutFlexbox);
        LinearLayout navReels = root.findViewById(R.id.layoutNavReels);
        LinearLayout navSach = root.findViewById(R.id.layoutNavSach);
        LinearLayout navSachNoi = root.findViewById(R.id.layoutNavSachNoi);
        LinearLayout navTruyen = root.findViewById(R.id.layoutNavTruyen);
        LinearLayout navTruyenTranh = root.findViewById(R.id.layoutNavTruyenTranh);
        LinearLayout navTho = root.findViewById(R.id.layoutNavTho);
        LinearLayout navNgoaiVan = root.findViewById(R.id.layoutNavNgoaiVan);
        LinearLayout navTuyenTap = root.findViewById(R.id.layoutNavTuyenTap);
        LinearLayout navBxh = root.findViewById(R.id.layoutNavBxh);
        LinearLayout navDanhNgon = root.findViewById(R.id.layoutNavDanhNgon);
        LinearLayout navCongDong = root.findViewById(R.id.layoutNavCongDong);
        LinearLayout navAuthor = root.findViewById(R.id.layoutNavAuthor);
        LinearLayout navHocTiengAnh = root.findViewById(R.id.layoutNavHocTiengAnh);
        LinearLayout navSongNgu = root.findViewById(R.id.layoutNavSongNgu);
        LinearLayout navShowMore = root.findViewById(R.id.layoutNavShowMore);

        // percent is in tenths of a percent of (screenWidth - 20): 100 for a tablet in landscape,
        // 120 for a tablet in portrait or a phone in landscape, and 193 for a phone in portrait.
        int screenWidth = UIUtils.getScreenWidth(getActivity());
        float percent = 120f;
        if (UIUtils.isTablet(getActivity())) {
            if (UIUtils.isLandscape(getActivity())) {
                percent = 100;
            } else {
                percent = 120f;
            }
        } else {
            if (UIUtils.isLandscape(getActivity())) {
                percent = 120f;
            } else {
                percent = 193f;
            }
        }
        screenWidth = screenWidth - 20;
        // Computed in float before the cast. Phone in portrait with screenWidth 400:
        // (400 - 20) * 193 / 1000 = 73.3, truncated to 73, five items a row.
        int width = (int) (screenWidth * percent / 1000);
        // Only tablets are capped at 180. Tablet in portrait with screenWidth 1600: (1600 - 20) *
        // 120 / 1000 = 189.6, cast to 189, then capped to 180. Phones keep their computed width.
        if (UIUtils.isTablet(getActivity()) && width > 180) {
            width = 180;
        }

        navReels.getLayoutParams().width = width;
        navSach.getLayoutParams().width = width;
        navSachNoi.getLayoutParams().width = width;
        navTruyen.getLayoutParams().width = width;
        navTruyenTranh.getLayoutParams().width = width;
        navTho.getLayoutParams().width = width;
        navNgoaiVan.getLayoutParams().width = width;
        navTuyenTap.getLayoutParams().width = width;
        navBxh.getLayoutParams().width = width;
        navDanhNgon.getLayoutParams().width = width;
        navCongDong.getLayoutParams().width = width;
        navAuthor.getLayoutParams().width = width;
        navHocTiengAnh.getLayoutParams().width = width;
        navSongNgu.getLayoutParams().width = width;
        navShowMore.getLayoutParams().width = width;

        // A changed LayoutParams width takes effect only after requestLayout; the flexbox is asked
        // last so it lays out the resized tiles.
        navReels.requestLayout();
        navSach.requestLayout();
        navSachNoi.requestLayout();
        navTruyen.requestLayout();
        navTruyenTranh.requestLayout();
        navTho.requestLayout();
        navNgoaiVan.requestLayout();
        navTuyenTap.requestLayout();
        navBxh.requestLayout();
        navDanhNgon.requestLayout();
        navCongDong.requestLayout();
        navAuthor.requestLayout();
        navHocTiengAnh.requestLayout();
        navSongNgu.requestLayout();
        navShowMore.requestLayout();
        flexbox.requestLayout();

        // Sets the shared AppShareData.MAIN_SCREEN_LOADED_DONE flag once the tiles are sized, as
        // the final step of checkNavigation.
        AppShareData.MAIN_SCREEN_LOADED_DONE.set(true);
    }

    private void checkChatbot(View view) {
        try {
            btnChatbot = view.findViewById(R.id.btnChatbot);
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) && FlutterUtils.isAbiSupported()) {
                btnChatbot.setVisibility(View.VISIBLE);
            } else {
                btnChatbot.setVisibility(View.GONE);
            }

            btnChatbot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        io.flutter.embedding.android.FlutterActivity.CachedEngineIntentBuilder builder = FlutterActivity.withCachedEngine("chatbot_flutter_engine_id");
                        Intent intent = builder.build(activity);
                        activity.startActivity(intent);
                        Animatoo.INSTANCE.animateSlideLeft(activity);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        // A launch failure is logged and shown as an error toast through EventBus,
                        // using the title_setting_open_tiktok_error key.
                        EventBusUtils.post(new OnShowToastEvent("title_setting_open_tiktok_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkSupport(View view) {
        try {
            btnTiktok = view.findViewById(R.id.btnTiktok);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                btnTiktok.setVisibility(View.GONE);
            } else {
                btnTiktok.setVisibility(View.VISIBLE);
            }

            btnTiktok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        String id = null;
                        if (ConfigCacheService.hasSettingKey("SETTING_SUPPORT_TIKTOK_ID")) {
                            id = (String) ConfigCacheService.getSettingValue("SETTING_SUPPORT_TIKTOK_ID");
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tiktok.com/" + id));
                        // Uses the fragment's own startActivity, which throws
                        // IllegalStateException when the fragment is not attached; that case lands
                        // in the catch and shows the error toast.
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(new OnShowToastEvent("title_setting_open_tiktok_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the VIP button unless filtered, links it to SubscriptionPlanActivity and starts its
     * endless wobble; the animation is started whether or not the button is visible.
     */
    private void checkVip(View view) {
        try {
            btnVip = view.findViewById(R.id.btnVip);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                btnVip.setVisibility(View.GONE);
            } else {
                btnVip.setVisibility(View.VISIBLE);
            }

            btnVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, SubscriptionPlanActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });

            startUnbalancedWobble(btnVip);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Animates btnVip around its Y axis through shrinking swings of -25, 20, -15, 10, -5 and 2
     * degrees in the first 60% of each 1200 ms cycle, that is 720 ms, then eases back to 0 and
     * holds for the remaining 480 ms before restarting. checkVip assigns btnVip before calling
     * this.
     */
    void startUnbalancedWobble(View target) {
        Keyframe kf0 = Keyframe.ofFloat(0f, 0f);
        Keyframe kf1 = Keyframe.ofFloat(0.1f, -25f);
        Keyframe kf2 = Keyframe.ofFloat(0.2f, 20f);
        Keyframe kf3 = Keyframe.ofFloat(0.3f, -15f);
        Keyframe kf4 = Keyframe.ofFloat(0.4f, 10f);
        Keyframe kf5 = Keyframe.ofFloat(0.5f, -5f);
        Keyframe kf6 = Keyframe.ofFloat(0.6f, 2f);
        Keyframe kf7 = Keyframe.ofFloat(1f, 0f);

        PropertyValuesHolder pvh = PropertyValuesHolder.ofKeyframe(
                View.ROTATION_Y, kf0, kf1, kf2, kf3, kf4, kf5, kf6, kf7
        );

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(btnVip, pvh);
        anim.setDuration(1200);
        // This interpolator shapes the overall fraction of each cycle, so the keyframe moments are
        // eased in real time rather than evenly spaced.
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        // INFINITE with RESTART keeps the animation looping from its first keyframe; nothing in
        // this class cancels it.
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setRepeatMode(ObjectAnimator.RESTART);
        anim.start();
    }

    /**
     * Plays one 1000 ms Y-axis swing through -20, 20, -10, 10 and 0 degrees on the given view,
     * slowing toward the end; no repeat count is set, so it plays once per call.
     */
    void startBounceRotateLoop(View target) {
        ObjectAnimator rotate = ObjectAnimator.ofFloat(
                target, "rotationY",
                -20f, 20f, -10f, 10f, 0f
        );
        rotate.setDuration(1000);
        rotate.setInterpolator(new DecelerateInterpolator());
        rotate.start();
    }

    /**
     * Every scroll change of the NestedScrollView posts OnScrollAtEndEvent, whose handler decides
     * whether the move-to-top button shows; tapping the button jumps straight to the top and hides
     * it.
     */
    private void checkMoveToTopBtn() {
        scrollView = root.findViewById(R.id.scrollView);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);

        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    scrollView.scrollTo(0, 0);
                    btnMoveToTop.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns the active network info, or null when the device has no default network; each fetch
     * treats null as offline and shows the no-internet dialog. The fetch threads pass
     * getActivity(), which is null once the fragment is detached; the resulting
     * NullPointerException is caught and logged there and the finally block still runs.
     */
    private NetworkInfo getNetwork(Activity context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Binds the reading-history views, shows the list already in memory, then attaches a new
     * adapter and starts a refresh. It runs each time OnFetchRecentBookEvent arrives, so the
     * list-all and hint listeners are reattached on every resume.
     */
    private void initContinuousReading(View root, Handler callback) {
        layoutTatCaLichSuDoc = root.findViewById(R.id.layoutTatCaLichSuDoc);
        layoutContinuousReadingParent = root.findViewById(R.id.layoutContinuousReadingParent);
        layoutContinuousReading = root.findViewById(R.id.layoutContinuousReading);
        btnGuideLichSuDoc = root.findViewById(R.id.btnGuideLichSuDoc);

        showResultContinuousReading();

        initDataListContinuousReading(root, callback);
    }

    /**
     * Hides the reading-history block when the list is empty, otherwise hands the adapter the
     * list, refreshes it and shows the block; the list-all link and hint button receive fresh
     * listeners on every call.
     */
    private void showResultContinuousReading() {
        if (CollectionUtils.isEmpty(dataListContinuousReading)) {
            layoutContinuousReadingParent.setVisibility(View.GONE);
        } else {
            recyclerViewContinuousReadingAdapter.setDataList(dataListContinuousReading);
            recyclerViewContinuousReadingAdapter.notifyDataSetChanged();
            layoutContinuousReadingParent.setVisibility(View.VISIBLE);
        }

        layoutTatCaLichSuDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();

                            Intent intent = new Intent(activity, BookReadingHistoryActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        btnGuideLichSuDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the localized title_continuous_reading_hint text in a tooltip anchored to
                // the hint button.
                TooltipUtils.show(activity, btnGuideLichSuDoc, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_continuous_reading_hint"));
            }
        });
    }

    private void initDataListContinuousReading(View root, Handler callback) {
        recyclerViewContinuousReading = root.findViewById(R.id.recyclerViewContinuousReading);

        // One-row horizontal grid; the adapter receives the static list itself, so refills by the
        // fetch appear after the next notifyDataSetChanged.
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1, RecyclerView.HORIZONTAL, false);
        recyclerViewContinuousReading.setLayoutManager(layoutManager);

        recyclerViewContinuousReadingAdapter = new ContinuousReadingAdapter(activity, dataListContinuousReading);
        recyclerViewContinuousReading.setAdapter(recyclerViewContinuousReadingAdapter);

        fetchDataListContinuousReading(callback);
    }

    /**
     * Refreshes the reading history on a background thread. Up to Const.PAGE_SIZE_20 ids come from
     * ReadingBookRepository; books come from the LAST_DATA_READING_BOOK cache or, on a miss, from
     * the search service, reordered to match the ids. The list is rebuilt only when the first
     * book's time differs from lastTimeContinuousReading, and the callback message is sent in
     * every case, including the offline return.
     */
    private void fetchDataListContinuousReading(Handler callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(getActivity());
                    // With no active network the dialog is posted to the UI thread and the method
                    // returns; the finally block still sends the callback message.
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageContinuousReading = 0;

                    List<String> readingBookIds = new LinkedList<>();
                    // Repository rows fix the display order; sortBookListBySequenceIds later
                    // arranges the fetched books in this same order.
                    Page<RealmReadingBook> readingBooks = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext()).getAll(0, Const.PAGE_SIZE_20);
                    for (RealmReadingBook readingBook : readingBooks.getRows()) {
                        readingBookIds.add(readingBook.getId());
                    }

                    StateRepository state = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                    // Unlike the other sections, this lookup passes no age argument; a null result
                    // is treated as a miss and triggers the fetch, state save and cache write
                    // below.
                    Page<Book> result = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_READING_BOOK", new TypeToken<List<Book>>() {
                    });
                    List<Book> books = new LinkedList<>();
                    // -1 marks a load that produced no books. Example: the previous load's first
                    // book had time 42, this load finds nothing, -1 differs from 42, so the list
                    // is cleared and the block hidden.
                    long timeBook = -1;
                    if (result == null) {
                        // On a miss the fetched books are reordered to follow readingBookIds, the
                        // first id is stored as LAST_DATA_READING_BOOK_ID in StateRepository, and
                        // the reordered list is cached for later loads.
                        books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(readingBookIds);
                        if (!CollectionUtils.isEmpty(books)) {
                            books = sortBookListBySequenceIds(books, readingBookIds);
                            state.save(new RealmState("LAST_DATA_READING_BOOK_ID", readingBookIds.get(0)));
                            BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_READING_BOOK", books);
                            timeBook = books.get(0).getTime();
                        }
                    } else {
                        if (!CollectionUtils.isEmpty(result.getRows())) {
                            books = result.getRows();
                            timeBook = result.getRows().get(0).getTime();
                        }
                    }

                    // Nothing changed since the last load
                    if (timeBook == lastTimeContinuousReading) {
                        return;
                    }

                    // Example: the first load's first book has time 42, which differs from the
                    // initial 0, so the list fills; a later resume that reads the same cached
                    // first book gets 42 again and returns above without touching the list.
                    lastTimeContinuousReading = timeBook;
                    if (dataListContinuousReading != null) {
                        // The list is cleared and refilled on this background thread; addDataItem
                        // skips books already present by equals, so a repeated book is listed
                        // once.
                        dataListContinuousReading.clear();
                    }
                    if (!CollectionUtils.isEmpty(books)) {
                        addDataItem(dataListContinuousReading, books, false);
                    }

                    // The adapter refresh and the visibility update run on the UI thread, after
                    // the list has been rebuilt here.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerViewContinuousReadingAdapter.notifyDataSetChanged();
                            showResultContinuousReading();
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Sent from finally, so the caller's Handler hears back after success, failure
                    // and the offline return alike.
                    callback.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * Returns one entry per matched id in sequenceIds, in that order. A book whose id is not in
     * sequenceIds is dropped, an id with no matching book is skipped, and a repeated id repeats
     * the same book. Example: ids [b, a, c] with books {a, b} give [b, a].
     */
    private List<Book> sortBookListBySequenceIds(List<Book> included, List<String> sequenceIds) {
        // If included holds two books with the same id, the later one replaces the earlier in the
        // map and is the one returned.
        Map<String, Book> map = new HashMap<>();
        for (Book i : included) {
            map.put(i.getId(), i);
        }

        List<Book> rs = new LinkedList<>();
        for (String id : sequenceIds) {
            Book book = map.get(id);
            if (book != null) {
                rs.add(book);
            }
        }
        return rs;
    }

    /**
     * Binds the today views and adapter, then shows any books kept from an earlier instance;
     * loading itself happens later from initChildViewData.
     */
    private void initToday(View root, Handler callback) {
        layoutToday = root.findViewById(R.id.layoutToday);
        progressToday = root.findViewById(R.id.progressToday);
        initDataListToday(root, callback);
        showResultToday();
    }

    /**
     * Hides the today block when the list is empty; otherwise hands the adapter the static list,
     * refreshes it and shows the block.
     */
    private void showResultToday() {
        if (CollectionUtils.isEmpty(dataListToday)) {
            layoutToday.setVisibility(View.GONE);
        } else {
            recyclerViewTodayAdapter.setDataList(dataListToday);
            recyclerViewTodayAdapter.notifyDataSetChanged();
            layoutToday.setVisibility(View.VISIBLE);
        }
    }

    private void initDataListToday(View root, Handler callback) {
        recyclerViewToday = root.findViewById(R.id.recyclerViewToday);

        // Two-row horizontal grid with SCREEN_2_7_10 item sizing, the same arrangement the five
        // shelves use.
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, RecyclerView.HORIZONTAL, false);
        recyclerViewToday.setLayoutManager(layoutManager);

        recyclerViewTodayAdapter = new FavouriteAdapter(activity, dataListToday, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewToday.setAdapter(recyclerViewTodayAdapter);

        // The scroll state saved by the last onPause is applied to this new layout manager; a
        // failure is only logged.
        recyclerViewLayoutManagerToday = recyclerViewToday.getLayoutManager();
        try {
            if (recyclerViewStateToday != null) {
                recyclerViewLayoutManagerToday.onRestoreInstanceState(recyclerViewStateToday);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Loads today's books while the list is empty; a non-empty list answers the callback at once.
     * Otherwise it shows the spinner, reads up to Const.PAGE_SIZE_3 favourite category ids, tries
     * LAST_DATA_TODAY with Const._15_MINUTES and, on a miss, calls searchBookNewest with those ids
     * and caches the rows. Three seconds later it posts OnFetchSuggestionBookEvent so suggestions
     * are put in front.
     */
    private void fetchDataListToday(Handler callback) {
        if (!CollectionUtils.isEmpty(dataListToday)) {
            callback.sendMessage(new Message());
            return;
        }

        // Shown on the calling main thread; both the posted UI block and hideProgressBar in
        // finally hide it again.
        progressToday.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(getActivity());
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageToday = 1;

                    List<String> favouriteCategoryIds = new ArrayList<>();
                    // Favourite category ids are passed to the newest-books search; with no stored
                    // favourites the empty id list is passed unchanged.
                    Page<RealmFavouriteCategory> result = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext()).getAll(0, Const.PAGE_SIZE_3);
                    for (RealmFavouriteCategory item : result.getRows()) {
                        favouriteCategoryIds.add(item.getId());
                    }

                    Page<Book> resp = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_TODAY", Const._15_MINUTES, new TypeToken<List<Book>>() {
                    });
                    if (resp == null) {
                        // On a cache miss the search uses page 1, the device page size from
                        // getPageSize and the stored lastToday snapshot.
                        resp = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookNewest(null, null, favouriteCategoryIds, pageToday, getPageSize(), lastToday);
                        // Only freshly fetched rows are saved; a cache hit writes nothing back.
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_TODAY", resp.getRows());
                    }

                    // Appended at the end, skipping any book the list already contains by equals.
                    addDataItem(dataListToday, resp.getRows(), false);

                    // One-shot Timer: its task posts OnFetchSuggestionBookEvent after 3000 ms and
                    // then cancels the Timer so its thread ends. It is scheduled only when the
                    // load got this far without an exception.
                    final Timer fetchSuggestionBookTimer = new Timer();
                    fetchSuggestionBookTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            EventBusUtils.post(new OnFetchSuggestionBookEvent());
                            fetchSuggestionBookTimer.cancel();
                        }
                    }, 3000L);

                    if (resp.getRows().size() > 0) {
                        // The snapshot advances only on a non-empty result, so an empty page keeps
                        // the previous one.
                        lastToday = resp.getLast();
                    }

                    // A delay of 0 simply queues the adapter refresh and visibility update on the
                    // main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        recyclerViewTodayAdapter.notifyDataSetChanged();
                        showResultToday();
                        progressToday.setVisibility(View.GONE);
                    }, 0);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // hideProgressBar also runs after an exception or the offline return, so the
                    // spinner is hidden on those paths as well.
                    hideProgressBar(progressToday);
                    callback.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * The team's collections below the shelves; a card opens its books in BookCollectionActivity.
     */
    private void initCollection(View root) {
        // One-row horizontal list with SCREEN_9_10 item sizing; visible only when collections are
        // already held from earlier.
        layoutCollection = root.findViewById(R.id.layoutCollection);
        RecyclerView recyclerViewCollection = root.findViewById(R.id.recyclerViewCollection);
        recyclerViewCollection.setLayoutManager(new NoCrashGridLayoutManager(activity, 1, RecyclerView.HORIZONTAL, false));
        recyclerViewCollectionAdapter = new CollectionAdapter(activity, dataListCollection, ListItemSizeTypeEnum.SCREEN_9_10);
        recyclerViewCollection.setAdapter(recyclerViewCollectionAdapter);
        layoutCollection.setVisibility(CollectionUtils.isEmpty(dataListCollection) ? View.GONE : View.VISIBLE);
    }

    /**
     * Fetches up to Const.PAGE_SIZE_10 collections while the list is empty, with no cache and no
     * network check. The list is filled and the row shown inside the block posted to the main
     * looper, so the list is only modified on the main thread.
     */
    private void fetchDataListCollection() {
        if (!CollectionUtils.isEmpty(dataListCollection)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    Page<Collection> resp = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCollection(1, Const.PAGE_SIZE_10, null);
                    // If searchCollection throws, nothing is posted and the row stays as
                    // initCollection left it.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        addCollectionItem(dataListCollection, resp.getRows(), false);
                        recyclerViewCollectionAdapter.notifyDataSetChanged();
                        layoutCollection.setVisibility(CollectionUtils.isEmpty(dataListCollection) ? View.GONE : View.VISIBLE);
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }.start();
    }

    private void initHighlight(View root, Handler callback) {
        progressHighlight = root.findViewById(R.id.progressHighlight);
        layoutHighlight = root.findViewById(R.id.layoutHighlight);
        initDataListHighlight(root, callback);
        showResultHighlight();
    }

    /**
     * Sets up a peeking carousel: children are not clipped, the side padding from
     * adjustHighlightPadding leaves room for neighbouring pages, and three pages on each side stay
     * built.
     */
    private void initDataListHighlight(View root, Handler callback) {
        viewPagerHighlight = root.findViewById(R.id.highlightContainer);

        highlightAdapter = new HighlightAdapter(activity, dataListHighlight, viewPagerHighlight);
        viewPagerHighlight.setAdapter(highlightAdapter);

        viewPagerHighlight.setOffscreenPageLimit(3);
        viewPagerHighlight.setClipChildren(false);
        viewPagerHighlight.setClipToPadding(false);
        adjustHighlightPadding(viewPagerHighlight);

        // Child 0 of a ViewPager2 is its internal RecyclerView; turning off its overscroll removes
        // the edge glow at the first and last page.
        viewPagerHighlight.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer transformer = new CompositePageTransformer();
        // A 20 px margin between pages, followed by a vertical scale that shrinks pages as they
        // move away from the centre.
        float offsetPx = 20f;
        transformer.addTransformer(new MarginPageTransformer((int) offsetPx));
        transformer.addTransformer((page, position) -> {
            // scaleY = 0.85 + (1 - |position|) * 0.14: the centred page at position 0 gets 0.99, a
            // neighbour at position 1 gets 0.85, and a page halfway at 0.5 gets 0.92. Pages beyond
            // position 1 shrink further, for example 0.71 at position 2.
            float r = 1 - Math.abs(position);
            page.setScaleY(0.85f + r * 0.14f);
        });

        viewPagerHighlight.setPageTransformer(transformer);
        // Reopens at the stored index so a recreated view keeps its slide.
        viewPagerHighlight.setCurrentItem(lastHighlightIdx);
        viewPagerHighlight.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every page change, manual or from sliderRunnable, stores the index and restarts
                // the 5000 ms countdown; this repost is what keeps the slideshow looping.
                lastHighlightIdx = position;
                sliderHandler.removeCallbacks(sliderRunnable);
                sliderHandler.postDelayed(sliderRunnable, SLIDER_INTREVAL_MILLIS);
            }
        });
    }

    /**
     * Sets equal start and end padding as a share of the screen width: 10% on phones in portrait,
     * 20% on phones in landscape and tablets in portrait, 30% on tablets in landscape. 100 / 5 and
     * 100 / 10 are integer divisions giving 20 and 10 before widening to float. A 1080-wide phone
     * in portrait gets 1080 * 10 / 100 = 108 on each side.
     */
    private void adjustHighlightPadding(ViewPager2 viewPager2) {
        try {
            int screenWidth = UIUtils.getScreenWidth(activity);
            float percent = 100 / 5;
            if (UIUtils.isTablet(getActivity())) {
                if (UIUtils.isLandscape(getActivity())) {
                    percent = 30;
                } else {
                    percent = 100 / 5;
                }
            } else {
                if (UIUtils.isLandscape(getActivity())) {
                    percent = 100 / 5;
                } else {
                    percent = 100 / 10;
                }
            }

            int paddingStartEnd = (int) (screenWidth * percent / 100);
            viewPager2.setPaddingRelative(paddingStartEnd, 0, paddingStartEnd, 0);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Posts OnChangeHighlightImageEvent carrying the book; no handler for that event is declared
     * in this class.
     */
    private void changeHighlightBlurBackground(Book highlightItem) {
        EventBusUtils.post(new OnChangeHighlightImageEvent(highlightItem));
    }

    /**
     * When highlights exist, refreshes the adapter, shows the block and posts the background event
     * for the page the pager currently shows, guarded against a position past the list's end.
     */
    private void showResultHighlight() {
        if (CollectionUtils.isEmpty(dataListHighlight)) {
            layoutHighlight.setVisibility(View.GONE);
        } else {
            highlightAdapter.setDataList(dataListHighlight);
            highlightAdapter.notifyDataSetChanged();
            layoutHighlight.setVisibility(View.VISIBLE);

            try {
                int pos = viewPagerHighlight.getCurrentItem();
                if (!CollectionUtils.isEmpty(dataListHighlight) && dataListHighlight.size() > pos) {
                    Book highlightItem = dataListHighlight.get(viewPagerHighlight.getCurrentItem());
                    changeHighlightBlurBackground(highlightItem);
                }
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Loads highlights while the list is empty; a non-empty list answers the callback at once.
     * Otherwise it tries LAST_DATA_HIGHLIGHT with Const._15_MINUTES and, on a miss, fetches up to
     * Const.PAGE_SIZE_20 highlight entries, resolves them to books in highlight order and caches
     * those books. Its callback message starts the rest of initChildViewData's chain.
     */
    private void fetchDataListHighlight(Handler callback) {
        if (!CollectionUtils.isEmpty(dataListHighlight)) {
            callback.sendMessage(new Message());
            return;
        }

        progressHighlight.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(getActivity());
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    Page<Book> respBook = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_HIGHLIGHT", Const._15_MINUTES, new TypeToken<List<Book>>() {
                    });
                    if (respBook == null) {
                        Page<BookHighlight> resp = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchHighlight(1, Const.PAGE_SIZE_20, null);
                        // Highlight entries only carry book ids; the conversion resolves them into
                        // full books before anything is cached or shown.
                        respBook = convertBookHighlightToBook(resp);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_HIGHLIGHT", respBook.getRows());
                    }

                    // Appended without duplicates; the posted showResultHighlight then binds the
                    // adapter, shows the block and posts the background event.
                    addDataItem(dataListHighlight, respBook.getRows(), false);

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        showResultHighlight();
                        progressHighlight.setVisibility(View.GONE);
                    }, 0);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressHighlight);
                    callback.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * Turns a page of highlight entries into a page of books with the same page and page size and
     * a total of 0. An empty page returns an empty book list without calling the search service.
     */
    private Page<Book> convertBookHighlightToBook(Page<BookHighlight> resp) throws Exception {
        if (CollectionUtils.isEmpty(resp.getRows())) {
            return new Page<Book>(new ArrayList<Book>(), resp.getPage(), resp.getPageSize(), 0L);
        }
        List<String> bookIds = new ArrayList<>();
        for (BookHighlight book : resp.getRows()) {
            bookIds.add(book.getBookId());
        }
        List<Book> books = convertBookIdToBook(bookIds);
        return new Page<Book>(books, resp.getPage(), resp.getPageSize(), 0L);
    }

    /**
     * Fetches books for the ids and returns them in id order, dropping ids the service did not
     * return. Example: ids [x, y, z] and returned books {z, x} give [x, z]; a repeated id yields
     * the same book object twice, and addDataItem later drops the second by contains.
     */
    private List<Book> convertBookIdToBook(List<String> bookIds) throws Exception {
        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(bookIds);
        Map<String, Book> bookById = new HashMap<>();
        for (Book book : books) {
            bookById.put(book.getId(), book);
        }
        List<Book> sortedBooks = new ArrayList<>();
        for (String id : bookIds) {
            // MapUtils.getObject returns null for a missing key, so an id without a fetched book
            // is skipped.
            if (MapUtils.getObject(bookById, id) == null) {
                continue;
            }
            sortedBooks.add(bookById.get(id));
        }
        return sortedBooks;
    }

    /**
     * Binds this shelf's views, shows any books already held and wires its list-all link; the
     * other four shelves follow the same three steps with their own views, category list and cache
     * key.
     */
    private void initTruyenHayNhat(View root) {
        layoutTatCaTruyen = root.findViewById(R.id.layoutTatCaTruyen);
        layoutTruyenHayNhat = root.findViewById(R.id.layoutTruyen);
        progressTruyenHayNhat = root.findViewById(R.id.progressTruyenHayNhat);
        initDataListTruyenHayNhat(root);
        showResultTruyenHayNhat();
    }

    /**
     * An empty list hides the shelf body. The list-all link is rewired on every call and opens
     * BookRelatedActivity for CATEGORY_DAUTU with topType star and the title_truyen title.
     */
    private void showResultTruyenHayNhat() {
        if (CollectionUtils.isEmpty(dataListTruyenHayNhat)) {
            layoutTruyenHayNhat.setVisibility(View.GONE);
        } else {
            recyclerViewTruyenHayNhatAdapter.setDataList(dataListTruyenHayNhat);
            recyclerViewTruyenHayNhatAdapter.notifyDataSetChanged();
            layoutTruyenHayNhat.setVisibility(View.VISIBLE);
        }

        layoutTatCaTruyen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(CATEGORY_DAUTU));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_truyen"));
                            bundle.putString("topType", TopTypeEnum.star.name());

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Each shelf uses a two-row horizontal grid and a FavouriteAdapter over its static list, and
     * restores the scroll state saved by onPause.
     */
    private void initDataListTruyenHayNhat(View root) {
        recyclerViewTruyenHayNhat = root.findViewById(R.id.recyclerViewTruyen);

        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, RecyclerView.HORIZONTAL, false);
        recyclerViewTruyenHayNhat.setLayoutManager(layoutManager);

        recyclerViewTruyenHayNhatAdapter = new FavouriteAdapter(activity, dataListTruyenHayNhat, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewTruyenHayNhat.setAdapter(recyclerViewTruyenHayNhatAdapter);

        recyclerViewLayoutManagerTruyenHayNhat = recyclerViewTruyenHayNhat.getLayoutManager();
        try {
            if (recyclerViewStateTruyenHayNhat != null) {
                recyclerViewLayoutManagerTruyenHayNhat.onRestoreInstanceState(recyclerViewStateTruyenHayNhat);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shelf fetch, the same for all five: answer the callback at once when the shelf is disabled
     * in HomeSettingService or already holds books; otherwise try the cache with Const.SEVEN_DAY
     * and, on a miss, query searchBookMostStar for the shelf's categories and cache the rows, then
     * append them and record the last document. The finally block hides the spinner and sends the
     * callback that starts the next shelf.
     */
    private void fetchDataListTruyenHayNhat(Handler callback) {
        // The disabled check comes first, so a hidden shelf never shows its spinner or starts a
        // thread.
        if (!HomeSettingService.getEnableHome1()) {
            callback.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListTruyenHayNhat)) {
            callback.sendMessage(new Message());
            return;
        }

        progressTruyenHayNhat.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(getActivity());
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageTruyenHayNhat = 1;

                    // Each shelf pairs one cache key with one category list; a key shared by two
                    // shelves would let one shelf's cached rows appear in the other.
                    Page<Book> resp = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_DAUTU", Const.SEVEN_DAY, new TypeToken<List<Book>>() {
                    });
                    if (resp == null) {
                        resp = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null, CATEGORY_DAUTU, pageTruyenHayNhat, getPageSize(), lastTruyenHayNhat);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_DAUTU", resp.getRows());
                    }

                    addDataItem(dataListTruyenHayNhat, resp.getRows(), false);

                    if (resp.getRows().size() > 0) {
                        // Stored per shelf and static; set only from a non-empty page and passed
                        // as the last argument of the next search.
                        lastTruyenHayNhat = resp.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        recyclerViewTruyenHayNhatAdapter.notifyDataSetChanged();
                        showResultTruyenHayNhat();
                        progressTruyenHayNhat.setVisibility(View.GONE);
                    }, 0);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressTruyenHayNhat);
                    callback.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * Binds the shelf fed by CATEGORY_TAICHINH, following the same steps as initTruyenHayNhat.
     */
    private void initKinhTe(View root) {
        layoutTatCaKinhTe = root.findViewById(R.id.layoutTatCaKinhTe);
        layoutKinhTe = root.findViewById(R.id.layoutKinhTe);
        progressKinhTe = root.findViewById(R.id.progressKinhTe);
        initDataListKinhTe(root);
        showResultKinhTe();
    }

    /**
     * Its list-all link opens BookRelatedActivity for CATEGORY_TAICHINH with topType star and the
     * title_kinh_te title.
     */
    private void showResultKinhTe() {
        if (CollectionUtils.isEmpty(dataListKinhTe)) {
            layoutKinhTe.setVisibility(View.GONE);
        } else {
            recyclerViewKinhTeAdapter.setDataList(dataListKinhTe);
            recyclerViewKinhTeAdapter.notifyDataSetChanged();
            layoutKinhTe.setVisibility(View.VISIBLE);
        }

        layoutTatCaKinhTe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(CATEGORY_TAICHINH));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_kinh_te"));
                            bundle.putString("topType", TopTypeEnum.star.name());

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    private void initDataListKinhTe(View root) {
        recyclerViewKinhTe = root.findViewById(R.id.recyclerViewKinhTe);

        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, RecyclerView.HORIZONTAL, false);
        recyclerViewKinhTe.setLayoutManager(layoutManager);

        recyclerViewKinhTeAdapter = new FavouriteAdapter(activity, dataListKinhTe, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewKinhTe.setAdapter(recyclerViewKinhTeAdapter);

        recyclerViewLayoutManagerKinhTe = recyclerViewKinhTe.getLayoutManager();
        try {
            if (recyclerViewStateKinhTe != null) {
                recyclerViewLayoutManagerKinhTe.onRestoreInstanceState(recyclerViewStateKinhTe);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Gated by getEnableHome2; started from the callback of fetchDataListTruyenHayNhat and, once
     * finished, its message starts fetchDataListYHoc.
     */
    private void fetchDataListKinhTe(Handler callback) {
        if (!HomeSettingService.getEnableHome2()) {
            callback.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListKinhTe)) {
            callback.sendMessage(new Message());
            return;
        }

        progressKinhTe.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(getActivity());
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageKinhTe = 1;

                    Page<Book> resp = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_TAICHINH", Const.SEVEN_DAY, new TypeToken<List<Book>>() {
                    });
                    if (resp == null) {
                        // searchBookMostStar receives CATEGORY_TAICHINH, page 1, the device page
                        // size and this shelf's stored snapshot.
                        resp = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null, CATEGORY_TAICHINH, pageKinhTe, getPageSize(), lastKinhTe);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_TAICHINH", resp.getRows());
                    }

                    addDataItem(dataListKinhTe, resp.getRows(), false);

                    if (resp.getRows().size() > 0) {
                        lastKinhTe = resp.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        recyclerViewKinhTeAdapter.notifyDataSetChanged();
                        showResultKinhTe();
                        progressKinhTe.setVisibility(View.GONE);
                    }, 0);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressKinhTe);
                    callback.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * Binds the shelf fed by CATEGORY_KHOINGHIEP, following the same steps as initTruyenHayNhat.
     */
    private void initYHoc(View root) {
        layoutTatCaYHoc = root.findViewById(R.id.layoutTatCaYHoc);
        layoutYHoc = root.findViewById(R.id.layoutYHoc);
        progressYHoc = root.findViewById(R.id.progressYHoc);
        initDataListYHoc(root);
        showResultYHoc();
    }

    /**
     * Its list-all link opens BookRelatedActivity for CATEGORY_KHOINGHIEP with topType star and
     * the title_y_hoc title.
     */
    private void showResultYHoc() {
        if (CollectionUtils.isEmpty(dataListYHoc)) {
            layoutYHoc.setVisibility(View.GONE);
        } else {
            recyclerViewYHocAdapter.setDataList(dataListYHoc);
            recyclerViewYHocAdapter.notifyDataSetChanged();
            layoutYHoc.setVisibility(View.VISIBLE);
        }

        layoutTatCaYHoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(CATEGORY_KHOINGHIEP));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_y_hoc"));
                            bundle.putString("topType", TopTypeEnum.star.name());

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    private void initDataListYHoc(View root) {
        recyclerViewYHoc = root.findViewById(R.id.recyclerViewYHoc);

        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, RecyclerView.HORIZONTAL, false);
        recyclerViewYHoc.setLayoutManager(layoutManager);

        recyclerViewYHocAdapter = new FavouriteAdapter(activity, dataListYHoc, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewYHoc.setAdapter(recyclerViewYHocAdapter);

        recyclerViewLayoutManagerYHoc = recyclerViewYHoc.getLayoutManager();
        try {
            if (recyclerViewStateYHoc != null) {
                recyclerViewLayoutManagerYHoc.onRestoreInstanceState(recyclerViewStateYHoc);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Gated by getEnableHome3; third in the chain, and its finishing message starts
     * fetchDataListVanHocTrongNuoc.
     */
    private void fetchDataListYHoc(Handler callback) {
        if (!HomeSettingService.getEnableHome3()) {
            callback.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListYHoc)) {
            callback.sendMessage(new Message());
            return;
        }

        progressYHoc.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(getActivity());
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageYHoc = 1;

                    Page<Book> resp = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_KHOINGHIEP", Const.SEVEN_DAY, new TypeToken<List<Book>>() {
                    });
                    if (resp == null) {
                        resp = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null, CATEGORY_KHOINGHIEP, pageYHoc, getPageSize(), lastYHoc);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_KHOINGHIEP", resp.getRows());
                    }

                    addDataItem(dataListYHoc, resp.getRows(), false);

                    if (resp.getRows().size() > 0) {
                        lastYHoc = resp.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        recyclerViewYHocAdapter.notifyDataSetChanged();
                        showResultYHoc();
                        progressYHoc.setVisibility(View.GONE);
                    }, 0);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressYHoc);
                    callback.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * Binds the shelf fed by CATEGORY_BAIHOCKINHDOANH, following the same steps as
     * initTruyenHayNhat.
     */
    private void initVanHocTrongNuoc(View root) {
        layoutTatCaVanHocTrongNuoc = root.findViewById(R.id.layoutTatCaVanHocTrongNuoc);
        layoutVanHocTrongNuoc = root.findViewById(R.id.layoutVanHocTrongNuoc);
        progressVanHocTrongNuoc = root.findViewById(R.id.progressVanHocTrongNuoc);
        initDataListVanHocTrongNuoc(root);
        showResultVanHocTrongNuoc();
    }

    /**
     * Its list-all link opens BookRelatedActivity for CATEGORY_BAIHOCKINHDOANH with topType star
     * and the title_van_hoc_trong_nuoc title.
     */
    private void showResultVanHocTrongNuoc() {
        if (CollectionUtils.isEmpty(dataListVanHocTrongNuoc)) {
            layoutVanHocTrongNuoc.setVisibility(View.GONE);
        } else {
            recyclerViewVanHocTrongNuocAdapter.setDataList(dataListVanHocTrongNuoc);
            recyclerViewVanHocTrongNuocAdapter.notifyDataSetChanged();
            layoutVanHocTrongNuoc.setVisibility(View.VISIBLE);
        }

        layoutTatCaVanHocTrongNuoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(CATEGORY_BAIHOCKINHDOANH));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_van_hoc_trong_nuoc"));
                            bundle.putString("topType", TopTypeEnum.star.name());

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    private void initDataListVanHocTrongNuoc(View root) {
        recyclerViewVanHocTrongNuoc = root.findViewById(R.id.recyclerViewVanHocTrongNuoc);

        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, RecyclerView.HORIZONTAL, false);
        recyclerViewVanHocTrongNuoc.setLayoutManager(layoutManager);

        recyclerViewVanHocTrongNuocAdapter = new FavouriteAdapter(activity, dataListVanHocTrongNuoc, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewVanHocTrongNuoc.setAdapter(recyclerViewVanHocTrongNuocAdapter);

        recyclerViewLayoutManagerVanHocTrongNuoc = recyclerViewVanHocTrongNuoc.getLayoutManager();
        try {
            if (recyclerViewStateVanHocTrongNuoc != null) {
                recyclerViewLayoutManagerVanHocTrongNuoc.onRestoreInstanceState(recyclerViewStateVanHocTrongNuoc);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Gated by getEnableHome4; fourth in the chain, and its finishing message starts
     * fetchDataListVanHocNuocNgoai.
     */
    private void fetchDataListVanHocTrongNuoc(Handler callback) {
        if (!HomeSettingService.getEnableHome4()) {
            callback.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListVanHocTrongNuoc)) {
            callback.sendMessage(new Message());
            return;
        }

        progressVanHocTrongNuoc.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(getActivity());
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageVanHocTrongNuoc = 1;

                    Page<Book> resp = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_BAIHOCKINHDOANH", Const.SEVEN_DAY, new TypeToken<List<Book>>() {
                    });
                    if (resp == null) {
                        resp = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null, CATEGORY_BAIHOCKINHDOANH, pageVanHocTrongNuoc, getPageSize(), lastVanHocTrongNuoc);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_BAIHOCKINHDOANH", resp.getRows());
                    }

                    addDataItem(dataListVanHocTrongNuoc, resp.getRows(), false);

                    if (resp.getRows().size() > 0) {
                        lastVanHocTrongNuoc = resp.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        recyclerViewVanHocTrongNuocAdapter.notifyDataSetChanged();
                        showResultVanHocTrongNuoc();
                        progressVanHocTrongNuoc.setVisibility(View.GONE);
                    }, 0);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressVanHocTrongNuoc);
                    callback.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * Binds the shelf fed by CATEGORY_NHANSU, following the same steps as initTruyenHayNhat.
     */
    private void initVanHocNuocNgoai(View root) {
        layoutTatCaVanHocNuocNgoai = root.findViewById(R.id.layoutTatCaVanHocNuocNgoai);
        layoutVanHocNuocNgoai = root.findViewById(R.id.layoutVanHocNuocNgoai);
        progressVanHocNuocNgoai = root.findViewById(R.id.progressVanHocNuocNgoai);
        initDataListVanHocNuocNgoai(root);
        showResultVanHocNuocNgoai();
    }

    /**
     * Its list-all link opens BookRelatedActivity for CATEGORY_NHANSU with topType star and the
     * title_van_hoc_nuoc_ngoai title.
     */
    private void showResultVanHocNuocNgoai() {
        if (CollectionUtils.isEmpty(dataListVanHocNuocNgoai)) {
            layoutVanHocNuocNgoai.setVisibility(View.GONE);
        } else {
            recyclerViewVanHocNuocNgoaiAdapter.setDataList(dataListVanHocNuocNgoai);
            recyclerViewVanHocNuocNgoaiAdapter.notifyDataSetChanged();
            layoutVanHocNuocNgoai.setVisibility(View.VISIBLE);
        }

        layoutTatCaVanHocNuocNgoai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(CATEGORY_NHANSU));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_van_hoc_nuoc_ngoai"));
                            bundle.putString("topType", TopTypeEnum.star.name());

                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    private void initDataListVanHocNuocNgoai(View root) {
        recyclerViewVanHocNuocNgoai = root.findViewById(R.id.recyclerViewVanHocNuocNgoai);

        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2, RecyclerView.HORIZONTAL, false);
        recyclerViewVanHocNuocNgoai.setLayoutManager(layoutManager);

        recyclerViewVanHocNuocNgoaiAdapter = new FavouriteAdapter(activity, dataListVanHocNuocNgoai, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewVanHocNuocNgoai.setAdapter(recyclerViewVanHocNuocNgoaiAdapter);

        recyclerViewLayoutManagerVanHocNuocNgoai = recyclerViewVanHocNuocNgoai.getLayoutManager();
        try {
            if (recyclerViewStateVanHocNuocNgoai != null) {
                recyclerViewLayoutManagerVanHocNuocNgoai.onRestoreInstanceState(recyclerViewStateVanHocNuocNgoai);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Gated by getEnableHome5; last in the chain, and the plain Handler it receives has no
     * callback, so its finishing message is dropped.
     */
    private void fetchDataListVanHocNuocNgoai(Handler callback) {
        if (!HomeSettingService.getEnableHome5()) {
            callback.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListVanHocNuocNgoai)) {
            callback.sendMessage(new Message());
            return;
        }

        progressVanHocNuocNgoai.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo netInfo = getNetwork(getActivity());
                    if (netInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageVanHocNuocNgoai = 1;

                    Page<Book> resp = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_NHANSU", Const.SEVEN_DAY, new TypeToken<List<Book>>() {
                    });
                    if (resp == null) {
                        resp = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null, CATEGORY_NHANSU, pageVanHocNuocNgoai, getPageSize(), lastVanHocNuocNgoai);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_NHANSU", resp.getRows());
                    }

                    addDataItem(dataListVanHocNuocNgoai, resp.getRows(), false);

                    if (resp.getRows().size() > 0) {
                        lastVanHocNuocNgoai = resp.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        recyclerViewVanHocNuocNgoaiAdapter.notifyDataSetChanged();
                        showResultVanHocNuocNgoai();
                        progressVanHocNuocNgoai.setVisibility(View.GONE);
                    }, 0);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressVanHocNuocNgoai);
                    callback.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * Saves the scroll state of today and the five shelves into static fields for the next view,
     * then stops the slider; the reading-history, highlight and collection positions are not saved
     * here.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManagerToday != null) {
                recyclerViewStateToday = recyclerViewLayoutManagerToday.onSaveInstanceState();
            }
            if (recyclerViewLayoutManagerTruyenHayNhat != null) {
                recyclerViewStateTruyenHayNhat = recyclerViewLayoutManagerTruyenHayNhat.onSaveInstanceState();
            }
            if (recyclerViewLayoutManagerKinhTe != null) {
                recyclerViewStateKinhTe = recyclerViewLayoutManagerKinhTe.onSaveInstanceState();
            }
            if (recyclerViewLayoutManagerYHoc != null) {
                recyclerViewStateYHoc = recyclerViewLayoutManagerYHoc.onSaveInstanceState();
            }
            if (recyclerViewLayoutManagerVanHocTrongNuoc != null) {
                recyclerViewStateVanHocTrongNuoc = recyclerViewLayoutManagerVanHocTrongNuoc.onSaveInstanceState();
            }
            if (recyclerViewLayoutManagerVanHocNuocNgoai != null) {
                recyclerViewStateVanHocNuocNgoai = recyclerViewLayoutManagerVanHocNuocNgoai.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        // Removing the pending tick stops auto-advance while paused; onResume posts it again.
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    /**
     * Reapplies the home settings, reruns initChildViewData, whose fetches skip lists already
     * filled, and restarts the slider after SLIDER_INTREVAL_MILLIS.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            checkHomeSetting();
            initChildViewData();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        sliderHandler.postDelayed(sliderRunnable, SLIDER_INTREVAL_MILLIS);
    }

    /**
     * Puts the book at index 0 only when the service returns it, taking it from its earlier place
     * in the list; an empty result changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveSuggestionBookEvent event) {
        try {
            // The lookup runs on the single-thread pushedBookExecutor; only the list change and
            // notify are posted to the UI thread.
            pushedBookExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(Arrays.asList(event.getBookId()));
                        if (!CollectionUtils.isEmpty(books)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // remove(Object) compares by Book.equals, so an earlier entry
                                    // is taken out only when it equals the fetched object; the
                                    // fetched book is then inserted at index 0.
                                    dataListToday.remove(books.get(0));
                                    dataListToday.add(0, books.get(0));
                                    recyclerViewTodayAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Fired by the one-shot Timer in fetchDataListToday, and handled on a background thread: it
     * tries LAST_DATA_SUGGESTION with Const._5_MINUTES and, on a miss, reads up to
     * Const.PAGE_SIZE_5 suggestions newer than now minus Const.TWO_DAY, fetches their books and
     * caches them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFetchSuggestionBookEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Page<Book> resp = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_SUGGESTION", Const._5_MINUTES, new TypeToken<List<Book>>() {
                        });
                        if (resp == null) {
                            // The third argument is a cut-off timestamp Const.TWO_DAY before now,
                            // computed from System.currentTimeMillis().
                            Page<RealmSuggestionBook> suggestionBooks = new SuggestionBookRepository(MyApplication.getAppContext().getApplicationContext()).getAll(0, Const.PAGE_SIZE_5, System.currentTimeMillis() - Const.TWO_DAY);
                            if (!CollectionUtils.isEmpty(suggestionBooks.getRows())) {
                                // The ids pass through a Set, which removes duplicates but gives
                                // the request no defined order.
                                List<String> bookIds = new ArrayList<>(suggestionBooks.getRows().stream().map(book -> book.getId()).collect(Collectors.toSet()));
                                List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(bookIds);
                                resp = new Page<Book>(books, 0, Const.PAGE_SIZE_5, 0L);
                                BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_SUGGESTION", resp.getRows());
                            } else {
                                // With no recent suggestions an empty page is used and nothing is
                                // cached, so the repository is read again on the next event.
                                resp = new Page<Book>(new ArrayList<Book>(), 0, Const.PAGE_SIZE_5, 0L);
                            }
                        }

                        // addDataItem with addFirst inserts each row at index 0 in turn, so rows
                        // [a, b, c] end up as c, b, a ahead of the existing books; rows already in
                        // the list are skipped.
                        if (!CollectionUtils.isEmpty(resp.getRows())) {
                            //Nhớ thêm vào đầu danh sách dataListToday
                            addDataItem(dataListToday, resp.getRows(), true);
                            // Only the notify is posted to the UI thread; the list itself was
                            // changed on this worker thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerViewTodayAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Refreshes reading history when initChildViewData posts this event; the Handler passed in
     * returns false and does nothing with the finishing message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFetchRecentBookEvent event) {
        try {
            initContinuousReading(root, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    return false;
                }
            }));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * EventBus delivery is active only between onStart and onStop, so events posted while stopped,
     * such as a late OnFetchRecentBookEvent or the suggestion timer, are not handled by this
     * fragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Adds the item unless the list is null or already contains it by equals; addFirst puts it at
     * index 0, otherwise at the end.
     */
    private void addDataItem(List<Book> dataList, Book item, boolean addFirst) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(item)) {
            return;
        }
        if (addFirst) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Applies the single-item rule to each element in order; with addFirst the inserted elements
     * end up reversed relative to items.
     */
    private void addDataItem(List<Book> dataList, List<Book> items, boolean addFirst) {
        for (Book e : items) {
            addDataItem(dataList, e, addFirst);
        }
    }

    /**
     * Same rule for collections; it is called only from the main-thread block in
     * fetchDataListCollection.
     */
    private void addCollectionItem(List<Collection> dataList, Collection item, boolean addFirst) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(item)) {
            return;
        }
        if (addFirst) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    private void addCollectionItem(List<Collection> dataList, List<Collection> items, boolean addFirst) {
        for (Collection e : items) {
            addCollectionItem(dataList, e, addFirst);
        }
    }

    /**
     * Posts the hide to the UI thread; any exception, such as a NullPointerException when activity
     * is null, is swallowed without logging.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 16 items on devices where R.bool.isTablet is true, otherwise 10. getResources throws
     * IllegalStateException when the fragment is not attached, and that case also falls back to
     * 10.
     */
    private int getPageSize() {
        try {
            if (getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_16;
            } else {
                return Const.PAGE_SIZE_10;
            }
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    /**
     * Sets move-to-top visibility after each scroll: hidden at the very top, hidden while
     * UIUtils.isVisible reports layoutShowExtend on screen, shown otherwise.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false when the view is already at its top.
            boolean canScrollUp = scrollView.canScrollVertically(-1);
            if (!canScrollUp) {
                btnMoveToTop.setVisibility(View.GONE);
                return;
            }

            LinearLayout mainLayout = root.findViewById(R.id.layoutShowExtend);
            boolean isDisplay = UIUtils.isVisible(root, mainLayout);
            if (isDisplay) {
                btnMoveToTop.setVisibility(View.GONE);
                return;
            }

            btnMoveToTop.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the download bottom sheet for the file carried by the event; the cast requires the
     * host to be a FragmentActivity, and any failure is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadingFileReadyEvent event) {
        try {
            DownloadItemBottomDialog downloadItemBottomDialog = new DownloadItemBottomDialog(activity, event.getDownloadingFile());
            downloadItemBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "downloadItemBottomDialog");
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkShowAds(View root) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        checkShowAdsItems(root, R.id.adViewContainer1, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME1"));
        checkShowAdsItems(root, R.id.adViewContainer2, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME2"));
        checkShowAdsItems(root, R.id.adViewContainer3, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME3"));
        checkShowAdsItems(root, R.id.adViewContainer4, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME4"));
        checkShowAdsItems(root, R.id.adViewContainer5, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME5"));
        checkShowAdsItems(root, R.id.adViewContainer6, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME6"));
    }

    /**
     * Hides the slot's parent for registered subscribers or when the setting is off; otherwise
     * shows it and sets up a banner. The parent must be a LinearLayout, or the cast throws
     * ClassCastException.
     */
    private void checkShowAdsItems(View root, int adContainerId, boolean show) {
        boolean hasRegistered = SubscriptionPlanService.hasRegistered();
        FrameLayout adViewContainer = root.findViewById(adContainerId);
        LinearLayout parent = (LinearLayout) adViewContainer.getParent();

        if (hasRegistered || !show) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            // Collapsible banners are the default; the SETTING_ENABLE_COLLAPSIBLE_ADS_HOME_SCREEN
            // value replaces it only when that key exists.
            Boolean ENABLE_COLLAPSIBLE_ADS = true;
            if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_HOME_SCREEN")) {
                ENABLE_COLLAPSIBLE_ADS = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_HOME_SCREEN");
            }
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(activity, adViewContainer, ENABLE_COLLAPSIBLE_ADS);
            bannerAdsInstance.setup();
        }
    }
}
