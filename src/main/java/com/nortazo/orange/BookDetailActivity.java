/*
 * Shows one book's detail screen and starts its reading, download, favourite, share and collection
 * actions. onCreate takes the book from the intent or the state store and swaps in a downloaded
 * copy when one exists. init then binds the views, showResult fills them, and the check methods
 * wire the buttons, while a background check may refresh an ongoing story's chapters. Disk and
 * network work runs on new threads and returns to the main thread through runOnUiThread or
 * main-looper Handlers. Opening a book goes through an ads decision that ends in
 * OnShowRewardAdsDoneEvent, whose subscriber calls openBook or openBookChapter; these reuse or
 * download the file and report through a Handler. The book, favouriteId and downloadedId fields
 * are shared by listeners, worker threads and the EventBus subscribers.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookSource;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.File;
import com.nortazo.orange.model.FileExt;
import com.nortazo.orange.model.MessageUtils;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.ReadingStatus;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.RealmFavouriteBook;
import com.nortazo.orange.model.RealmReadingBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserCollectionBook;
import com.nortazo.orange.model.UserFavouriteBook;
import com.nortazo.orange.model.ads.FullscreenAdsEnum;
import com.nortazo.orange.model.download.DownloadConfigItem;
import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.model.download.DownloadingFile;
import com.nortazo.orange.model.download.RealmDownloadingFile;
import com.nortazo.orange.model.dynamiclinks.PathEnum;
import com.nortazo.orange.model.event.OnAddBookToCollectionEvent;
import com.nortazo.orange.model.event.OnAddFavouriteBookEvent;
import com.nortazo.orange.model.event.OnAskShowRewardAdsEvent;
import com.nortazo.orange.model.event.OnBookContentShowMenuEvent;
import com.nortazo.orange.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.orange.model.event.OnDeleteBookToCollectionEvent;
import com.nortazo.orange.model.event.OnDownloadedFileDeletedEvent;
import com.nortazo.orange.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.orange.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.orange.model.event.OnNewDownloadingFileEvent;
import com.nortazo.orange.model.event.OnOpenBookEvent;
import com.nortazo.orange.model.event.OnOpenBookFailedEvent;
import com.nortazo.orange.model.event.OnOpenChapterEvent;
import com.nortazo.orange.model.event.OnRestartR23HelperEvent;
import com.nortazo.orange.model.event.OnRestartR23ServerEvent;
import com.nortazo.orange.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.orange.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.orange.model.event.OnShowRewardAdsDoneEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.orange.model.event.OnTranslateEvent;
import com.nortazo.orange.model.event.OnUpdateChapterEvent;
import com.nortazo.orange.model.event.OnUpdateLastReadBookDataEvent;
import com.nortazo.orange.model.ui.UIItemSize;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.repository.FavouriteBookRepository;
import com.nortazo.orange.repository.ReadingBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.orange.ui.activity.bookdetail.BookDownloadedBottomDialog;
import com.nortazo.orange.ui.activity.bookdetail.BookNameDialog;
import com.nortazo.orange.ui.activity.bookdetail.BookOtherInfoBottomDialog;
import com.nortazo.orange.ui.activity.bookdetail.DownloadItemBottomDialog;
import com.nortazo.orange.ui.activity.bookdetail.DownloadItemDialogDismissListener;
import com.nortazo.orange.ui.activity.bookdetail.ShareBottomDialog;
import com.nortazo.orange.ui.activity.bookdetail.ShareDialogDismissListener;
import com.nortazo.orange.ui.activity.bookdetail.category.normal.MiniCategoryAdapter;
import com.nortazo.orange.ui.activity.bookdetail.collection.AddCollectionDialog;
import com.nortazo.orange.ui.activity.bookdetail.page.PagerAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.FullscreenAdsUtils;
import com.nortazo.orange.utils.HtmlUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LabelBookTypeUtils;
import com.nortazo.orange.utils.LabelHotUtils;
import com.nortazo.orange.utils.LabelStatusUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.Normalizer;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.RewardAdsProgressDialogUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.Tooltip;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;

public class BookDetailActivity extends NoInternetBarActivity implements DownloadItemDialogDismissListener, ShareDialogDismissListener {

    /**
     * 300 * 1000 gives 300000 ms. openBook and openBookChapter wait this long and then treat a
     * progress dialog that is still showing as a timed-out open.
     */
    public static final int OPEN_BOOK_TIMEOUT_MILLIS = 300 * 1000; // 300s

    /**
     * Message.what codes for the Handlers passed to checkUpdateBookOrNot and BookHelper.openFile.
     * Only WHEN_DONE_SUCCESS counts as success. The open handlers treat every other value,
     * WHEN_DONE_FAIL included, as a failure, and they give a what of 2 one extra step of its own.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;

    /**
     * Holds this activity so the many anonymous listeners and runnables can reach it, since inside
     * them "this" means the inner object.
     */
    private Activity activity;
    private Book book;
    private ClipboardManager clipboard;

    /**
     * Read from the "fromChartScreen" extra and false when the extra is absent. When true, the
     * favourite and download counts are shown from the book's primary statistic, and open-count
     * increments are written back to it, instead of the plain statistic.
     */
    private boolean fromChartScreen = false;
    /**
     * Id of the signed-in user's remote favourite record for this book; null or blank means not a
     * favourite. Background threads write it and the favourite click listener reads it on the main
     * thread, so volatile makes the latest write visible there.
     */
    private volatile String favouriteId;
    /**
     * Set to the book id once checkDownload finds the book in the downloaded store. Blank sends
     * the download button down the start-or-resume path, and non-blank sends it to the
     * downloaded-book dialog. Only OnDownloadedFileDeletedEvent clears it.
     */
    private volatile String downloadedId;
    private FavouriteBookRepository favouriteRepository;

    //Layout
    public ImageView btnClose;
    private ImageView coverBackground;
    private LinearLayout layoutInfo;
    private CardView cardViewImage;
    private RelativeLayout layoutImageInner;
    public ImageView imgCover;
    public TextView txtTitle;
    public TextView txtAuthor;
    public LinearLayout layoutFavourite;
    public TextView txtFavourite;
    public LinearLayout layoutDownload;
    public TextView txtDownload;
    public ImageView imgFullLabel;
    public CardView layoutLabelHot;
    public CardView layoutLabelStatus;
    public CardView layoutIconType;
    public CardView layoutMoreInfo;
    public LinearLayout layoutDocSach;
    public TextView txtDocSach;
    public LinearLayout layoutClose;
    public LinearLayout layoutShare;
    public ImageView btnShare;
    public LinearLayout layoutGuide;
    public ImageView btnGuide;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private PagerAdapter pagerAdapter;
    private RecyclerView recyclerViewCategory;
    /**
     * Filled once by prepareCategoryList and then handed to MiniCategoryAdapter, which shows the
     * category chips.
     */
    private List<Category> dataListCategory = new ArrayList<>();
    private MiniCategoryAdapter recyclerViewAdapterCategory;

    /**
     * Shared by doShare, openBook and openBookChapter. Each assigns a new dialog here, so later
     * dismiss and isShowing calls act on whichever dialog was created last.
     */
    private AlertDialog progressDialog;

    /**
     * Assigned on the worker threads of openBook and openBookChapter just before they save the
     * reading flags for the book.
     */
    private StateRepository stateRepository;

    /**
     * Static, so the reference outlives this activity instance. The OnDownloadingFileReadyEvent
     * handler dismisses any earlier dialog before it assigns and shows a new one.
     */
    private static DownloadItemBottomDialog downloadItemBottomDialog;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_detail);
        activity = this;
        // Runs before any view is sized, so that phones are already locked to portrait when resize
        // measures the screen width.
        adjustOrientation();
        favouriteRepository = new FavouriteBookRepository(MyApplication.getAppContext().getApplicationContext());
        clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        Bundle bundle = getIntent().getExtras();
        // A "book" extra carries the whole book as JSON. Otherwise a "bookId" extra only chooses
        // the branch that parses the book JSON saved in the state store under LAST_BOOK_NAVIGATE;
        // the bookId value itself is never read.
        if (bundle.containsKey("book")) {
            book = JsonUtils.jsonToObject(bundle.containsKey("book") ? (String) bundle.get("book") : null, new TypeToken<Book>() {
            });
        } else if (bundle.containsKey("bookId")) {
            book = JsonUtils.jsonToObject(new StateRepository(MyApplication.getAppContext().getApplicationContext()).getValueById("LAST_BOOK_NAVIGATE"), new TypeToken<Book>() {
            });
        }
        if (bundle.containsKey("fromChartScreen")) {
            fromChartScreen = bundle.getBoolean("fromChartScreen", false);
        }
        // When the book has been downloaded, its stored JSON replaces the passed book, so the
        // stored offline flag and local file fields decide how openBook loads it. Otherwise the
        // offline flags are cleared so that files are fetched, and a blocked book closes the
        // screen.
        final Optional<Book> opt = checkOffline(book.getId());
        if (opt.isPresent()) {
            book = opt.get();
        } else {
            unMarkOffline();
            checkIsBlocked();
        }
        init(activity, savedInstanceState);
        // Runs after init, so the screen first renders the book it was given. The Handler is
        // created on the main thread, so the callback and the chapter update event run there. Only
        // WHEN_DONE_SUCCESS posts OnUpdateChapterEvent, sticky, since the table of contents may
        // start listening only after it.
        checkUpdateBookOrNot(
                book, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == WHEN_DONE_SUCCESS) {
                            EventBusUtils.postSticky(new OnUpdateChapterEvent(book.getId(), book.getChapters()));
                        }
                        return false;
                    }
                }));
    }

    /**
     * Checks that the downloaded-books store has the id, then parses the stored book JSON. Returns
     * an empty Optional when the id is absent or the record lookup finds nothing.
     */
    private Optional<Book> checkOffline(String bookId) {
        final DownloadedBookRepository repository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
        if (repository.isExists(bookId)) {
            Optional<RealmDownloadedBook> opt = repository.getById(bookId);
            if (opt.isPresent()) {
                return Optional.of(JsonUtils.jsonToObject(opt.get().getBookData(), new TypeToken<Book>() {
                }));
            }
        }
        return Optional.empty();
    }

    /**
     * Only checks that the id exists in the downloaded store, without reading the record.
     * checkShowDownloadHint uses it to skip the download tooltip for books already saved.
     */
    private boolean isOffline(String bookId) {
        final DownloadedBookRepository repository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
        if (repository.isExists(bookId)) {
            return true;
        }
        return false;
    }

    /**
     * Tablets keep their default orientation. That is why resize and resizeTopLayout check
     * isLandscape only on tablets.
     */
    private void adjustOrientation() {
        if (!UIUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Every caller must set the book field first, because PagerAdapter, initCategory, showResult
     * and the check methods all read it. The views are bound before any of them run, since each
     * one writes to those fields.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        //Assign Layouts
        layoutInfo = activity.findViewById(R.id.layoutInfo);
        coverBackground = activity.findViewById(R.id.coverBackground);
        layoutImageInner = activity.findViewById(R.id.layoutImageInner);
        cardViewImage = activity.findViewById(R.id.cardViewImage);
        imgCover = activity.findViewById(R.id.imgCover);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtAuthor = activity.findViewById(R.id.txtAuthor);
        layoutFavourite = activity.findViewById(R.id.layoutFavourite);
        txtFavourite = activity.findViewById(R.id.txtFavourite);
        layoutDownload = activity.findViewById(R.id.layoutDownload);
        txtDownload = activity.findViewById(R.id.txtDownload);
        imgFullLabel = activity.findViewById(R.id.imgFullLabel);
        layoutLabelHot = activity.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = activity.findViewById(R.id.layoutLabelStatus);
        layoutIconType = activity.findViewById(R.id.layoutIconType);
        layoutMoreInfo = activity.findViewById(R.id.layoutMoreInfo);
        layoutDocSach = activity.findViewById(R.id.layoutDocSach);
        txtDocSach = activity.findViewById(R.id.txtDocSach);
        layoutClose = activity.findViewById(R.id.layoutClose);
        btnClose = activity.findViewById(R.id.btnClose);
        layoutShare = activity.findViewById(R.id.layoutShare);
        btnShare = activity.findViewById(R.id.btnShare);
        layoutGuide = activity.findViewById(R.id.layoutGuide);
        btnGuide = activity.findViewById(R.id.btnGuide);
        tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);
        // The adapter receives the book object held at this moment. Assigning a new book to the
        // field later does not change the object passed here, so the chapter refresh reaches the
        // pages through the sticky OnUpdateChapterEvent.
        pagerAdapter = new PagerAdapter(this, book);
        viewPager.setAdapter(pagerAdapter);
        // Leaves the pager out of the saved instance state, so a recreated activity builds its
        // pages from the book again instead of restoring old ones.
        viewPager.setSaveEnabled(false);

        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        // Each tab's title comes from pagerAdapter.getTitle at the same position. attach() links
        // the tabs to the pager and builds the tabs at once.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
                tabLayout,
                viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(pagerAdapter.getTitle(position));
                    }
                }
        );
        tabLayoutMediator.attach();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // finish is wrapped so that an exception while closing is only logged instead of
                // crashing the screen.
                try {
                    finish();
                } catch (Exception exception) {
                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                }
            }
        });

        //Category
        initCategory(activity);

        //Show result
        showResult();
        // Each branch of checkFavourite ends by calling checkDownload, so the download button is
        // also set up through this call.
        checkFavourite(activity);
        checkShareChooser();
        checkGuide();
        checkShowDownloadHint();
        checkShowMoreInfo();
    }

    /**
     * Does nothing when the book is null. Any exception inside is logged and stops the filling at
     * that point, so the views after the failing step keep their layout defaults.
     */
    private void showResult() {
        if (book != null) {
            try {
                //title
                if (book.getName() != null) {
                    // Example: name "A" with alt name "B" shows "A\n(B)". A blank alt name adds
                    // nothing, so only "A" is shown.
                    txtTitle.setText(book.getName() + (StringUtils.isNotBlank(book.getAltName()) ? "\n(" + book.getAltName() + ")" : ""));
                    // After each layout pass, checks if the title's last line is ellipsized. Only
                    // then does a tap on the title open BookNameDialog with the full name. The
                    // listener is never removed, so it runs on every later layout as well.
                    txtTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                Layout layout = txtTitle.getLayout();
                                if (layout != null) {
                                    int lines = layout.getLineCount();
                                    if (lines > 0) {
                                        // getEllipsisCount gives how many characters were cut from
                                        // that line. lines is at least 1 here, so lines - 1 is a
                                        // valid line index.
                                        int ellipsisCount = layout.getEllipsisCount(lines - 1);
                                        if (ellipsisCount > 0) {
                                            txtTitle.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AlphaAnimationUtils.start(v);
                                                    BookNameDialog bottomSheetDialog = new BookNameDialog(activity, book);
                                                    bottomSheetDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookNameDialog");
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                            }
                        }
                    });
                    txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            PopupMenu popup = new PopupMenu(activity, txtTitle);
                            popup.getMenuInflater().inflate(R.menu.touch_options_menu, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (menuItem.getItemId() == R.id.btnCopy) {
                                        // Copies only the main name; the alt name shown in the
                                        // title is left out.
                                        ClipData clip = ClipData.newPlainText("name", book.getName());
                                        clipboard.setPrimaryClip(clip);
                                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_name") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                                    }
                                    return true;
                                }
                            });
                            popup.show();
                            // Returning true consumes the long press, so a click listener on the
                            // same view does not also fire when the finger lifts.
                            return true;
                        }
                    });
                } else {
                    txtTitle.setText("");
                }

                //author
                if (book.getAuthor() != null) {
                    txtAuthor.setText(book.getAuthor().getName());
                    txtAuthor.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            PopupMenu popup = new PopupMenu(activity, txtAuthor);
                            popup.getMenuInflater().inflate(R.menu.touch_options_menu, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (menuItem.getItemId() == R.id.btnCopy) {
                                        ClipData clip = ClipData.newPlainText("author", book.getAuthor().getName());
                                        clipboard.setPrimaryClip(clip);
                                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_author") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                                    }
                                    return true;
                                }
                            });
                            popup.show();
                            // Returning false leaves the long press unconsumed, unlike the title's
                            // listener, so the author click listener set below can still run when
                            // the finger lifts.
                            return false;
                        }
                    });
                } else {
                    txtAuthor.setText("");
                }

                //Cover
                try {
                    // Glide shows the placeholder while the image loads, the error drawable when
                    // loading fails, and the fallback when the cover URL is null.
                    Glide.with(getApplicationContext())
                            .load(BookCoverUtils.getCoverUrl(book))
                            .apply(GlideConst.defaultRequestOptions())
                            .centerCrop()
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(imgCover);
                } catch (Exception exception) {
                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                }

                //background
                Glide.with(activity.getApplicationContext())
                        .load(BookCoverUtils.getCoverUrl(book))
                        .transform(new BlurTransformation(25, 1))
                        .apply(GlideConst.defaultRequestOptions())
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(coverBackground);

                // When the statistic or its count is missing, the text shows "0" instead of
                // calling the formatter with null.
                if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                    txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
                } else {
                    txtFavourite.setText("0");
                }

                if (book.getStatistic() != null && book.getStatistic().getDownloadCount() != null) {
                    txtDownload.setText(NumberUtils.formatViewCount(book.getStatistic().getDownloadCount()));
                } else {
                    txtDownload.setText("0");
                }

                // Runs after the plain counts, so on chart screens it overwrites both texts with
                // the primary statistic, falling back to "0" the same way.
                if (fromChartScreen) {
                    if (book.getPrimaryStatistic() != null && book.getPrimaryStatistic().getFavoriteCount() != null) {
                        txtFavourite.setText(NumberUtils.formatViewCount(book.getPrimaryStatistic().getFavoriteCount()));
                    } else {
                        txtFavourite.setText("0");
                    }

                    if (book.getPrimaryStatistic() != null && book.getPrimaryStatistic().getDownloadCount() != null) {
                        txtDownload.setText(NumberUtils.formatViewCount(book.getPrimaryStatistic().getDownloadCount()));
                    } else {
                        txtDownload.setText("0");
                    }
                }

                // The Full label shows only for a story_epub whose status equals "Full", ignoring
                // case. Every other type, or any other status, hides it.
                if (BookType.story_epub == book.getBookType()) {
                    if ("Full".equalsIgnoreCase(book.getStatus())) {
                        imgFullLabel.setVisibility(View.VISIBLE);
                    } else {
                        imgFullLabel.setVisibility(View.GONE);
                    }
                } else {
                    imgFullLabel.setVisibility(View.GONE);
                }

                // Sets the first label by book type; summary_epub and every other type share the
                // read-book text. Later, onResume runs checkDocSachTitle, which may switch it to a
                // continue label.
                if (BookType.story_epub == book.getBookType()) {
                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_story"));
                } else if (BookType.audio == book.getBookType()) {
                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_listen_audio"));
                } else if (BookType.comic == book.getBookType()) {
                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_comic"));
                } else if (BookType.summary_epub == book.getBookType()) {
                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_book"));
                } else {
                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_book"));
                }

                // Sends the read tap through the ads decision. Each branch that opens the book
                // does so by posting OnShowRewardAdsDoneEvent with only BOOK_ID in its extras. Its
                // subscriber finds no CHAPTER key there, so it calls openBook.
                layoutDocSach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The button is disabled only while this handler runs. The finally
                            // block enables it again after every path, including the early
                            // returns.
                            layoutDocSach.setEnabled(false);
                            AlphaAnimationUtils.start(v);
                            Map<String, String> extras = new HashMap<>();
                            extras.put("BOOK_ID", book.getId());
                            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                                return;
                            }
                            if (SubscriptionPlanService.hasRegistered()) {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                                return;
                            }

                            // FullscreenAdsUtils.random picks the ad kind. none opens the book at
                            // once, and both reward kinds ask first through
                            // OnAskShowRewardAdsEvent. interstitial posts
                            // OnShowInterstitialAdsEvent with no chapter. Any other value posts
                            // nothing.
                            FullscreenAdsEnum selected = FullscreenAdsUtils.random();
                            if (FullscreenAdsEnum.none.equals(selected)) {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                                return;
                            }

                            if (FullscreenAdsEnum.reward.equals(selected) || FullscreenAdsEnum.reward_interstitial.equals(selected)) {
                                EventBusUtils.post(new OnAskShowRewardAdsEvent(activity, selected, book.getId()));
                                return;
                            }

                            if (FullscreenAdsEnum.interstitial.equals(selected)) {
                                EventBusUtils.post(OnShowInterstitialAdsEvent.from(book.getId(), null));
                            }
                        } catch (Exception exception) {
                            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                        } finally {
                            layoutDocSach.setEnabled(true);
                        }
                    }
                });

                txtAuthor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlphaAnimationUtils.start(v);
                        // The author branch runs on a new thread, so the state save and
                        // startActivity below run off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A blank author description opens BookRelatedActivity listing
                                    // the author's books, with the author id sent as a one-element
                                    // JSON list. Otherwise the author JSON is saved under
                                    // LAST_AUTHOR_NAVIGATE and AuthorDetailActivity opens with the
                                    // author id.
                                    if (StringUtils.isBlank(book.getAuthor().getDescription())) {
                                        Bundle extras = new Bundle();
                                        extras.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                        extras.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(book.getAuthor().getId())));
                                        extras.putString("relatedNote", book.getAuthor().getName());
                                        Intent intent = new Intent(activity, BookRelatedActivity.class);
                                        intent.putExtras(extras);
                                        activity.startActivity(intent);
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("authorId", book.getAuthor().getId());
                                        new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(book.getAuthor())));
                                        Intent intent = new Intent(activity, AuthorDetailActivity.class);
                                        intent.putExtras(bundle);
                                        activity.startActivity(intent);
                                    }
                                } catch (Exception exception) {
                                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                                }
                            }
                        }).start();
                    }
                });

                // resize fixes the cover size first, because resizeLayout derives the info block
                // height from the cover height it returns.
                final UIItemSize uiSize = resize();
                resizeLayout(uiSize);

                LabelHotUtils.customizeLabelBookDetail(book, layoutLabelHot);
                LabelStatusUtils.customizeLabelBookDetail(book, layoutLabelStatus);
                LabelBookTypeUtils.customizeLabelBookDetail(book, layoutIconType);
            } catch (Exception exception) {
                Log.e("ORANGE", exception.getLocalizedMessage(), exception);
            }
        }
    }

    /**
     * Shows the blocked-book dialog and then finishes the activity 5000 ms later. The rest of
     * onCreate still runs, so the screen renders in the meantime. It is only called when no
     * downloaded copy was found.
     */
    private void checkIsBlocked() {
        try {
            if (book.isBlocked()) {
                AppDialog.showDialog(activity, "title_error_book_is_blocked", false, null);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    activity.finish();
                }, 5000L);
                return;
            }
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Clears the offline flag on the book and on every chapter. That makes openBook and
     * openBookChapter download the files instead of looking for local ones, since no local copy
     * exists for this book.
     */
    private void unMarkOffline() {
        try {
            book.setOffline(false);
            if (book.getChapters() != null) {
                for (Chapter chapter : book.getChapters()) {
                    chapter.setOffline(false);
                }
            }
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    private void initCategory(Activity activity) {
        recyclerViewCategory = activity.findViewById(R.id.recyclerViewCategory);
        // A grid with one row that scrolls horizontally, so the categories line up in a single
        // strip.
        NoCrashGridLayoutManager layoutManager
                = new NoCrashGridLayoutManager(activity, 1, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewCategory.setLayoutManager(layoutManager);
        prepareCategoryList();
        recyclerViewAdapterCategory = new MiniCategoryAdapter(activity, dataListCategory);
        recyclerViewCategory.setAdapter(recyclerViewAdapterCategory);
        // Posts the first category's id. An empty list makes get(0) throw, which is caught and
        // logged, so nothing is posted in that case.
        try {
            EventBusUtils.post(new OnSaveFavouriteCategoryEvent(dataListCategory.get(0).getId()));
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    private void prepareCategoryList() {
        // story_epub, summary_epub, audio, comic and poem show every supplement category. Any
        // other type shows only its single main category.
        if (BookType.story_epub == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.comic == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.poem == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else {
            dataListCategory.add(book.getCategory());
        }
    }

    /**
     * Refetches only a story_epub whose status equals the string compared below, ignoring case;
     * every other book gets WHEN_DONE_FAIL at once. A fetch time saved under LAST_BOOK_CACHE_TIME_
     * plus the book id, still inside the Const._1_HOUR * 24 window, also gives FAIL. When the
     * service returns an empty list no message is sent, and any exception sends FAIL.
     */
    private void checkUpdateBookOrNot(Book bookToCheck, Handler whenDone) {
        try {
            if (BookType.story_epub == bookToCheck.getBookType()) {
                if ("Đang ra".equalsIgnoreCase(bookToCheck.getStatus())) {
                    // The time is taken before the fetch but saved only after a successful one. So
                    // a failed fetch does not start a new window, and the next open tries again.
                    long nowInMilisec = System.currentTimeMillis();
                    final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    final String lastBookCacheTimeStateId = "LAST_BOOK_CACHE_TIME_" + bookToCheck.getId();
                    if (stateRepository.isExists(lastBookCacheTimeStateId)) {
                        Long lastBookCacheTime = Long.valueOf(stateRepository.getValueById(lastBookCacheTimeStateId));
                        // Example: a saved time of 1000 with now at 1000 + Const._1_HOUR * 24
                        // gives a difference equal to the window. Because the test is <=, the data
                        // still counts as fresh, and no fetch happens.
                        if ((nowInMilisec - lastBookCacheTime) <= Const._1_HOUR * 24) {
                            Message msg = new Message();
                            msg.what = WHEN_DONE_FAIL;
                            whenDone.sendMessage(msg);
                            return;
                        }
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                List<Book> news = searchService.getBooks(Arrays.asList(bookToCheck.getId()));
                                if (!CollectionUtils.isEmpty(news)) {
                                    // Replaces the shared book from the worker thread. The views
                                    // filled by showResult are not refreshed; only the handler's
                                    // sticky event carries the new chapters on.
                                    book = news.get(0);
                                    new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(new RealmState(lastBookCacheTimeStateId, String.valueOf(nowInMilisec)));
                                    Message msg = new Message();
                                    msg.what = WHEN_DONE_SUCCESS;
                                    whenDone.sendMessage(msg);
                                    return;
                                }
                            } catch (Exception exception) {
                                Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                                Message msg = new Message();
                                msg.what = WHEN_DONE_FAIL;
                                whenDone.sendMessage(msg);
                            }
                        }
                    }).start();
                } else {
                    Message msg = new Message();
                    msg.what = WHEN_DONE_FAIL;
                    whenDone.sendMessage(msg);
                }
            } else {
                Message msg = new Message();
                msg.what = WHEN_DONE_FAIL;
                whenDone.sendMessage(msg);
            }
        } catch (Exception exception) {
            Message msg = new Message();
            msg.what = WHEN_DONE_FAIL;
            whenDone.sendMessage(msg);
        }
    }

    /**
     * The reading store is checked on a new thread. The label is then set through the main looper
     * with zero delay, since views may be touched only on the main thread.
     */
    private void checkDocSachTitle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ReadingBookRepository repository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                // A book in the reading store gets a continue label: audio gets
                // continue-listening, and comic and every other type get continue-reading. A book
                // not in it gets the same first labels as showResult.
                if (repository.isExists(book.getId())) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (BookType.audio == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_continue_listening"));
                                    return;
                                }
                                if (BookType.comic == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_continue_reading"));
                                    return;
                                }
                                //other
                                txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_continue_reading"));
                            } catch (Exception exception) {
                                //Do nothing
                            }
                        }
                    }, 0L);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (BookType.story_epub == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_story"));
                                    return;
                                }
                                if (BookType.audio == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_listen_audio"));
                                    return;
                                }
                                if (BookType.comic == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_comic"));
                                    return;
                                }
                                if (BookType.summary_epub == book.getBookType()) {
                                    txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_book"));
                                    return;
                                }
                                //other
                                txtDocSach.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_read_book"));
                            } catch (Exception exception) {
                                //Do nothing
                            }
                        }
                    }, 0L);
                }
            }
        }).start();
    }

    private void checkFavourite(Activity activity) {
        // A Firebase user who is signed in uses remote favourites. Without one, a tap on the
        // button asks the user to log in.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            checkFavouriteRemote(activity);
        } else {
            checkFavouriteLocalAskLogin(activity);
        }
    }

    /**
     * Sets the empty-heart icon and makes a tap open login. runOnUiThread called from the main
     * thread runs checkDownload at once, so the download button is also set up here.
     */
    private void checkFavouriteLocalAskLogin(Activity activity) {
        LinearLayout layoutBtnFavourite = activity.findViewById(R.id.layoutBtnFavourite);
        final ImageButton btnFavourite = activity.findViewById(R.id.btnFavourite);
        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                askLogin(activity);
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkDownload(activity);
            }
        });
    }

    private void askLogin(Activity activity) {
        try {
            // Shows the sign-in toast before starting LoginActivity. If starting it throws, the
            // error is logged and an error toast is shown.
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Keeps favourites in the local store. The icon follows whether the id exists there. A tap
     * either deletes the record or saves one with the current time, posts OnAddFavouriteBookEvent,
     * and refreshes the download button.
     */
    private void checkFavouriteLocal(Activity activity) {
        LinearLayout layoutBtnFavourite = activity.findViewById(R.id.layoutBtnFavourite);
        final ImageButton btnFavourite = activity.findViewById(R.id.btnFavourite);
        if (favouriteRepository.isExists(book.getId())) {
            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
        } else {
            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
        }
        final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                try {
                    if (favouriteRepository.isExists(book.getId())) {
                        favouriteRepository.delete(book.getId());
                        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkDownload(activity);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);
                                    // The per-book key holds the last star time. Within
                                    // Const.ONE_DAY of it, the return skips only the star counts,
                                    // and the local favourite below is still saved. Example: stars
                                    // counted at T, a tap at T + ONE_DAY - 1 changes no count, and
                                    // a tap at T + ONE_DAY counts again.
                                    String pk = "LAST_ADD_FAVOURITE_TIME_" + book.getId();
                                    if (stateRepository.isExists(pk)) {
                                        if (System.currentTimeMillis() - Long.valueOf(stateRepository.getValueById(pk)) < Const.ONE_DAY) {
                                            return;
                                        }
                                    }
                                    stateRepository.save(new RealmState(pk, String.valueOf(System.currentTimeMillis())));
                                    Long oldFavouriteCount = (book.getStatistic().getFavoriteCount() == null ? 0L : book.getStatistic().getFavoriteCount());
                                    // addStar gets the current count, with null read as 0, and
                                    // returns the new one. The new count is stored on the book and
                                    // shown. This runs on the main thread, because runOnUiThread
                                    // from a click runs at once.
                                    Long newFavouriteCount = searchService.addStar(book.getId(), oldFavouriteCount, 1);
                                    book.getStatistic().setFavoriteCount(newFavouriteCount);
                                    txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
                                    // Adds 1 to five ranking counters on a separate thread: the
                                    // keys for the current day, week, month and year from
                                    // DateTimeUtils, plus top_lifetime.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                searchService.addStar("top_day_" + DateTimeUtils.currentDay(), book.getId(), 1);
                                                searchService.addStar("top_week_" + DateTimeUtils.currentWeek(), book.getId(), 1);
                                                searchService.addStar("top_month_" + DateTimeUtils.currentMonth(), book.getId(), 1);
                                                searchService.addStar("top_year_" + DateTimeUtils.currentYear(), book.getId(), 1);
                                                searchService.addStar("top_lifetime", book.getId(), 1);
                                            } catch (Exception exception) {
                                                Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                                            }
                                        }
                                    }).start();
                                } catch (Exception exception) {
                                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                                }
                            }
                        });
                        RealmFavouriteBook realmModel = new RealmFavouriteBook();
                        realmModel.setId(book.getId());
                        realmModel.setTime(System.currentTimeMillis());
                        favouriteRepository.save(realmModel);
                        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkDownload(activity);
                            }
                        });
                        EventBusUtils.post(new OnAddFavouriteBookEvent(book.getId()));
                    }
                } catch (Exception exception) {
                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                }
            }
        });
    }

    /**
     * Favourites for a signed-in user, stored remotely. The button stays unclickable until the
     * lookup below finishes, so favouriteId is known before a tap can toggle it. The finally block
     * re-enables the button only when the lookup succeeded.
     */
    private void checkFavouriteRemote(Activity activity) {
        LinearLayout layoutBtnFavourite = activity.findViewById(R.id.layoutBtnFavourite);
        final ImageButton btnFavourite = activity.findViewById(R.id.btnFavourite);
        final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        btnFavourite.setClickable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean lookedUp = false;
                try {
                    // isFavouriteBook returns the id of the user's favourite record, or a blank
                    // value when there is none. The id is stored before lookedUp is set, so the
                    // button is re-enabled only after favouriteId holds the result.
                    final String id = searchService.isFavouriteBook(book.getId(), FirebaseAuth.getInstance().getUid());
                    favouriteId = id;
                    lookedUp = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (StringUtils.isNotBlank(id)) {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
                            } else {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
                            }
                            checkDownload(activity);
                        }
                    });
                } catch (Exception exception) {
                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                } finally {
                    // After a failed lookup favouriteId is unknown, so the button stays unclickable.
                    if (lookedUp) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnFavourite.setClickable(true);
                            }
                        });
                    }
                }
            }
        }).start();
        // A tap removes the favourite when favouriteId is not blank and adds one otherwise. Each
        // path blocks further taps until its thread's finally block makes the button clickable
        // again.
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                try {
                    // Taps that arrive while a request is still running hit an unclickable button
                    // and are ignored.
                    btnFavourite.setClickable(false);
                    if (StringUtils.isNotBlank(favouriteId)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Deletes by record id and then clears favouriteId, so the
                                    // next tap takes the add path. If the delete throws,
                                    // favouriteId keeps its value and the icon stays filled.
                                    searchService.deleteFavouriteBook(favouriteId);
                                    favouriteId = null;
                                    EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));
                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_deleted", CuteToast.DELETE));
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
                                            checkDownload(activity);
                                        }
                                    });
                                } catch (Exception exception) {
                                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                                } finally {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnFavourite.setClickable(true);
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        // Uses the same one-day star limit per book as the local flow. Here the
                        // count increment runs on its own thread, and the new count is shown
                        // through the main looper.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);
                                    String pk = "LAST_ADD_FAVOURITE_TIME_" + book.getId();
                                    if (stateRepository.isExists(pk)) {
                                        if (System.currentTimeMillis() - Long.valueOf(stateRepository.getValueById(pk)) < Const.ONE_DAY) {
                                            return;
                                        }
                                    }
                                    stateRepository.save(new RealmState(pk, String.valueOf(System.currentTimeMillis())));
                                    Long oldFavouriteCount = (book.getStatistic().getFavoriteCount() == null ? 0L : book.getStatistic().getFavoriteCount());
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Long newFavouriteCount = searchService.addStar(book.getId(), oldFavouriteCount, 1);
                                                book.getStatistic().setFavoriteCount(newFavouriteCount);
                                                new Handler(Looper.getMainLooper()).post(() -> {
                                                    txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
                                                });
                                            } catch (Exception exception) {
                                                Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                                            }
                                        }
                                    }).start();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                searchService.addStar("top_day_" + DateTimeUtils.currentDay(), book.getId(), 1);
                                                searchService.addStar("top_week_" + DateTimeUtils.currentWeek(), book.getId(), 1);
                                                searchService.addStar("top_month_" + DateTimeUtils.currentMonth(), book.getId(), 1);
                                                searchService.addStar("top_year_" + DateTimeUtils.currentYear(), book.getId(), 1);
                                                searchService.addStar("top_lifetime", book.getId(), 1);
                                            } catch (Exception exception) {
                                                Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                                            }
                                        }
                                    }).start();
                                } catch (Exception exception) {
                                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                                }
                            }
                        });

                        // Builds the remote record: a random UUID id, search keywords made by
                        // Normalizer from "name author", the current user, the time, and extras
                        // for type, language, status, author name and an UNREAD reading status.
                        // addFavouriteBook returns the new record id, which becomes favouriteId.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UserFavouriteBook userFavouriteBook = new UserFavouriteBook();
                                    userFavouriteBook.setId(UUID.randomUUID().toString());
                                    userFavouriteBook.setBookId(book.getId());
                                    String searchAbleAuthor = book.getAuthor().getName();
                                    userFavouriteBook.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(book.getName() + " " + searchAbleAuthor)));
                                    userFavouriteBook.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(book.getName() + " " + searchAbleAuthor)));
                                    userFavouriteBook.setUser(UserService.getInstance().getCurrentUser());
                                    userFavouriteBook.setTime(System.currentTimeMillis());
                                    Map<String, Object> extras = new HashMap<>();
                                    extras.put("BOOK_TYPE", book.getBookType().name());
                                    extras.put("LANG", book.getLang());
                                    extras.put("STATUS", book.getStatus());
                                    extras.put("AUTHOR_NAME", searchAbleAuthor);
                                    extras.put("READING_STATUS", ReadingStatus.UNREAD.name());
                                    userFavouriteBook.setExtras(extras);
                                    favouriteId = searchService.addFavouriteBook(userFavouriteBook);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
                                            checkDownload(activity);
                                        }
                                    });
                                    EventBusUtils.post(new OnAddFavouriteBookEvent(book.getId()));
                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_added", CuteToast.SAVE));
                                } catch (Exception exception) {
                                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                                } finally {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnFavourite.setClickable(true);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                } catch (Exception exception) {
                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                }
            }
        });
        // setOnClickListener makes a view clickable again, so this restores the blocked state. The
        // lookup thread's re-enable is queued through runOnUiThread, so it cannot run until this
        // main-thread method returns, and it therefore comes after this call.
        btnFavourite.setClickable(false);
    }

    /**
     * The button shows only when the book type supports downloads and the remote config enables
     * that type. The icon shows whether the book is in the downloaded store. The click listener is
     * attached even when the button is hidden.
     */
    private void checkDownload(Activity activity) {
        try {
            final DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
            LinearLayout layoutBtnDownload = activity.findViewById(R.id.layoutBtnDownload);
            final ImageView btnDownload = activity.findViewById(R.id.btnDownload);
            final boolean isSupportDownload = BookType.supportDownload(book.getBookType());
            if (isSupportDownload
                    && isEnableDownloadConfig(book.getBookType())
            ) {
                layoutBtnDownload.setVisibility(View.VISIBLE);
                layoutBtnDownload.setClickable(true);
                layoutBtnDownload.setEnabled(true);
                if (downloadedBookRepository.isExists(book.getId())) {
                    btnDownload.setImageResource(R.drawable.ic_baseline_downloaded_26);
                    // Only set here, never cleared. Once set, later taps go to the downloaded-book
                    // path until the delete event clears it.
                    downloadedId = book.getId();
                } else {
                    btnDownload.setImageResource(R.drawable.ic_baseline_download_26);
                }
            } else {
                layoutBtnDownload.setVisibility(View.GONE);
                layoutBtnDownload.setClickable(false);
                layoutBtnDownload.setEnabled(false);
            }
            layoutBtnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlphaAnimationUtils.start(layoutBtnDownload);
                        // With no downloaded book, the current downloading record is checked.
                        // Status pending, downloading or downloaded reposts the ready event so the
                        // progress dialog shows. Any other status deletes that stale record, so
                        // this tap does nothing and the next tap starts over. With no record,
                        // OnNewDownloadingFileEvent starts a download of the book file.
                        if (StringUtils.isBlank(downloadedId)) {
                            final DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                            RealmDownloadingFile realmModel = downloadingFileRepository.getCurrentByBookId(book.getId());
                            if (realmModel != null) {
                                if (DownloadStatus.pending.name().equals(realmModel.getStatus())
                                        || DownloadStatus.downloading.name().equals(realmModel.getStatus())
                                        || DownloadStatus.downloaded.name().equals(realmModel.getStatus())
                                ) {
                                    EventBusUtils.post(new OnDownloadingFileReadyEvent(DownloadingFile.fromRealm(realmModel)));
                                } else {
                                    downloadingFileRepository.delete(realmModel.getId());
                                }
                            } else {
                                EventBusUtils.post(new OnNewDownloadingFileEvent(book, book.getBookFile()));
                            }
                        } else {
                            // A DOWNLOADED record opens the downloaded-book dialog, and a
                            // DOWNLOADING record only shows a toast. Any other status, or a
                            // missing record, does nothing.
                            Optional<RealmDownloadedBook> opt = downloadedBookRepository.getById(book.getId());
                            if (opt.isPresent()) {
                                RealmDownloadedBook downloadedBook = opt.get();
                                if ("DOWNLOADED".equals(downloadedBook.getStatus())) {
                                    BookDownloadedBottomDialog bookDownloadedBottomDialog = new BookDownloadedBottomDialog(activity, book);
                                    bookDownloadedBottomDialog.setCancelable(true);
                                    bookDownloadedBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookDownloadedBottomDialog");
                                } else if ("DOWNLOADING".equals(downloadedBook.getStatus())) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_downloading", CuteToast.INFO));
                                }
                            }
                        }
                    } catch (Exception exception) {
                        Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                    }
                }
            });
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    private boolean isEnableDownloadConfig(BookType bookType) {
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                return false;
            }
            if (!ConfigCacheService.hasSettingKey("SETTING_ENABLE_BOOK_DOWNLOADED")) {
                return false;
            }
            List<DownloadConfigItem> configs = JsonUtils.jsonToObject(JsonUtils.objectToJson(ConfigCacheService.getSettingValue("SETTING_ENABLE_BOOK_DOWNLOADED")), new TypeToken<List<DownloadConfigItem>>() {
            });
            return configs.stream().anyMatch(config -> config.getType().equals(bookType) && config.isEnable());
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * True for books whose source is sachhoc, or when any supplement category's parent id is in
     * StudyEnglishActivity.ALL_CATEGORIES. An exception, such as missing categories, gives false.
     */
    private boolean isEnglishBook() {
        try {
            if (BookSource.sachhoc.name().equals(book.getSource())) {
                return true;
            }
            return book.getSupplementCategories().stream().anyMatch(category -> StudyEnglishActivity.ALL_CATEGORIES.contains(category.getParentId()));
        } catch (Exception exception) {
        }
        return false;
    }

    private void checkShareChooser() {
        if (isEnglishBook()) {
            checkShareSachhoc();
        } else {
            checkShare();
        }
    }

    /**
     * Opens ShareBottomDialog for these books. onShareDialogDissmiss below runs doShare whenever
     * the dialog reports that it was dismissed.
     */
    private void checkShareSachhoc() {
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    ShareBottomDialog shareBottomDialog = new ShareBottomDialog(activity, book);
                    shareBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "shareBottomDialog");
                } catch (Exception exception) {
                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                }
            }
        });
    }

    private void checkShare() {
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                doShare();
            }
        });
    }

    /**
     * A non-cancelable spinner covers the screen while a new thread builds the share text. The
     * link is the "cloudflare_links_uri" resource followed by "/books/" and the book id. A missing
     * share target shows a warning toast, and the spinner is dismissed in finally on every path.
     */
    private void doShare() {
        try {
            progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uri uri = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri") + "/" + PathEnum.books.name() + "/" + book.getId());
                        String preMsg = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                        String startMsg = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                        String name = book.getName();
                        String description = HtmlUtils.htmlToText(book.getDescription());
                        // Example: a description of 350 characters becomes its first 200
                        // characters plus "...", which is 203 characters. One of 200 characters or
                        // fewer is kept whole.
                        if (description.length() > 200) {
                            description = description.substring(0, 200);
                            description = description + "...";
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, name);
                        // The text is the name, the shortened description, the app name, the app
                        // description and the link, with a blank line between each.
                        intent.putExtra(Intent.EXTRA_TEXT, name + "\n\n" + description + "\n\n" + preMsg + "\n\n" + startMsg + "\n\n" + uri);
                        try {
                            startActivity(Intent.createChooser(intent, "Share"));
                        } catch (ActivityNotFoundException ex) {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                        }
                    } catch (Exception exception) {
                        Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                    } finally {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception exception) {
                            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                        }
                    }
                }
            }).start();
        } catch (Exception exception) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    private void checkGuide() {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutGuide.setVisibility(View.GONE);
        } else {
            layoutGuide.setVisibility(View.VISIBLE);
        }
        layoutGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, BookReaderGuideActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });
    }

    //RESIZE UI
    private UIItemSize resize() {
        // Example on a phone 1080 px wide: (int)(1080 * 3.2 / 10) - 10 = 335, so the cover is 335
        // by (int)(335 * 20.5 / 14.5) = 473. The inner layout is 20 px wider, 355. A tablet 2000
        // px wide in landscape uses 1.25: (int)(250.0) - 10 = 240 wide, 339 high.
        double width = UIUtils.getScreenWidth(this);
        int phoneWidth = (int) (width * 3.2 / 10) - 10;
        int coverWidth = phoneWidth;
        if (UIUtils.isTablet(activity)) {
            double value = UIUtils.isLandscape(activity) ? 1.25 : 2.2;
            int tabletWidth = (int) (width * value / 10) - 10;
            coverWidth = tabletWidth;
        }
        // 20.5 / 14.5 keeps the cover ratio fixed: the height is always about 1.41 times the
        // width, truncated to an int.
        int coverHeight = (int) (coverWidth * 20.5 / 14.5);
        imgCover.getLayoutParams().width = coverWidth;
        imgCover.getLayoutParams().height = coverHeight;
        imgCover.requestLayout();
        cardViewImage.getLayoutParams().width = coverWidth;
        cardViewImage.getLayoutParams().height = coverHeight;
        cardViewImage.requestLayout();
        layoutImageInner.getLayoutParams().width = coverWidth + 20;
        layoutImageInner.requestLayout();
        return new UIItemSize(coverWidth, coverHeight);
    }

    private void resizeLayout(UIItemSize uiSize) {
        try {
            LinearLayout layoutInfo = findViewById(R.id.layoutInfo);
            if (UIUtils.isTablet(activity)) {
                // Tablet example: a cover 339 high gives 339 * 10 / 7 = 484 through int division.
                // On a phone, a cover 473 high gives (int)(4730 / 6.5) = 727.
                layoutInfo.getLayoutParams().height = uiSize.getHeight() * 10 / 7;
            } else {
                layoutInfo.getLayoutParams().height = (int) (uiSize.getHeight() * 10 / 6.5);
            }
            resizeTopLayout();
            resizeBottomLayout();
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * The layout weights of the image and title columns come from integer resources. Only tablets
     * in landscape use their own pair, and phones share the portrait pair.
     */
    private void resizeTopLayout() {
        try {
            LinearLayout layoutImage = findViewById(R.id.layoutImage);
            LinearLayout layoutTitle = findViewById(R.id.layoutTitle);
            if (UIUtils.isTablet(activity)) {
                if (UIUtils.isLandscape(activity)) {
                    layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_image_weight_tablet_landscape)));
                    layoutTitle.setLayoutParams(UIUtils
                            .createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_name_weight_tablet_landscape)));
                } else {
                    layoutImage.setLayoutParams(UIUtils
                            .createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_image_weight)));
                    layoutTitle.setLayoutParams(UIUtils
                            .createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_name_weight)));
                }
            } else {
                layoutImage.setLayoutParams(UIUtils
                        .createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_image_weight)));
                layoutTitle.setLayoutParams(UIUtils
                        .createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_name_weight)));
            }
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    private void resizeBottomLayout() {
        try {
            LinearLayout layoutBottomAction = findViewById(R.id.layoutBottomAction);
            // Limits the bottom action bar to 1280 px once its width is known after layout. The
            // listener stays registered and checks the cap on every layout.
            layoutBottomAction.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        int width = layoutBottomAction.getWidth();
                        if (width > 1280) {
                            width = 1280;
                        }
                        // Asks for a new layout only when the cap changes the width, so that
                        // layouts don't follow each other without end.
                        if (layoutBottomAction.getLayoutParams().width != width) {
                            layoutBottomAction.getLayoutParams().width = width;
                            layoutBottomAction.requestLayout();
                        }
                    } catch (Exception exception) {
                        Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                    }
                }
            });
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs BookHelper.closeBook for this book each time the screen comes to the front,
            // including the first resume after onCreate, before the favourite and download states
            // are refreshed.
            completeClosedBook();
            checkFavourite(activity);
            checkInternet(false);
            // Picks up a download that finished while the screen was in the background, so the
            // next open can use the local file.
            final Optional<Book> opt = checkOffline(book.getId());
            if (opt.isPresent()) {
                book = opt.get();
            }
            checkDocSachTitle();
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppDialog.dismissAll();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Comics pass a null extension to FileExt.from, since their files belong to chapters; other
     * types use the book file's extension. An exception, such as a missing book file, is logged.
     */
    private void completeClosedBook() {
        try {
            if (BookType.comic == book.getBookType()) {
                new BookHelper(FileExt.from(null, book.getBookType())).closeBook(activity, book);
            } else {
                new BookHelper(FileExt.from(book.getBookFile().getExt(), book.getBookType())).closeBook(activity, book);
            }
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Returns the value unchanged for users without a subscription when the
     * SETTING_ENABLE_ADS_BOOK_DETAIL setting is true, and 45% of it otherwise. Example: 200
     * becomes 200 * 45 / 100 = 90. A missing setting counts as false.
     */
    private float resizeActionViewAdaptiveAds(float value) {
        final Boolean isTest = (ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_BOOK_DETAIL") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_BOOK_DETAIL") : false);
        if (!SubscriptionPlanService.hasRegistered() && isTest) {
            return value;
        }
        float height = value * 1.0f;
        float adsHeight = height * 45 / 100;
        return adsHeight;
    }

    /**
     * Uses the same ads decision as the read button, but the extras also hold the chapter as
     * CHAPTER JSON when one is given. That sends the done event to openBookChapter, and the ask
     * and interstitial events carry the chapter as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenChapterEvent event) {
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("BOOK_ID", book.getId());
            if (event.getChapter() != null) {
                extras.put("CHAPTER", JsonUtils.objectToJson(event.getChapter()));
            }
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                return;
            }
            if (SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                return;
            }

            FullscreenAdsEnum selected = FullscreenAdsUtils.random();
            if (FullscreenAdsEnum.none.equals(selected)) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                return;
            }
            if (FullscreenAdsEnum.reward.equals(selected) || FullscreenAdsEnum.reward_interstitial.equals(selected)) {
                EventBusUtils.post(new OnAskShowRewardAdsEvent(activity, selected, book.getId(), event.getChapter()));
                return;
            }
            if (FullscreenAdsEnum.interstitial.equals(selected)) {
                EventBusUtils.post(OnShowInterstitialAdsEvent.from(book.getId(), event.getChapter()));
                return;
            }
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Saves a reading record with only the id set. checkDocSachTitle then finds it and shows a
     * continue label. openBook posts this event itself for every open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenBookEvent event) {
        try {
            final ReadingBookRepository dbRepository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
            RealmReadingBook realmReadingBook = new RealmReadingBook();
            realmReadingBook.setId(event.getBookId());
            dbRepository.save(realmReadingBook);
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * The fragment manager is captured on the main thread. After 100 ms on the Timer's own thread,
     * the collection dialog is shown only when a UserService instance exists and the collection
     * query for the current user returns rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteBookEvent event) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (UserService.getInstance() == null
                            || CollectionUtils.isEmpty(NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchUserCollectionNewest(null, FirebaseAuth.getInstance().getUid(), null, 1, 1, null).getRows())
                    ) {
                        return;
                    } else {
                        final AddCollectionDialog bottomSheetDialog = new AddCollectionDialog(activity, book);
                        bottomSheetDialog.setCancelable(true);
                        bottomSheetDialog.show(fragmentManager, "addBookCollectionDialog");
                    }
                } catch (Exception exception) {
                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                }
            }
        }, 100L);
    }

    /**
     * On a new thread, loads the collection by id, adds a record with the book id and the current
     * time, and saves the whole collection back. The cover URL is added only to a non-empty cover
     * list with fewer than 4 entries. Example: 3 covers become 4, while 4 covers or an empty list
     * stay as they are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBookToCollectionEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        List<UserCollection> collections = searchService.getCollections(Arrays.asList(event.getCollectionId()));
                        if (!CollectionUtils.isEmpty(collections)) {
                            UserCollection collection = collections.get(0);
                            UserCollectionBook collectionBook = new UserCollectionBook();
                            collectionBook.setId(event.getBookId());
                            collectionBook.setTime(System.currentTimeMillis());
                            if (collection.getCollectionBooks() == null) {
                                collection.setCollectionBooks(new HashSet<UserCollectionBook>());
                            }
                            collection.getCollectionBooks().add(collectionBook);
                            if (!CollectionUtils.isEmpty(collection.getCovers()) && collection.getCovers().size() < 4) {
                                collection.getCovers().add(event.getCoverUrl());
                            }
                            searchService.addUserCollection(collection);
                        }
                    } catch (Exception exception) {
                        Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                    }
                }
            }).start();
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Removes a record built with only the book id, and removes the cover URL when the list holds
     * it, then saves the collection. A collection with no book set gets an empty one first, so the
     * remove call has a set to act on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookToCollectionEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        List<UserCollection> collections = searchService.getCollections(Arrays.asList(event.getCollectionId()));
                        if (!CollectionUtils.isEmpty(collections)) {
                            UserCollection collection = collections.get(0);
                            UserCollectionBook collectionBook = new UserCollectionBook();
                            collectionBook.setId(event.getBookId());
                            if (collection.getCollectionBooks() == null) {
                                collection.setCollectionBooks(new HashSet<UserCollectionBook>());
                            }
                            collection.getCollectionBooks().remove(collectionBook);
                            if (!CollectionUtils.isEmpty(collection.getCovers()) && collection.getCovers().stream().anyMatch(e -> e.equals(event.getCoverUrl()))) {
                                collection.getCovers().remove(event.getCoverUrl());
                            }
                            searchService.addUserCollection(collection);
                        }
                    } catch (Exception exception) {
                        Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                    }
                }
            }).start();
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Always dismisses the reward-ads progress dialog first. Extras holding NONE_OPEN_BOOK or
     * QUOTE stop here without opening. A CHAPTER key picks openBookChapter, and otherwise openBook
     * runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowRewardAdsDoneEvent event) {
        RewardAdsProgressDialogUtils.dismiss();
        if (MapUtils.getString(event.getExtras(), "NONE_OPEN_BOOK") != null
                || MapUtils.getString(event.getExtras(), "QUOTE") != null
        ) {
            return;
        }
        if (MapUtils.getString(event.getExtras(), "CHAPTER") != null) {//Open from chapters
            openBookChapter(event);
        } else {
            openBook(event);
        }
    }

    /**
     * Shows a blocking spinner, arms the timeout, bumps the open count, and opens the file on a
     * worker thread. The Handler, created here on the main thread, receives BookHelper's result.
     * Both events at the end are posted at once, without waiting for the file to open.
     */
    private void openBook(OnShowRewardAdsDoneEvent event) {
        try {
            progressDialog = new SpotsDialog(activity, R.style.Custom);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // After OPEN_BOOK_TIMEOUT_MILLIS, a spinner that is still showing means no result came
            // back. It is dismissed, the timeout dialog is shown, and OnRestartR23ServerEvent is
            // posted. When a result arrives first, the handler has already dismissed it, so
            // nothing happens.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_timeout");
                                }
                            });
                            EventBusUtils.post(new OnRestartR23ServerEvent());
                        }
                    } catch (Exception exception) {
                        Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                    }
                }
            }, OPEN_BOOK_TIMEOUT_MILLIS);//300s
            final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The count is read from the primary statistic on chart screens
                                // and from the plain statistic otherwise, with null read as 0.
                                // addView returns the new count, which is written back to the same
                                // statistic and shown.
                                long downloadCount = fromChartScreen ? (book.getPrimaryStatistic().getDownloadCount() == null ? 0L : book.getPrimaryStatistic().getDownloadCount()) : (book.getStatistic().getDownloadCount() == null ? 0L : book.getStatistic().getDownloadCount());
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Long newDownloadCount = searchService.addView(book.getId(), downloadCount, 1);
                                            if (fromChartScreen) {
                                                book.getPrimaryStatistic().setDownloadCount(newDownloadCount);
                                            } else {
                                                book.getStatistic().setDownloadCount(newDownloadCount);
                                            }
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                txtDownload.setText(NumberUtils.formatViewCount(newDownloadCount));
                                            });
                                        } catch (Exception exception) {
                                            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                                        }
                                    }
                                }).start();
                            } catch (Exception exception) {
                                Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                            }
                        }
                    });
                }
            }).start();
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        progressDialog.dismiss();
                        // Any result other than WHEN_DONE_SUCCESS shows the open-error dialog.
                        // Only books that are not offline also post OnOpenBookFailedEvent, with
                        // msg.obj as the message id. A what of 2 also posts
                        // OnRestartR23HelperEvent.
                        if (msg.what != WHEN_DONE_SUCCESS) {
                            if (!book.isOffline()) {
                                String msgId = (String) msg.obj;
                                EventBusUtils.post(new OnOpenBookFailedEvent(book.getId(), msgId));
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_error");
                                }
                            });
                        }
                        if (msg.what == 2) {
                            EventBusUtils.post(new OnRestartR23HelperEvent());
                        }
                    } catch (Exception exception) {
                        Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                    }
                    return false;
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        String hasReadingKey = "HAS_READING" + book.getId();
                        // Marks the book under HAS_READING plus its id before the file is fetched,
                        // so the flag is saved even if opening fails later.
                        stateRepository.save(new RealmState(hasReadingKey, Boolean.TRUE.toString()));
                        if (BookType.comic == book.getBookType()) {
                            // Sorts a copy of the chapters by weight, so the book's own list keeps
                            // its order. Example: weights 3, 1, 2 sort to 1, 2, 3, and the chapter
                            // of weight 1 is the default.
                            List<Chapter> chapters = new ArrayList<>(book.getChapters());
                            Collections.sort(chapters, new Comparator<Chapter>() {
                                @Override
                                public int compare(Chapter o1, Chapter o2) {
                                    return o1.getWeight().compareTo(o2.getWeight());
                                }
                            });
                            Chapter firstChapter = chapters.get(0);
                            File file = firstChapter.getChapterFile();

                            String lastReadChapterKey = "LAST_READ_CHAPTER_" + book.getId();
                            // When a last-read chapter id is saved and still in the list, its file
                            // opens. A saved id no longer present falls back to the first chapter.
                            // With no key yet, the first chapter's id is saved as the last read.
                            if (stateRepository.isExists(lastReadChapterKey)) {
                                String lastReadChapterId = stateRepository.getValueById(lastReadChapterKey);
                                Optional<Chapter> optionalChapter = chapters.stream().filter(e -> e.getId().equals(lastReadChapterId)).findFirst();
                                if (optionalChapter.isPresent()) {
                                    file = optionalChapter.get().getChapterFile();
                                }
                            } else {
                                stateRepository.save(new RealmState(lastReadChapterKey, firstChapter.getId()));
                            }

                            // The file hash goes to downloadBook only when hash checking is
                            // enabled in settings; otherwise null is passed.
                            final boolean isEnableVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                            String outputFileName = FileCacheUtils.downloadBook(getApplicationContext(), file.getUrl(), file.getId(), file.getExt(), isEnableVerifyHash ? file.getHash() : null, file.getTime());
                            new BookHelper(FileExt.from(file.getExt(), book.getBookType())).openFile(activity, book, null, null, null, outputFileName, file.getNumId(), handler);
                            return;
                        }
                        File file = book.getBookFile();
                        String outputFileName = null;
                        // A local file is used only when the book is marked offline and the path
                        // is not blank. In every other case the file is downloaded, or taken from
                        // the cache, through FileCacheUtils.
                        if (book.isOffline() && StringUtils.isNotBlank(file.getLocalFile())) {
                            outputFileName = file.getLocalFile();
                        }
                        if (StringUtils.isBlank(outputFileName)) {
                            final boolean isEnableVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                            outputFileName = FileCacheUtils.downloadBook(getApplicationContext(), file.getUrl(), file.getId(), file.getExt(), isEnableVerifyHash ? file.getHash() : null, file.getTime());
                        }
                        new BookHelper(FileExt.from(file.getExt(), book.getBookType())).openFile(activity, book, null, null, null, outputFileName, file.getNumId(), handler);
                    } catch (Exception exception) {
                        Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                        // Any exception on this thread sends failedMessage(2), so the handler
                        // dismisses the spinner and shows the error dialog.
                        handler.sendMessage(MessageUtils.failedMessage(2));
                    }
                }
            }).start();
            EventBusUtils.post(new OnOpenBookEvent(book.getId()));
            EventBusUtils.post(new OnUpdateLastReadBookDataEvent(book));
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Does the same as openBook for one chapter parsed from the CHAPTER extra. A comic opens that
     * chapter's own file. Other types open the book file and give openFile the chapter's href,
     * name and start time so it can jump to that point.
     */
    private void openBookChapter(OnShowRewardAdsDoneEvent event) {
        try {
            if (MapUtils.getString(event.getExtras(), "CHAPTER") != null) {

                final Chapter selectedChapter = JsonUtils.jsonToObject(MapUtils.getString(event.getExtras(), "CHAPTER"), new TypeToken<Chapter>() {
                });
                progressDialog = new SpotsDialog(activity, R.style.Custom);
                progressDialog.setCancelable(false);
                progressDialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDialog.showDialog(activity, "title_open_book_timeout");
                                    }
                                });
                                EventBusUtils.post(new OnRestartR23ServerEvent());
                            }
                        } catch (Exception exception) {
                            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                        }
                    }
                }, OPEN_BOOK_TIMEOUT_MILLIS);//300s
                final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reads and bumps the open count like openBook, but straight on this
                            // worker thread, with the new count shown through the main looper.
                            long downloadCount = fromChartScreen ? (book.getPrimaryStatistic().getDownloadCount() == null ? 0L : book.getPrimaryStatistic().getDownloadCount()) : (book.getStatistic().getDownloadCount() == null ? 0L : book.getStatistic().getDownloadCount());
                            Long newDownloadCount = searchService.addView(book.getId(), downloadCount, 1);
                            if (fromChartScreen) {
                                book.getPrimaryStatistic().setDownloadCount(newDownloadCount);
                            } else {
                                book.getStatistic().setDownloadCount(newDownloadCount);
                            }
                            new Handler(Looper.getMainLooper()).post(() -> {
                                txtDownload.setText(NumberUtils.formatViewCount(newDownloadCount));
                            });
                        } catch (Exception exception) {
                            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                        }
                    }
                }).start();
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            progressDialog.dismiss();
                            if (msg.what != WHEN_DONE_SUCCESS) {
                                if (!book.isOffline()) {
                                    String msgId = (String) msg.obj;
                                    EventBusUtils.post(new OnOpenBookFailedEvent(book.getId(), msgId));
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDialog.showDialog(activity, "title_open_book_error");
                                    }
                                });
                            }
                            if (msg.what == 2) {
                                EventBusUtils.post(new OnRestartR23HelperEvent());
                            }
                        } catch (Exception exception) {
                            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                        }
                        return false;
                    }
                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            String hasReadingKey = "HAS_READING" + book.getId();
                            stateRepository.save(new RealmState(hasReadingKey, Boolean.TRUE.toString()));
                            if (BookType.comic == book.getBookType()) {
                                final File file = selectedChapter.getChapterFile();
                                String outputFileName = null;
                                // A comic chapter's local file is used only when that chapter is
                                // marked offline and the path is not blank. Otherwise the chapter
                                // file is downloaded.
                                if (selectedChapter.isOffline() && StringUtils.isNotBlank(file.getLocalFile())) {
                                    outputFileName = file.getLocalFile();
                                }
                                if (StringUtils.isBlank(outputFileName)) {
                                    final boolean isEnableVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                                    outputFileName = FileCacheUtils.downloadBook(getApplicationContext(), file.getUrl(), file.getId(), file.getExt(), isEnableVerifyHash ? file.getHash() : null, file.getTime());
                                }
                                new BookHelper(FileExt.from(file.getExt(), book.getBookType())).openFile(activity, book, null, selectedChapter.getName(), selectedChapter.getStartTime(), outputFileName, file.getNumId(), handler);
                            } else {
                                File file = book.getBookFile();
                                String outputFileName = null;
                                if (book.isOffline() && StringUtils.isNotBlank(file.getLocalFile())) {
                                    outputFileName = file.getLocalFile();
                                }
                                if (StringUtils.isBlank(outputFileName)) {
                                    final boolean isEnableVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                                    outputFileName = FileCacheUtils.downloadBook(getApplicationContext(), file.getUrl(), file.getId(), file.getExt(), isEnableVerifyHash ? file.getHash() : null, file.getTime());
                                }
                                new BookHelper(FileExt.from(file.getExt(), book.getBookType())).openFile(activity, book, selectedChapter.getHref(), selectedChapter.getName(), selectedChapter.getStartTime(), outputFileName, file.getNumId(), handler);
                            }
                        } catch (Exception exception) {
                            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                            handler.sendMessage(MessageUtils.failedMessage(2));
                        }
                    }
                }).start();
            }
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Returns (false, 0) unless SETTING_CHECK_LARGE_BOOK_FILE_SIZE is true. A book file counts as
     * large only with a non-blank hash, a known size and a size above the threshold. Example: with
     * a threshold of 50000000.0, size 80000000 is large and 30000000 is not. A missing threshold
     * is Double.MAX_VALUE, so no file counts as large.
     */
    private BookLargeFileInfo checkLargeFile() {
        boolean isLargeFile = false;
        BookLargeFileInfo info = new BookLargeFileInfo(false, 0L);
        try {
            final Boolean isEnable = (ConfigCacheService.hasSettingKey("SETTING_CHECK_LARGE_BOOK_FILE_SIZE") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_CHECK_LARGE_BOOK_FILE_SIZE") : false);
            final Double largeFileSizeThresholdInBytes = (ConfigCacheService.hasSettingKey("SETTING_LARGE_BOOK_FILE_SIZE_THRESHOLD") ? (Double) ConfigCacheService.getSettingValue("SETTING_LARGE_BOOK_FILE_SIZE_THRESHOLD") : Double.MAX_VALUE);
            if (isEnable) {
                File file = book.getBookFile();
                if (file != null && StringUtils.isNotBlank(file.getHash()) && file.getSize() != null) {
                    if ((double) file.getSize() > largeFileSizeThresholdInBytes) {
                        isLargeFile = true;
                    }
                }
                info.setLargeFile(isLargeFile);
                // The size is recorded whenever the check is enabled, even for files that are not
                // large. Any exception leaves info as it stood at that moment.
                info.setSize(file.getSize());
            }
        } catch (Exception ex) {
            //Do nothing
        }
        return info;
    }

    private void showDownloadTooltip(BookLargeFileInfo info) {
        try {
            ImageView btnDownload = activity.findViewById(R.id.btnDownload);
            Context parent = activity == null ? MyApplication.getAppContext() : activity;
            @ColorInt int bgColor = parent.getResources().getColor(R.color.colorSearchTooltip, null);
            @ColorInt int textColor = parent.getResources().getColor(R.color.colorTextPrimaryLight, null);
            // The tooltip text is the resource string formatted with the file size as given by
            // DataUtils.getFileSize.
            String text = String.format(new LangUtils(activity).getStringResourceByName("title_tooltip_recommend_download"), DataUtils.getFileSize(info.getSize()));
            new Tooltip.Builder(btnDownload)
                    .setText(text)
                    .setTextColor(textColor)
                    .setBackgroundColor(bgColor)
                    .setCornerRadius(16f)
                    .setPadding(14f)
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * A size and a large-file flag that checkLargeFile returns to checkShowDownloadHint, where the
     * size goes into the tooltip text.
     */
    private class BookLargeFileInfo {
        private boolean isLargeFile;
        private long size;

        public BookLargeFileInfo(boolean isLargeFile, long size) {
            this.isLargeFile = isLargeFile;
            this.size = size;
        }

        public boolean isLargeFile() {
            return isLargeFile;
        }

        public long getSize() {
            return size;
        }

        public void setLargeFile(boolean largeFile) {
            isLargeFile = largeFile;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    private void checkShowDownloadHint() {
        // The hint appears only when large files are enabled in the home settings, the file is
        // large, and the book has not been downloaded. The tooltip waits 3000 ms so the screen can
        // settle first.
        if (HomeSettingService.getEnableLargeFile()) {
            final BookLargeFileInfo info = checkLargeFile();
            if (info.isLargeFile && !isOffline(book.getId())) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    showDownloadTooltip(info);
                }, 3000L);
            }
        }
    }

    private void checkShowMoreInfo() {
        layoutMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final BookOtherInfoBottomDialog bottomSheetDialog = new BookOtherInfoBottomDialog(activity, book);
                    bottomSheetDialog.setCancelable(true);
                    bottomSheetDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookOtherInfoBottomDialog");
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Anchors the menu to the tab strip and offers copy or translate. Both act on the book
     * description with its HTML removed by Jsoup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBookContentShowMenuEvent event) {
        try {
            PopupMenu popup = new PopupMenu(activity, tabLayout);
            popup.getMenuInflater().inflate(R.menu.touch_options_menu_with_translate, popup.getMenu());
            final String content = Jsoup.parse(book.getDescription()).text();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.btnCopy) {
                        try {
                            ClipData clip = ClipData.newPlainText("content", content);
                            clipboard.setPrimaryClip(clip);
                            EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_content") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                        } catch (Exception exception) {
                            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                        }
                    } else if (itemId == R.id.btnTranslate) {
                        EventBusUtils.post(new OnTranslateEvent(content));
                    }
                    return true;
                }
            });
            popup.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            popup.show();
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Dismisses the dialog held in the static field before showing a new one for this file, so
     * this handler never stacks two download dialogs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadingFileReadyEvent event) {
        try {
            if (downloadItemBottomDialog != null) {
                downloadItemBottomDialog.dismiss();
            }
            downloadItemBottomDialog = new DownloadItemBottomDialog(activity, event.getDownloadingFile());
            downloadItemBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "downloadItemBottomDialog");
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileReadyEvent event) {
        try {
            // Only a finished download of this book reloads the stored copy, so later opens use
            // its local file.
            if (event.getBookId().equals(book.getId())) {
                final Optional<Book> opt = checkOffline(book.getId());
                if (opt.isPresent()) {
                    book = opt.get();
                }
            }
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Clears downloadedId and the file's local fields so the next open downloads again, then
     * refreshes the download button, which falls back to the start-download path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileDeletedEvent event) {
        try {
            downloadedId = null;
            book.setOffline(false);
            File file = book.getBookFile();
            if (file != null) {
                file.setLocalFile(null);
                file.setLocalSize(0L);
                file.setLocalUrl(null);
            }
            checkDownload(activity);
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSubscriptionPlanRequiredEvent event) {
        // Posts to the main looper, although the subscriber already runs there, so the dialog
        // shows after the current event handling is done.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    RequiredSubsPlanBottomDialog bottomSheetDialog = new RequiredSubsPlanBottomDialog(MainActivity.mainActivityInstance);
                    bottomSheetDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "requiredSubsPlanBottomDialog");
                } catch (Exception exception) {
                    Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
                }
            }
        });
    }

    /**
     * When the download dialog closes, reloads any stored copy and refreshes the button, so a
     * download finished inside the dialog shows at once.
     */
    @Override
    public void onDownloadItemDialogDissmiss() {
        try {
            final Optional<Book> opt = checkOffline(book.getId());
            if (opt.isPresent()) {
                book = opt.get();
            }
            checkDownload(activity);
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    /**
     * Runs the plain text share when the share dialog reports its dismissal, so closing that
     * dialog always leads to the share chooser.
     */
    @Override
    public void onShareDialogDissmiss() {
        try {
            doShare();
        } catch (Exception exception) {
            Log.w("ORANGE", "Unexpected error: " + exception.getMessage(), exception);
        }
    }
}
