/*
 * Shows one quotation on a full-screen detail page: its HTML text, an optional note section, an
 * author note, the source, a favourite count and category chips, all over a randomly picked cover
 * image. onCreate only restores the Quotations object and, below Android 11, asks for storage
 * write permission. onResume calls initView every time the screen appears, so views are bound,
 * filled and wired again on each resume. initView runs showResult, which fills the views and
 * attaches the copy, author-navigation and share handlers, and then checkFavourite, which installs
 * either a remote favourite toggle for a signed-in Firebase user or a login prompt. The toggle
 * shares the volatile favouriteId between worker threads and the UI thread, and uses the button's
 * clickable flag to block taps while a lookup or write is running.
 */
package com.nortazo.orange.ui.quotations.activity.home;

import static android.text.Html.FROM_HTML_MODE_COMPACT;
import static com.nortazo.orange.MainActivity.mainActivityInstance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.Const;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.BookSource;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.CategoryType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Quotations;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.UserFavouriteQuotations;
import com.nortazo.orange.model.event.OnSaveFavouriteSubjectEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnSyncFavouriteQuotationStatusRealtimeEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.orange.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.orange.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.BitmapUtils;
import com.nortazo.orange.utils.HtmlUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.Normalizer;
import com.nortazo.orange.utils.NumberUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class QuotationsDetailActivity extends NoInternetBarActivity {
    public LinearLayout layoutContent;
    public TextView txtTitle, txtContent, txtAuthor, txtAuthorNoteTitle, txtAuthorNoteDesc, txtQuotationsNoteTitle, txtQuotationsNoteDesc, txtSource;
    public TextView txtFavourite;
    /**
     * Set to this in onCreate; the helpers and anonymous listeners use it as the Context for
     * finding views, popups and intents.
     */
    private Activity activity;
    public ConstraintLayout layoutQuotations;
    public LinearLayout layoutAuthorNoteParent, layoutAuthorNote, layoutQuotationsNoteParent, layoutQuotationsNote;
    public ImageView layoutBackground;
    /**
     * Set once in onCreate. It stays null when neither extra key is present, and showResult then
     * returns without filling any view.
     */
    private Quotations quotations;
    public MiniFlexCategoryAdapter recyclerViewAdapterCategory;

    public RecyclerView recyclerViewCategory;
    /**
     * prepareCategoryList replaces this with a new list on every call, so initCategory must build
     * its adapter after that call to get the current chips.
     */
    public List<Category> dataListCategory = new ArrayList<>();
    private FloatingActionButton btnClose;
    /**
     * Obtained in onCreate; the two long-press copy actions put plain-text clips here.
     */
    private ClipboardManager clipboard;
    /**
     * Record id of this user's favourite for the quotation; blank or null means not a favourite.
     * The lookup thread and the add and delete threads write it, and the UI-thread click listener
     * reads it, hence volatile.
     */
    private volatile String favouriteId;
    /**
     * Static, so one generator is shared by every instance; it only chooses which numbered cover
     * image to show.
     */
    private static Random quotationsCoverRandom = new Random();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is hidden because the layout supplies its own close button.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotations_detail);

        activity = this;
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        Bundle extras = getIntent().getExtras();

        // Two ways in: a JSON "quotations" extra, or a "quotationsId" extra. In the second case
        // the object is read back from the LAST_BOOK_NAVIGATE entry in StateRepository, and the id
        // value itself is not read.
        if (extras.containsKey("quotations")) {
            String valueJson = extras.containsKey("quotations") ? (String) extras.get("quotations") : null;
            quotations = JsonUtils.jsonToObject(valueJson, new TypeToken<Quotations>() {
            });
        } else if (extras.containsKey("quotationsId")) {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String valueJson = stateRepository.getValueById("LAST_BOOK_NAVIGATE");
            quotations = JsonUtils.jsonToObject(valueJson, new TypeToken<Quotations>() {
            });
        }

        // Only below API 30 (R), where writing the shared bitmap through MediaStore in shareImage
        // is governed by this permission; the result arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestPermissionID);

        }
    }

    /**
     * Handles the storage request result. The requestCode is not checked. If any permission was
     * refused and at least one of them can no longer be asked for, it shows a dialog leading to
     * the app's system settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array means the request was interrupted before the user answered,
        // so there is nothing to evaluate.
        if (permissions.length == 0) {
            return;
        }
        boolean allowed = true;

        // One non-granted entry is enough to clear the flag; for example {GRANTED, DENIED} gives
        // allowed = false.
        for (int x : grantResults)
            if (x != PackageManager.PERMISSION_GRANTED) allowed = false;

        if (!allowed) {
            boolean someDenied = false;
            // A rationale of true means the user denied this time but can be asked again, so it is
            // only logged. A rationale of false combined with a non-granted state is treated as
            // "never ask again".
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Log.e("denied", permission);
                } else {
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", permission);
                    } else {
                        Log.e("set to never ask again", permission);
                        someDenied = true;
                    }
                }
            }
            // The dialog appears only for permanent denial, because a new request would not show
            // the system prompt again.
            if (someDenied) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // Dialog strings are looked up by resource name through LangUtils, which is built
                // on MainActivity's static instance.
                String titleAskRequestPermissionStorage = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_request_permission_storage");
                String title_ask_request_permission_storage_desc = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_request_permission_storage_desc");

                alertDialogBuilder.setTitle(titleAskRequestPermissionStorage)
                        .setMessage(title_ask_request_permission_storage_desc)
                        .setPositiveButton(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_setting"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the settings detail page for this package so the user can
                                // grant storage access by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no"), new DialogInterface.OnClickListener() {
                            // The negative button only dismisses. Because the dialog is not
                            // cancelable, one of the two buttons must be pressed.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }

    }

    /**
     * Binds every view field and then fills them. Since onResume calls this each time, the
     * listeners, the adapter and the ad banner are all recreated on each resume.
     */
    private void initView() {

        loadAds(activity);

        btnClose = activity.findViewById(R.id.btnClose);
        // Close plays the tap animation and finishes the activity.
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutQuotations = activity.findViewById(R.id.mainContainer);

        layoutBackground = activity.findViewById(R.id.layoutBackground);

        txtContent = activity.findViewById(R.id.txtContent);
        txtAuthor = activity.findViewById(R.id.txtAuthor);
        layoutContent = activity.findViewById(R.id.layoutContent);
        layoutAuthorNoteParent = activity.findViewById(R.id.layoutAuthorNoteParent);
        layoutAuthorNote = activity.findViewById(R.id.layoutAuthorNote);
        txtAuthorNoteTitle = activity.findViewById(R.id.txtAuthorNoteTitle);
        txtAuthorNoteDesc = activity.findViewById(R.id.txtAuthorNoteDesc);

        layoutQuotationsNoteParent = activity.findViewById(R.id.layoutQuotationsNoteParent);
        layoutQuotationsNote = activity.findViewById(R.id.layoutQuotationsNote);
        txtQuotationsNoteTitle = activity.findViewById(R.id.txtQuotationsNoteTitle);
        txtQuotationsNoteDesc = activity.findViewById(R.id.txtQuotationsNoteDesc);

        txtFavourite = activity.findViewById(R.id.txtFavourite);
        txtSource = activity.findViewById(R.id.txtSource);

        // Order matters: showResult reads the fields bound above. checkFavourite looks up its own
        // button and needs quotations for its id.
        showResult();
        checkFavourite(activity);
    }

    /**
     * Fills the views from quotations and attaches the handlers. The outer try means that a
     * failure partway through leaves later views and listeners unset instead of crashing the
     * activity.
     */
    @SuppressLint("SetTextI18n")
    private void showResult() {
        if (quotations == null) {
            return;
        }

        try {
            loadAds(activity);

            // Kept in its own try so that a missing cover setting or a failed load does not skip
            // the rest of showResult.
            try {
                changeHighlightBlurBackground();
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }

            // Runs before the text is set; it also posts OnSaveFavouriteSubjectEvent for the first
            // category chip.
            initCategory();

            if (quotations.getName() != null) {
                txtTitle.setText(quotations.getName());
            } else {
                txtTitle.setText("");
            }

            if (quotations.getDescription() != null) {
                // The description is stored as HTML and rendered in compact mode, so tags display
                // as styling rather than raw markup.
                txtContent.setText(Html.fromHtml(quotations.getDescription(), FROM_HTML_MODE_COMPACT));
            } else {
                txtContent.setText("");
            }

            // The note heading depends on QuotationsAdapter.checkCategoryIsCadao over the
            // supplement categories: true uses "title_quotations_note", otherwise
            // "title_quotations_original".
            if (QuotationsAdapter.checkCategoryIsCadao(quotations.getSupplementCategories())) {
                LangUtils langUtils = new LangUtils(mainActivityInstance);
                String titleQuotationsNote = langUtils.getStringResourceByName("title_quotations_note");
                txtQuotationsNoteTitle.setText(titleQuotationsNote);
            } else {
                LangUtils langUtils = new LangUtils(mainActivityInstance);
                String titleQuotationsOriginal = langUtils.getStringResourceByName("title_quotations_original");
                txtQuotationsNoteTitle.setText(titleQuotationsOriginal);
            }
            // The note section is shown only when getEnDescription has non-whitespace text;
            // otherwise it is hidden and its old text cleared, because the same views are refilled
            // on every resume.
            if (StringUtils.isNotBlank(quotations.getEnDescription())) {
                layoutQuotationsNoteParent.setVisibility(View.VISIBLE);
                txtQuotationsNoteDesc.setText(Html.fromHtml(quotations.getEnDescription(), FROM_HTML_MODE_COMPACT));
            } else {
                layoutQuotationsNoteParent.setVisibility(View.GONE);
                txtQuotationsNoteDesc.setText("");
            }

            // The author note block is shown only when the author has a non-blank description, and
            // its title repeats the author name. With no author, both the name and the block are
            // blanked.
            if (quotations.getAuthor() != null) {
                txtAuthor.setText(quotations.getAuthor().getName());

                if (StringUtils.isNotBlank(quotations.getAuthor().getDescription())) {
                    layoutAuthorNoteParent.setVisibility(View.VISIBLE);
                    txtAuthorNoteTitle.setText(quotations.getAuthor().getName());
                    txtAuthorNoteDesc.setText(quotations.getAuthor().getDescription());
                } else {
                    layoutAuthorNoteParent.setVisibility(View.GONE);
                }
            } else {
                txtAuthor.setText("");
                layoutAuthorNoteParent.setVisibility(View.GONE);
            }

            // A missing statistic or a missing count shows "0"; otherwise
            // NumberUtils.formatViewCount formats the number.
            if (quotations.getStatistic() != null && quotations.getStatistic().getFavoriteCount() != null) {
                txtFavourite.setText(NumberUtils.formatViewCount(quotations.getStatistic().getFavoriteCount()));
            } else {
                txtFavourite.setText("0");
            }

            LangUtils langUtils = new LangUtils(mainActivityInstance);
            final String titleSource = langUtils.getStringResourceByName("title_quotations_source");

            // The source is stored as an enum constant name. A name that is not a BookSource
            // constant makes valueOf throw IllegalArgumentException, the outer catch takes it, and
            // the handlers below are not attached.
            if (quotations.getSource() != null) {
                BookSource bookSource = BookSource.valueOf(quotations.getSource());
                // Renders as a bold "title:" label followed by the domain of the matching
                // BookSource, or by "-" when there is no source.
                txtSource.setText(Html.fromHtml("<strong>" + titleSource + ":</strong> " + bookSource.getDomain(), FROM_HTML_MODE_COMPACT));
            } else {
                txtSource.setText(Html.fromHtml("<strong>" + titleSource + ":</strong> -", FROM_HTML_MODE_COMPACT));
            }

            // A long press on the content opens the touch options menu; only the btnCopy item
            // acts, and other items just close the menu.
            layoutContent.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupMenu popup = new PopupMenu(QuotationsDetailActivity.this.activity, layoutContent);
                    popup.getMenuInflater().inflate(R.menu.touch_options_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.btnCopy) {
                                // Builds plain text from the description, then a newline plus the
                                // plain note when it is non-blank (else a bare newline), then a
                                // newline, then "- Name" when there is an author. For example,
                                // description "A", note "B" and author "X" give "A\nB\n- X"; with
                                // no note the result is "A\n\n- X".
                                String content = HtmlUtils.htmlToTextSafe(quotations.getDescription())
                                        + (StringUtils.isNotBlank(HtmlUtils.htmlToTextSafe(quotations.getEnDescription())) ? "\n" + HtmlUtils.htmlToTextSafe(quotations.getEnDescription()) : "\n")
                                        + "\n";

                                if (quotations.getAuthor() != null) {
                                    content = content + "- " + (quotations.getAuthor() != null ? quotations.getAuthor().getName() : "");
                                }

                                ClipData clip = ClipData.newPlainText("quotations_content", content);
                                clipboard.setPrimaryClip(clip);

                                LangUtils langUtils = new LangUtils(mainActivityInstance);
                                String titleBookContent = langUtils.getStringResourceByName("title_book_content");
                                String titleCopied = langUtils.getStringResourceByName("title_copied");

                                // The toast text joins the "title_book_content" and "title_copied"
                                // strings with a space and is shown through the event bus.
                                EventBusUtils.post(OnShowToastEvent.fromMsg(titleBookContent + " " + titleCopied, CuteToast.INFO));
                            }
                            return true;
                        }
                    });
                    popup.show();
                    popup.setGravity(Gravity.CENTER);

                    return false;
                }
            });

            // Same long-press copy menu for the author note, copying the author's name and
            // description.
            layoutAuthorNote.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupMenu popup = new PopupMenu(QuotationsDetailActivity.this.activity, layoutAuthorNote);
                    popup.getMenuInflater().inflate(R.menu.touch_options_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.btnCopy) {
                                // Copies "Name\nDescription"; the second line and its newline are
                                // left out when the description is blank.
                                String content = quotations.getAuthor().getName()
                                        + (StringUtils.isNotBlank(quotations.getAuthor().getDescription()) ? "\n" + quotations.getAuthor().getDescription() : "");

                                ClipData clip = ClipData.newPlainText("quotations_author", content);
                                clipboard.setPrimaryClip(clip);

                                LangUtils langUtils = new LangUtils(mainActivityInstance);
                                String titleBookContent = langUtils.getStringResourceByName("title_book_author");
                                String titleCopied = langUtils.getStringResourceByName("title_copied");

                                EventBusUtils.post(OnShowToastEvent.fromMsg(titleBookContent + " " + titleCopied, CuteToast.INFO));
                            }
                            return true;
                        }
                    });
                    popup.show();
                    popup.setGravity(Gravity.CENTER);

                    return false;
                }
            });

            // One tap handler for the author name and the note title. It builds and starts the
            // next screen on a new thread, and any exception, including a null author, is only
            // logged.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent;

                                // An author without a description opens
                                // QuotationsSubjectDetailActivity filtered by authorId, with the
                                // author name as title and the "title_tab_author" prefix. An
                                // author with a description opens AuthorDetailActivity.
                                Author author = quotations.getAuthor();
                                if (StringUtils.isBlank(author.getDescription())) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("authorId", quotations.getAuthor().getId());
                                    bundle.putString("title", quotations.getAuthor().getName());
                                    bundle.putString("prefix", new LangUtils(mainActivityInstance).getStringResourceByName("title_tab_author"));
                                    intent = new Intent(activity, QuotationsSubjectDetailActivity.class);
                                    intent.putExtras(bundle);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("authorId", author.getId());

                                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    // The author JSON is saved under LAST_AUTHOR_NAVIGATE before
                                    // startActivity, so the entry exists when the next screen
                                    // opens. This is the same state-passing pattern that onCreate
                                    // reads through LAST_BOOK_NAVIGATE.
                                    stateRepository.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                    intent = new Intent(activity, AuthorDetailActivity.class);
                                    intent.putExtras(bundle);
                                }

                                activity.startActivity(intent);
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    });
                    thread.start();
                }
            };
            txtAuthor.setOnClickListener(onClickListener);
            txtAuthorNoteTitle.setOnClickListener(onClickListener);

            // Layout padding and text size come from QuotationsAdapter helpers, the text size
            // being derived from the description, so this screen matches the list rendering.
            QuotationsAdapter.adjustLayoutContent(activity, layoutContent);
            QuotationsAdapter.resizeTextView(quotations.getDescription(), txtContent, txtAuthor);

            // Share wiring is the last step, so it is skipped if any earlier step throws.
            checkShare(activity, quotations);
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * A signed-in Firebase user gets the working remote toggle; anyone else gets a button that
     * only leads to login.
     */
    private void checkFavourite(Activity activity) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null) {
            checkFavouriteRemote(activity);
        } else {
            checkFavouriteLocalAskLogin(activity);
        }
    }

    /**
     * Without a user, the icon is always the empty heart and a tap stores nothing; it only
     * animates and calls askLogin.
     */
    private void checkFavouriteLocalAskLogin(final Activity activity) {
        ImageButton btnFavourite = activity.findViewById(R.id.btnFavourite);

        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                askLogin(activity);
            }
        });
    }

    /**
     * Shows a sign-in-required toast and opens LoginActivity with an empty bundle; if starting it
     * throws, an error toast is posted instead.
     */
    private void askLogin(Activity activity) {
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
    }

    /**
     * Looks up the current favourite state on a worker thread, then lets each tap add or remove
     * the favourite record on worker threads. The button stays unclickable while any of these
     * calls runs.
     */
    private void checkFavouriteRemote(final Activity activity) {
        ImageButton btnFavourite = activity.findViewById(R.id.btnFavourite);
        // Favourite records and star counters go through the search service that NewsSearchFactory
        // returns for the TAMARIND_FIREBASE provider.
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        // Taps are blocked until the remote lookup sets favouriteId. The finally block re-enables
        // the button only when the lookup succeeded; after a failed lookup it stays unclickable,
        // so a click can't act on an unknown state.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean lookedUp = false;
                try {
                    // Returns this user's favourite record id for the quotation, or a blank value
                    // when there is none; the user is identified by the Firebase uid.
                    String foundFavouriteId = searchService.isFavouriteQuotations(quotations.getId(), FirebaseAuth.getInstance().getUid());
                    // Assigned before the button is re-enabled, so the first allowed tap already
                    // knows whether to add or delete.
                    favouriteId = foundFavouriteId;
                    lookedUp = true;
                    runOnUiThread(() -> {
                        // The filled gray heart marks a favourite and the outlined heart marks
                        // none; the icon is set on the UI thread because views belong to it.
                        if (StringUtils.isNotBlank(foundFavouriteId)) {
                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
                        } else {
                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
                        }
                    });

                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Posted, so it runs after the setClickable(false) below.
                    if (lookedUp) {
                        runOnUiThread(() -> btnFavourite.setClickable(true));
                    }
                }

            }
        });
        thread.start();

        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Each tap disables the button first, and the finally block of the thread
                    // doing the add or delete re-enables it, so overlapping taps cannot start a
                    // second add or delete.
                    btnFavourite.setClickable(false);
                    // A non-blank favouriteId means this tap removes the favourite; otherwise it
                    // adds one.
                    if (StringUtils.isNotBlank(favouriteId)) {

                        Thread thread1 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Deletes by record id. The icon and favouriteId are reset
                                    // only after the delete returns, so if it throws, favouriteId
                                    // is kept and the next tap tries the removal again.
                                    searchService.deleteFavouriteQuotations(favouriteId);
                                    runOnUiThread(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30));
                                    favouriteId = null;

                                    // Announces the changed favourite state on the event bus after
                                    // the record is gone.
                                    EventBusUtils.post(new OnSyncFavouriteQuotationStatusRealtimeEvent());

                                } catch (Exception ex) {
                                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                } finally {
                                    runOnUiThread(() -> btnFavourite.setClickable(true));
                                }
                            }
                        });
                        thread1.start();
                    } else {

                        // The count update runs on its own worker thread, beside thread1 below.
                        // The cooldown limits only the counter; the favourite record in thread1 is
                        // added on every tap in this branch.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);
                                    // One timestamp per quotation, stored as a string of epoch
                                    // milliseconds under this key.
                                    String keyLastAddFavourite = "LAST_ADD_FAVOURITE_TIME_" + quotations.getId();
                                    if (stateRepository.isExists(keyLastAddFavourite)) {
                                        Long currentTime = System.currentTimeMillis();
                                        // Example: a time stored at t and a tap at t plus five
                                        // hours give a difference below Const.ONE_DAY, so the
                                        // thread returns and neither the count nor the stored time
                                        // changes.
                                        Long lastAddTime = Long.valueOf(stateRepository.getValueById(keyLastAddFavourite));

                                        // cooldown 1 day: a quotation's favourite count goes up at most once a day per device
                                        if (currentTime - lastAddTime < Const.ONE_DAY) {
                                            return;
                                        }
                                    }

                                    // The new time is saved before the remote increment, so the
                                    // cooldown starts even if addQuotationsStar then fails.
                                    stateRepository.save(new RealmState(keyLastAddFavourite, String.valueOf(System.currentTimeMillis())));

                                    // A null count is sent as 0. The service receives the current
                                    // count and an increment of 1, and its returned total is
                                    // written back and displayed. A null statistic throws here and
                                    // is only logged.
                                    long favoriteCount = quotations.getStatistic().getFavoriteCount() == null ? 0
                                            : quotations.getStatistic().getFavoriteCount();
                                    long addStarResult = searchService.addQuotationsStar(quotations.getId(),
                                            favoriteCount,
                                            1);
                                    quotations.getStatistic().setFavoriteCount(addStarResult);

                                    runOnUiThread(() -> txtFavourite.setText(NumberUtils.formatViewCount(addStarResult)));

                                    // The "top_lifetime_quotations" counter is bumped by 1 on yet
                                    // another thread; a failure there is only logged and does not
                                    // affect the displayed count.
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                searchService.addStar("top_lifetime_quotations", quotations.getId(), 1);
                                            } catch (Exception ex) {
                                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                            }
                                        }
                                    });
                                    thread.start();
                                } catch (Exception ex) {
                                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                }
                            }
                        }).start();

                        Thread thread1 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Every add creates a fresh record with a random UUID. It
                                    // carries the quotation id, search keywords, the current user
                                    // and the creation time in milliseconds.
                                    UserFavouriteQuotations userFavouriteQuotations = new UserFavouriteQuotations();
                                    userFavouriteQuotations.setId(UUID.randomUUID().toString());
                                    userFavouriteQuotations.setQuotationsId(quotations.getId());

                                    String authorName = "";
                                    if (quotations.getAuthor() != null) {
                                        authorName = quotations.getAuthor().getName();
                                    }

                                    // Both keyword lists come from the description plus a space
                                    // plus the author name; with no author, the text is the
                                    // description followed by a single space.
                                    userFavouriteQuotations.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(quotations.getDescription() + " " + authorName)));
                                    userFavouriteQuotations.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(quotations.getDescription() + " " + authorName)));
                                    userFavouriteQuotations.setUser(UserService.getInstance().getCurrentUser());
                                    userFavouriteQuotations.setTime(System.currentTimeMillis());

                                    // The extras map holds the BOOK_TYPE enum name and
                                    // AUTHOR_NAME. A null book type throws here, so no record is
                                    // saved and the button is only re-enabled.
                                    Map<String, Object> hashMap = new HashMap<>();
                                    hashMap.put("BOOK_TYPE", quotations.getBookType().name());
                                    hashMap.put("AUTHOR_NAME", authorName);

                                    userFavouriteQuotations.setExtras(hashMap);
                                    // The service returns the new record's id. Storing it makes
                                    // the next tap take the delete branch.
                                    favouriteId = searchService.addFavouriteQuotations(userFavouriteQuotations);
                                    runOnUiThread(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray));

                                    EventBusUtils.post(new OnSyncFavouriteQuotationStatusRealtimeEvent());
                                } catch (Exception ex) {
                                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                } finally {
                                    // Re-enables the button whether the add succeeded or failed.
                                    runOnUiThread(() -> btnFavourite.setClickable(true));
                                }
                            }
                        });
                        thread1.start();
                    }

                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        // After setOnClickListener, which makes the view clickable again.
        btnFavourite.setClickable(false);
    }

    /**
     * Picks the cover image. The configured URL template is passed to String.format with a random
     * index from 1 to the configured size; for a size of 20.0, nextInt(20)+1 yields 1 to 20. A
     * missing setting leaves a null that throws, and showResult's inner catch takes it.
     */
    private void changeHighlightBlurBackground() {
        String bookCoverImageUrl = ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_URL") ? (String) ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_URL") : null;
        Double bookCoverImageSize = ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_SIZE") ? (Double) ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_SIZE") : null;
        String imgUrl = String.format(bookCoverImageUrl, quotationsCoverRandom.nextInt(bookCoverImageSize.intValue()) + 1);

        ImageView imgCover = activity.findViewById(R.id.imgCover);

        // Glide loads with the application context and shows default_image when the load fails or
        // the URL is null.
        Glide.with(activity.getApplicationContext())
                .load(imgUrl)
                .error(com.nortazo.orange.R.drawable.default_image)
                .fallback(com.nortazo.orange.R.drawable.default_image)
                .into(imgCover);
    }


    /**
     * Lays out the category chips with a wrapping FlexboxLayoutManager, builds the list, then the
     * adapter, and reports the first chip's id as OnSaveFavouriteSubjectEvent. With no chips,
     * get(0) throws IndexOutOfBoundsException, which is caught, so nothing is posted.
     */
    private void initCategory() {
        recyclerViewCategory = activity.findViewById(R.id.recyclerViewCategory);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(activity);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewCategory.setLayoutManager(flexboxLayoutManager);

        prepareCategoryList();

        recyclerViewAdapterCategory = new MiniFlexCategoryAdapter(activity, dataListCategory);
        recyclerViewCategory.setAdapter(recyclerViewAdapterCategory);

        try {
            EventBusUtils.post(new OnSaveFavouriteSubjectEvent(dataListCategory.get(0).getId()));
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }

    }

    /**
     * Starts from a new empty list and fills it only when the book type is BookType.quotations. A
     * null supplement list throws inside the try, leaving the list empty.
     */
    private void prepareCategoryList() {
        try {
            dataListCategory = new ArrayList<>();

            if (BookType.quotations == quotations.getBookType()) {
                // A category whose parent id equals the fixed id string is kept only if its type
                // is topic; any other category is kept only if its type is subject.
                List<Category> copyList = quotations.getSupplementCategories().stream()
                        .filter(c -> ("e91eef059a29580addf8ca7c9727e778".equals(c.getParentId()) && c.getType() == CategoryType.topic) ||
                                (!"e91eef059a29580addf8ca7c9727e778".equals(c.getParentId()) && c.getType() == CategoryType.subject))
                        .collect(Collectors.toList());
                dataListCategory.addAll(copyList);
            }

        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The share button and its surrounding layout share one listener. It opens the share menu
     * anchored at layoutQuotation, offering an image share or a text share.
     */
    private void checkShare(Activity activity, Quotations quotations) {
        final LinearLayout layoutChiaSe = activity.findViewById(R.id.layoutChiaSe);
        final ImageView btnChiaSe = activity.findViewById(R.id.btnChiaSe);
        final LinearLayout layoutQuotation = activity.findViewById(R.id.layoutQuotation);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(activity, layoutQuotation);
                popup.getMenuInflater().inflate(R.menu.btn_share_options_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            default:
                                break;
                            case R.id.btnCopyImage:
                                try {
                                    List<Bitmap> bitmaps = new ArrayList<>();

                                    // Captures the quotation card as a bitmap. A null capture is
                                    // dropped, so combineImageIntoOne receives a list of zero or
                                    // one bitmaps, with null as its second argument.
                                    Bitmap screenshot = BitmapUtils.getScreenShot(((CardView) activity.findViewById(R.id.cardViewQuotations)));

                                    Arrays.asList(screenshot).forEach(bitmap -> {
                                        if (bitmap != null) {
                                            bitmaps.add(bitmap);
                                        }
                                    });
                                    shareImage(BitmapUtils.combineImageIntoOne(bitmaps, null));

                                } catch (Exception ex) {
                                    // Any failure while capturing or combining ends in the
                                    // "title_can_not_share" error toast.
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                                }

                                break;
                            case R.id.btnCopyText:
                                try {
                                    LangUtils langUtils = new LangUtils(mainActivityInstance);
                                    String subject = langUtils.getStringResourceByName("title_nav_quotations");
                                    // The shared text is the plain description, then the note in
                                    // parentheses on its own line, then a blank line, the author
                                    // name and the author description. For example,
                                    // "Text\n(Note)\n\nName\nDesc".
                                    String text = HtmlUtils.htmlToTextSafe(quotations.getDescription());
                                    String quotationsEnDesc = HtmlUtils.htmlToTextSafe(quotations.getEnDescription());

                                    if (StringUtils.isNotBlank(quotationsEnDesc)) {
                                        text += "\n(" + quotationsEnDesc + ")";
                                    }

                                    if (quotations.getAuthor() != null) {
                                        text += "\n\n" + quotations.getAuthor().getName();
                                        if (StringUtils.isNotBlank(quotations.getAuthor().getDescription())) {
                                            text += "\n" + quotations.getAuthor().getDescription();
                                        }
                                    }

                                    shareText(subject, text);
                                } catch (Exception ex) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                                }

                                break;
                        }
                        return true;
                    }
                });
                popup.setGravity(Gravity.TOP | Gravity.RIGHT);
                popup.show();
            }
        };
        layoutChiaSe.setOnClickListener(onClickListener);
        btnChiaSe.setOnClickListener(onClickListener);
    }

    /**
     * Writes the bitmap into the MediaStore images collection under a random "Quotations <uuid>"
     * title, then shares the returned content URI through a chooser. Any failure before the
     * chooser, including a null URI string, falls to the outer catch and the "title_can_not_share"
     * toast.
     */
    private void shareImage(Bitmap bitmap) {
        try {
            String bitmapUrl = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "Quotations " + UUID.randomUUID().toString(), null);

            Uri imageUri = Uri.parse(bitmapUrl);
            Intent share = new Intent();

            share.setAction(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_SUBJECT, "");
            share.putExtra(Intent.EXTRA_TEXT, "");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);

            try {
                LangUtils langUtils = new LangUtils(mainActivityInstance);
                String titleShare = langUtils.getStringResourceByName("title_share");

                // Wrapping the intent in a chooser lets the user pick a target app; if no activity
                // can take it, ActivityNotFoundException gives a warning toast instead of the
                // error toast.
                startActivity(Intent.createChooser(share, titleShare));
            } catch (ActivityNotFoundException ex) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
            }
        } catch (Exception ex) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    private void shareText(String subject, String text) {
        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("text/*");
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, text);

            try {
                LangUtils langUtils = new LangUtils(mainActivityInstance);
                String titleShare = langUtils.getStringResourceByName("title_share");

                startActivity(Intent.createChooser(share, titleShare));
            } catch (ActivityNotFoundException ex) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
            }
        } catch (Exception ex) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    /**
     * Returns the active network's NetworkInfo from ConnectivityManager, which is null when no
     * default network is connected.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * initView runs on every resume, including the first, and any exception it throws is only
     * logged so the activity stays open.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            initView();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shows nothing when ConfigCacheService.isFilterCopyright is true for the app version.
     * Otherwise, users without a subscription get a bottom banner set up in adViewContainerBottom,
     * and subscribers have the bottom ad layout hidden.
     */
    private void loadAds(final Activity activity) {
        boolean hasFilterAds = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());

        if (hasFilterAds) {
            return;
        }

        boolean hasRegistered = SubscriptionPlanService.hasRegistered();
        if (!hasRegistered) {
            final FrameLayout adContainerViewBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adContainerViewBottom, R.string.orange_book_related_bottom, true);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Request code passed to requestPermissions in onCreate.
     */
    private final static int requestPermissionID = 101;

}
