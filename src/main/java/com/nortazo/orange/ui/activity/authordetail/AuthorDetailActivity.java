/*
 * Shows one author's detail screen: name, date of birth, cover image over a blurred copy of it,
 * tabbed pages from PagerAdapter, and share and copy actions. onCreate builds the Author from the
 * intent, fills the views through init and showResult, then checkUpdateAuthorOrNot refreshes the
 * author from a per-author local cache or from the TAMARIND_FIREBASE service. A WHEN_DONE_SUCCESS
 * message on the Handler posts OnUpdateAuthorEvent, and onMessageEvent redraws the screen on the
 * main thread. The author field is shared across threads: the refresh thread replaces it and UI
 * code and the share thread read it.
 */
package com.nortazo.orange.ui.activity.authordetail;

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
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.orange.Const;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.dynamiclinks.PathEnum;
import com.nortazo.orange.model.event.OnBookContentShowMenuEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnTranslateEvent;
import com.nortazo.orange.model.event.OnUpdateAuthorEvent;
import com.nortazo.orange.model.ui.UIItemSize;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.authordetail.page.PagerAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AuthorCoverUtils;
import com.nortazo.orange.utils.HtmlUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;

public class AuthorDetailActivity extends NoInternetBarActivity {
    /**
     * Message.what codes sent by checkUpdateAuthorOrNot; only WHEN_DONE_SUCCESS leads to a redraw.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    private Gson gson = new Gson();
    private Activity activity;
    private View root;
    private Author author;
    private volatile String favouriteId;
    private RelativeLayout layoutImageInner;
    private CardView cardViewImage;
    public ImageView imgCover;
    private ImageView coverBackground;
    public TextView txtTitle;
    public TextView txtDob;
    private LinearLayout layoutInfo;
    public LinearLayout layoutClose;
    public ImageView btnClose;
    public LinearLayout layoutShare;
    public ImageView btnShare;
    private ClipboardManager clipboard;

    private PagerAdapter pagerAdapter;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    /**
     * Created anew on each share tap and dismissed in the share thread's finally block.
     */
    private AlertDialog progressDialog;
    private StateRepository stateRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_author_detail);
        activity = this;
        adjustOrientation();
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // The intent must carry extras; the "author" JSON is used first, and if neither key is
        // present author stays null.
        Bundle extras = getIntent().getExtras();

        // Create author
        if (extras.containsKey("author")) {
            author = JsonUtils.jsonToObject(extras.containsKey("author") ? (String) extras.get("author") : null, new TypeToken<Author>() {
            });
        }
        else if (extras.containsKey("authorId")) {
            // The authorId value itself is not read; the author is whatever JSON was last stored
            // under LAST_AUTHOR_NAVIGATE.
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String json = stateRepository.getValueById("LAST_AUTHOR_NAVIGATE");
            author = JsonUtils.jsonToObject(json, new TypeToken<Author>() {
            });
        }

        // Must run after author is set, because PagerAdapter and showResult read it.
        init(activity, savedInstanceState);

        // Check author was update to date or not!
        checkUpdateAuthorOrNot(author, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // The Handler is built in onCreate, so it uses the main looper and this runs on
                // the main thread; author here is the field as it stands then, so it holds the
                // refreshed author. WHEN_DONE_FAIL is ignored and the screen keeps what the intent
                // data showed.
                if (msg.what == WHEN_DONE_SUCCESS) {
                    // Local update UI.
                    EventBusUtils.post(new OnUpdateAuthorEvent(author));
                }
                // Returning false lets the Handler's own handleMessage also run, which a plain
                // Handler leaves empty.
                return false;
            }
        }));
    }

    /**
     * Phones are locked to portrait; tablets keep free rotation, which resize also accounts for.
     */
    private void adjustOrientation() {
        // Lock orientation
        if (!UIUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        // assign variable
        layoutInfo = activity.findViewById(R.id.layoutInfo);
        coverBackground = activity.findViewById(R.id.coverBackground);
        layoutImageInner = activity.findViewById(R.id.layoutImageInner);
        cardViewImage = activity.findViewById(R.id.cardViewImage);
        imgCover = activity.findViewById(R.id.imgCover);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtDob = activity.findViewById(R.id.txtDob);
        layoutClose = activity.findViewById(R.id.layoutClose);
        btnClose = activity.findViewById(R.id.btnClose);
        layoutShare = activity.findViewById(R.id.layoutShare);
        btnShare = activity.findViewById(R.id.btnShare);

        tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);

        // assign values
        pagerAdapter = new PagerAdapter(this, author);
        // The adapter is given the author as it is now; a later refresh redraws the header through
        // showResult but does not rebuild the adapter.
        viewPager.setAdapter(pagerAdapter);

        // disable viewPager State
        viewPager.setSaveEnabled(false);

        // Links the tabs to the pager pages, with each tab's text taken from pagerAdapter.getTitle
        // for its position.
        TabLayout mTabLayout = activity.findViewById(R.id.tabLayout);
        new TabLayoutMediator(mTabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        String titleTab = pagerAdapter.getTitle(position);
                        tab.setText(titleTab);
                    }
                }
        ).attach();

        // close button
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap animation starts, then the activity finishes.
                AlphaAnimationUtils.start(v);
                AuthorDetailActivity.this.finish();
            }
        });

        // Views must already be looked up above, since both methods write to them.
        showResult();
        checkShare();
    }

    // show content
    private void showResult() {
        // A null author leaves every view as inflated. This runs from init and again on each
        // update event, so the listeners below are added again each time.
        if (author != null) {
            try {
                // display result
                if (author.getName() != null) {
                    txtTitle.setText(author.getName());

                    // The listener is never removed and runs on every layout pass; only when the
                    // last line is ellipsized does a tap on the title open AuthorNameDialog. If
                    // the name fits, getEllipsisCount(lines - 1) is 0 and a tap does nothing; once
                    // attached, the click stays even if the text later fits.
                    txtTitle.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    try {
                                        Layout l = txtTitle.getLayout();
                                        if (l != null) {
                                            int lines = l.getLineCount();
                                            if (lines > 0)
                                                if (l.getEllipsisCount(lines - 1) > 0) {
                                                    // show full text
                                                    txtTitle.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            AuthorNameDialog dialog = new AuthorNameDialog(activity, author);
                                                            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookNameDialog");
                                                        }
                                                    });
                                                }
                                        }
                                    } catch (Exception e) {
                                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            }
                    );
                    // Returning true consumes the long press. The menu offers copying
                    // the name.
                    txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            PopupMenu menu = new PopupMenu(activity, txtTitle);
                            menu.getMenuInflater().inflate(R.menu.touch_options_menu, menu.getMenu());
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Only the copy item acts, but every item click is reported as
                                    // handled.
                                    if (item.getItemId() == R.id.btnCopy) {
                                        ClipData clip = ClipData.newPlainText("name", author.getName());
                                        clipboard.setPrimaryClip(clip);
                                        // The toast text is two string resources joined by a
                                        // space.
                                        EventBusUtils.post(
                                                OnShowToastEvent.fromMsg(
                                                        new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_author") + " "
                                                                + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"),
                                                        CuteToast.INFO
                                                )
                                        );
                                    }
                                    return true;
                                }
                            });
                            menu.show();
                            return true;
                        }
                    });
                } else {
                    txtTitle.setText("");
                }

                // A missing date of birth shows the localized title_no_dob text instead of leaving
                // the field blank.
                if (author.getDob() != null) {
                    txtDob.setText(author.getDob());
                } else {
                    txtDob.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_no_dob"));
                }

                // The sharp cover loads in its own try so a failure here still lets the blurred
                // background load. The user drawable stands in while loading, on error and for a
                // null URL.
                try {
                    Glide.with(this.activity.getApplicationContext())
                            .load(AuthorCoverUtils.getCoverUrl(author))
                            .apply(GlideConst.defaultRequestOptions())
                            .centerCrop()
                            .placeholder(R.drawable.user)
                            .error(R.drawable.user)
                            .fallback(R.drawable.user)
                            .into(imgCover);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
                // The same cover URL is blurred (radius 25, sampling 1) into the backdrop; an
                // exception here skips the resizing below via the outer catch.
                Glide.with(this.activity.getApplicationContext())
                        .load(AuthorCoverUtils.getCoverUrl(author))
                        .transform(
                                new BlurTransformation(25, 1)
                        )
                        .apply(GlideConst.defaultRequestOptions())
                        .error(R.drawable.user)
                        .fallback(R.drawable.user)
                        .into(coverBackground);

                // The header height is derived from the cover size, so resize must run before
                // resizeLayout.
                UIItemSize uiItemSize = resize();
                resizeLayout(uiItemSize);
            } catch (Exception e) {
                Log.e("ORANGE", e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Only attaches the share listener; the share itself is built on a worker thread so the
     * blocking dialog can show meanwhile.
     */
    private void checkShare() {
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // Not cancelable, so it stays until the worker's finally dismisses it.
                    progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The link is the cloudflare_links_uri resource plus "/authors/"
                                // plus the author id, e.g. an id of 42 gives <base>/authors/42.
                                Uri link = Uri.parse(
                                        new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri")
                                                + "/"
                                                + PathEnum.authors.name()
                                                + "/"
                                                + author.getId()
                                );
                                String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                String description = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                                String authorName = author.getName();
                                String authorDescription = HtmlUtils.htmlToText(author.getDescription());
                                // Longer descriptions are cut to 200 characters plus "...", so a
                                // 250-character text is shared as 203 characters.
                                if (authorDescription.length() > 200) {
                                    authorDescription = authorDescription.substring(0, 200) + "...";
                                }
                                Intent sharingIntent = new Intent();
                                sharingIntent.setAction(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, authorName);
                                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                                        authorName + "\n\n" +
                                                authorDescription + "\n\n" +
                                                title + "\n\n" +
                                                description + "\n\n" +
                                                link
                                );

                                try {
                                    // With no app able to handle ACTION_SEND, a warning toast
                                    // replaces the chooser.
                                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                                } catch (ActivityNotFoundException ex) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    }).start();

                } catch (Exception e) {
                    // Only failures while creating the dialog or starting the thread reach here;
                    // errors inside the worker are just logged.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Cover width is 32% of screen width minus 10 on phones, and 12.5% (landscape) or 22%
     * (portrait) on tablets, with the cast taken before the subtraction; height keeps a 14.5:20.5
     * ratio. For a 1080px phone: (int)345.6 - 10 = 335 wide, 335 * 20.5 / 14.5 = 473.6, so 473
     * high, and the inner layout gets 355.
     */
    private UIItemSize resize() {
        double width = UIUtils.getScreenWidth(this);
        int widthImage = (int) (width * 3.2 / 10) - 10;
        if (UIUtils.isTablet(this.activity)) widthImage = (int) (width * (UIUtils.isLandscape(this.activity) ? 1.25 : 2.2) / 10) - 10;
        int heightImage = (int) ((widthImage * 20.5) / 14.5);
        imgCover.getLayoutParams().width = widthImage;
        imgCover.getLayoutParams().height = heightImage;
        imgCover.requestLayout();

        layoutImageInner.getLayoutParams().width = widthImage + 20;
        layoutImageInner.requestLayout();

        return new UIItemSize(widthImage, heightImage);
    }

    /**
     * Header height is the cover height divided by 0.65 on phones and by 0.7 on tablets, the
     * tablet case using integer division; a 473px cover gives 727px on a phone. Failures are
     * logged and leave the inflated height.
     */
    private void resizeLayout(UIItemSize uiItemSize) {
        try {
            LinearLayout layoutInfo = findViewById(R.id.layoutInfo);
            if (!UIUtils.isTablet(this.activity)) {
                int height = (int) ((uiItemSize.getHeight() * 10) / 6.5);
                layoutInfo.getLayoutParams().height = height;
            } else {
                int height = (uiItemSize.getHeight() * 10) / 7;
                layoutInfo.getLayoutParams().height = height;
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    // Storage on local
    private void checkUpdateAuthorOrNot(Author currentAuthor, Handler whenDone) {
        // Cache keys are per author id: one holds the fetch time in milliseconds as a string, the
        // other the author JSON. A missing timestamp, or one older than Const._1_HOUR * 240,
        // forces a network fetch; otherwise the cached JSON is used.
        final long currentTimeStamp = System.currentTimeMillis();
        final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        final String authorCacheTimeStampId = "LAST_AUTHOR_CACHE_TIME_" + currentAuthor.getId();
        final String authorCacheId = "LAST_AUTHOR_CACHE_DATA_" + currentAuthor.getId();

        boolean shouldUpdate = false;
        boolean isFetchExist = stateRepository.isExists(authorCacheTimeStampId);
        if (isFetchExist) {
            String lastUpdate = stateRepository.getValueById(authorCacheTimeStampId);
            // cache is valid for 240 hours
            if (currentTimeStamp - Long.valueOf(lastUpdate) > Const._1_HOUR * 240L) {
                shouldUpdate = true;
            }
        } else {
            shouldUpdate = true;
        }

        // The cache path runs on the calling thread; author is replaced before the message is
        // queued, and the message is handled after onCreate returns.
        if (!shouldUpdate) {
            // read blob from cache
            if (stateRepository.isExists(authorCacheId)) {
                author = JsonUtils.jsonToObject(stateRepository.getValueById(authorCacheId), new TypeToken<Author>() {
                });

                Message message = new Message();
                message.what = WHEN_DONE_SUCCESS;
                whenDone.sendMessage(message);
            } else {
                // no data available
                Message message = new Message();
                message.what = WHEN_DONE_FAIL;
                whenDone.sendMessage(message);
            }
        } else {
            // The network fetch runs on a plain thread; results come back only through the
            // Handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Author> authors = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getAuthors(Arrays.asList(new String[]{currentAuthor.getId()}));

                        // An empty or null result sends no message and writes no cache, so the
                        // next opening fetches again.
                        if (!CollectionUtils.isEmpty(authors)) {
                            // Replaced from this worker thread, then read on the main thread once
                            // the success message is handled.
                            author = authors.get(0);

                            // update states
                            StateRepository stateRepositoryLocal = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            // Both entries use the time taken when the check started, not when the
                            // fetch finished.
                            stateRepositoryLocal.save(new RealmState(authorCacheTimeStampId, String.valueOf(currentTimeStamp)));
                            stateRepositoryLocal.save(new RealmState(authorCacheId, JsonUtils.objectToJson(author)));

                            Message message = new Message();
                            message.what = WHEN_DONE_SUCCESS;
                            whenDone.sendMessage(message);
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);

                        // Any fetch failure reports WHEN_DONE_FAIL, which the Handler ignores, so
                        // the intent's author stays on screen.
                        Message message = new Message();
                        message.what = WHEN_DONE_FAIL;
                        whenDone.sendMessage(message);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The event's payload is not read; the screen is redrawn from the author field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateAuthorEvent event) {
        try {
            // update UI
            showResult();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shows the copy/translate menu anchored to the tab bar, triggered from the pages. The author
     * description's HTML is turned into plain text once, when the menu is built, and both items
     * use that text; an exception there is logged and no menu shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBookContentShowMenuEvent event) {
        try {
            PopupMenu menu = new PopupMenu(activity, tabLayout);
            menu.getMenuInflater().inflate(R.menu.touch_options_menu_with_translate, menu.getMenu());
            String bookContentPlainText = Jsoup.parse(author.getDescription()).text();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.btnCopy) {
                        try {
                            ClipData clip = ClipData.newPlainText("content", bookContentPlainText);
                            clipboard.setPrimaryClip(clip);
                            EventBusUtils.post(
                                    OnShowToastEvent.fromMsg(
                                            new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_author_introduction") + " "
                                                    + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
                                                    "title_copied"),
                                            CuteToast.INFO
                                    )
                            );
                        } catch (Exception ex) {
                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                    else if (itemId == R.id.btnTranslate) {
                        // Translation is only requested here by posting the plain text as an
                        // OnTranslateEvent.
                        EventBusUtils.post(new OnTranslateEvent(bookContentPlainText));
                    }

                    return true;
                }
            });
            menu.show();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
