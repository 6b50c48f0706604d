/*
 * Screen for writing a new book review or editing an existing one in a rich-text editor, then
 * saving it through a search service. onCreate loads the review when a reviewId extra is given,
 * then loads the book, and only after the book arrives does init wire the views, so every view
 * field stays null until then. Name, public-switch and editor changes all post checkButtonStatus,
 * which enables Save only for a usable name when something differs from the stored review. Save
 * builds or mutates a Review, writes it on a background thread, broadcasts update events through
 * EventBusUtils and closes the screen, while the saving flag blocks a second save.
 */
package com.nortazo.orange.ui.activity.review;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.Review;
import com.nortazo.orange.model.ReviewStatistic;
import com.nortazo.orange.model.event.OnCleanAllCommunityEvent;
import com.nortazo.orange.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.orange.model.event.OnNewCommentEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateCommentEvent;
import com.nortazo.orange.model.event.OnUpdateReviewEvent;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.OpenBookService;
import com.nortazo.orange.service.OpenReviewService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.Normalizer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.jkcarino.rtexteditorview.RTextEditorButton;
import com.jkcarino.rtexteditorview.RTextEditorToolbar;
import com.jkcarino.rtexteditorview.RTextEditorView;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ColorPickerDialogListener so the color dialogs opened from the editor toolbar report
 * back to onColorSelected, keyed by the dialog ids below.
 */
public class ReviewEditorActivity extends NoInternetBarActivity implements ColorPickerDialogListener {
    /**
     * In this class it only serves as the denominator of the name counter in checkButtonStatus;
     * nothing here cuts the name to this length.
     */
    public static final int MAX_NAME_LENGTH = 255;
    public String lastCacheCoverUrl = null;
    /**
     * Dialog ids let onColorSelected tell which picker answered: 0 sets the text color, 1 the text
     * background.
     */
    private static final int DIALOG_TEXT_FORE_COLOR_ID = 0;
    private static final int DIALOG_TEXT_BACK_COLOR_ID = 1;
    /**
     * Holds this activity so the anonymous load callbacks in onCreate can pass it to the services
     * and to init.
     */
    private Activity activity;
    private TextInputLayout txtName;
    private TextView txtNameCount;
    private ImageButton btnSave;
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private RTextEditorView editor;
    private View toolbarPadding;
    private Switch btnPublicMode;
    private String bookId;
    private String bookName;
    /**
     * Null when creating a new review; set from the reviewId load when editing, and then updated
     * in place by Save.
     */
    private Review currentReview;
    /**
     * Set by the book load before init runs; a new review's BOOK extras are read from it.
     */
    private Book book;
    /**
     * True from the moment a save thread is started until a failure posts it back to false; on
     * success the activity finishes instead.
     */
    private boolean saving;

    /**
     * Reads bookId and the optional bookName and reviewId from the intent extras, and the bundle
     * is used without a null check, so extras must be present. With a reviewId the review is
     * fetched first and the book fetch is chained inside its callback, so init sees both; without
     * one only the book is fetched. The Handlers are created here on the main thread, so their
     * callbacks and init run on the main looper. A message whose what is not 0 just returns,
     * leaving the views unwired.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_review_editor);
        activity = this;
        final Bundle bundle = getIntent().getExtras();
        bookId = (String) bundle.get("bookId");
        if (bundle.containsKey("bookName")) {
            bookName = (String) bundle.get("bookName");
        }
        if (bundle.containsKey("reviewId")) {
            final String reviewId = (String) bundle.get("reviewId");
            final OpenReviewService openReviewService = OpenReviewService.getInstance();
            openReviewService.getReview(activity, reviewId, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    if (message.what == 0) {
                        currentReview = (Review) message.obj;
                        OpenBookService.getInstance().getBook(activity, bookId, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                if (message.what == 0) {
                                    book = (Book) message.obj;
                                    // The loaded book's name replaces any bookName passed in the
                                    // extras before the title is formatted.
                                    bookName = book.getName();
                                    init(activity, savedInstanceState);
                                }
                                return false;
                            }
                        }));
                    }
                    return false;
                }
            }));
        } else {
            OpenBookService.getInstance().getBook(activity, bookId, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    if (message.what == 0) {
                        book = (Book) message.obj;
                        bookName = book.getName();
                        init(activity, savedInstanceState);
                    }
                    return false;
                }
            }));
        }
    }

    /**
     * Second stage of setup, run once the book has loaded: wires close, fills the title, then
     * delegates to init(activity) and doOnChangeHomeCover.
     */
    private void init(final Activity activity, final Bundle savedInstanceState) {
        btnClose = activity.findViewById(R.id.btnClose);
        btnSave = activity.findViewById(R.id.btnSave);
        txtTitle = activity.findViewById(R.id.txtTitle);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        // The title format string is looked up through LangUtils built on
        // MainActivity.mainActivityInstance and takes bookName as its single argument.
        final LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        final String title = String.format(langUtils.getStringResourceByName("title_review_main"), bookName);
        txtTitle.setText(title);
        init(activity);
        doOnChangeHomeCover();
    }

    /**
     * Order matters: initReviewInfo finds txtName, txtNameCount and btnPublicMode, initEditor
     * finds editor, and checkButtonStatus reads all of them plus btnSave, so it must run last.
     */
    private void init(final Activity activity) {
        initReviewInfo(activity);
        initEditor(activity);
        checkButtonStatus();
    }

    /**
     * Fills the name and public switch from currentReview, or a suggested name for a new review,
     * then attaches the listeners and the Save handler. Any exception here is logged and shown as
     * an error toast after two seconds instead of ending setup with a crash.
     */
    private void initReviewInfo(final Activity activity) {
        try {
            txtName = findViewById(R.id.txtName);
            txtNameCount = findViewById(R.id.txtNameCount);
            btnPublicMode = findViewById(R.id.btnPublicMode);
            // Initial values are set before the TextWatcher and checked-change listener are
            // attached below, so filling them does not trigger checkButtonStatus.
            if (currentReview != null) {
                if (currentReview.getName() != null) {
                    txtName.getEditText().setText(currentReview.getName());
                } else {
                    txtName.getEditText().setText("");
                }
                // A null access is treated like private: the switch is on only for public_mode.
                if (currentReview.getPublicAccess() != null) {
                    if (PublicAccessEnum.public_mode == currentReview.getPublicAccess()) {
                        btnPublicMode.setChecked(true);
                    } else {
                        btnPublicMode.setChecked(false);
                    }
                } else {
                    btnPublicMode.setChecked(false);
                }
            } else {
                // New review: the suggested name is formatted with the current user's name and the
                // book name; if building it throws, the error is only logged and the field keeps
                // whatever it held.
                try {
                    final LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                    final String txtName_Value = String.format(langUtils.getStringResourceByName("title_add_review_name_suggestion"),
                            UserService.getInstance().getCurrentUser().getName(), bookName);
                    txtName.getEditText().setText(txtName_Value);
                } catch (final Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
            txtName.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Revalidation is posted to the main looper, so it runs on a later turn rather
                    // than inside the text-change callback.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> checkButtonStatus());
                }
            });
            btnPublicMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> checkButtonStatus());
                }
            });
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Ignores taps while a save thread is still pending.
                    if (saving) {
                        return;
                    }
                    AlphaAnimationUtils.start(v);
                    try {
                        boolean edit = false;
                        Review review = null;
                        // Edit path: the existing review object is updated in place with the new
                        // name, HTML content, access, name-based keywords and a fresh timestamp.
                        if (currentReview != null) {
                            currentReview.setName(txtName.getEditText().getText().toString());
                            currentReview.setContent(editor.getHtml());
                            currentReview.setPublicAccess(btnPublicMode.isChecked() ? PublicAccessEnum.public_mode : PublicAccessEnum.private_mode);
                            // Both keyword lists are built from the name only, not from the
                            // content, so they change only when the name does.
                            currentReview.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(currentReview.getName())));
                            currentReview.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(currentReview.getName())));
                            currentReview.setTime(System.currentTimeMillis());
                            edit = true;
                            review = currentReview;
                        } else {
                            review = new Review();
                            review.setId(UUID.randomUUID().toString());
                            review.setBookId(bookId);
                            review.setName(txtName.getEditText().getText().toString());
                            review.setContent(editor.getHtml());
                            review.setPublicAccess(btnPublicMode.isChecked() ? PublicAccessEnum.public_mode : PublicAccessEnum.private_mode);
                            review.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(review.getName())));
                            review.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(review.getName())));
                            review.setTime(System.currentTimeMillis());
                            review.setUser(UserService.getInstance().getCurrentUser());
                            final ReviewStatistic statistic = new ReviewStatistic();
                            review.setStatistic(statistic);
                            // extras carries a BOOK map copied from the loaded book plus
                            // IS_PAID_USER from SubscriptionPlanService.hasRegistered; a book
                            // without an author stores an empty BOOK_AUTHOR.
                            final Map<String, Object> extras = new HashMap<>();
                            review.setExtras(extras);
                            final Map<String, Object> book = new HashMap<>();
                            book.put("BOOK_ID", ReviewEditorActivity.this.book.getId());
                            book.put("BOOK_NAME", ReviewEditorActivity.this.book.getName());
                            book.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(ReviewEditorActivity.this.book));
                            book.put("BOOK_AUTHOR", ReviewEditorActivity.this.book.getAuthor() != null ? ReviewEditorActivity.this.book.getAuthor().getName() : "");
                            extras.put("BOOK", book);
                            extras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());
                        }
                        // Final copies so the worker thread's Runnable can capture the mode and
                        // the review.
                        final boolean isEdit = edit;
                        final Review updateReview = review;
                        // Both add and update go through the service picked for
                        // NewsProvider.TAMARIND_FIREBASE.
                        final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // The write runs off the main thread; UI work from it, the toasts and the
                        // saving reset, is posted back to the main looper.
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (isEdit) {
                                        searchService.updateReview(updateReview);
                                        final Handler handler = new Handler(Looper.getMainLooper());
                                        // The success toast is delayed two seconds, so it can
                                        // appear after this screen has already finished.
                                        handler.postDelayed(() -> EventBusUtils.post(OnShowToastEvent.fromMsgId("title_review_saved", CuteToast.SUCCESS)), 2000L);
                                    } else {
                                        searchService.addReview(updateReview);
                                        final Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(() -> EventBusUtils.post(OnShowToastEvent.fromMsgId("title_review_saved", CuteToast.SUCCESS)), 2000L);
                                    }
                                    // After a successful write, listeners get the review itself,
                                    // an update for its book and a new-comment notice; then
                                    // community data is cleared and the activity is finished from
                                    // this worker thread.
                                    EventBusUtils.post(new OnUpdateReviewEvent(updateReview, isEdit));
                                    EventBusUtils.post(new OnUpdateCommentEvent(updateReview.getBookId()));
                                    EventBusUtils.post(new OnNewCommentEvent(updateReview.getBookId()));
                                    clearParentData();
                                    finish();
                                } catch (final Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                    // Failure re-enables saving on the main thread and shows an
                                    // error toast two seconds later; the user stays on the screen
                                    // with the edits still in the fields.
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(() -> saving = false);
                                    handler.postDelayed(() -> EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR)), 2000L);
                                }
                            }
                        });
                        thread.start();
                        // Set after start, but the failure path resets it through a post to the
                        // main looper, which cannot run until this click handler returns, so the
                        // reset always lands after this assignment.
                        saving = true;
                    } catch (final Exception e) {
                        // Catches errors while building the review, before any thread starts, so
                        // saving stays false here.
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR)), 2000L);
                    }
                }
            });
        } catch (final Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR)), 2000L);
        }
    }

    /**
     * Binds the rich-text editor and its toolbar, loads the starting HTML, and wires the color,
     * table and link buttons.
     */
    private void initEditor(final Activity activity) {
        editor = findViewById(R.id.editor_view);
        toolbarPadding = findViewById(R.id.toolbarPadding);

        // The spacer under the editor is shown only while the editor has focus.
        editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    toolbarPadding.setVisibility(View.VISIBLE);
                } else {
                    toolbarPadding.setVisibility(View.GONE);
                }
            }
        });
        // Content edits feed isChange, so they revalidate Save the same way name edits do.
        editor.setOnTextChangeListener(new RTextEditorView.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> checkButtonStatus());
            }
        });

        RTextEditorToolbar toolbar = findViewById(R.id.editor_toolbar);
        // Toolbar buttons act on this editor, so the binding must be in place before any
        // formatting button is used.
        toolbar.setEditorView(editor);

        // New review: starts with two empty paragraphs followed by a suggestion paragraph from the
        // string resources; an existing review loads its stored HTML instead.
        if (currentReview == null) {
            final LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            final String contentSuggestion = langUtils.getStringResourceByName("title_add_review_content_suggestion");
            editor.setHtml("<p></p><p></p><p>" + contentSuggestion + "</p>");
        } else {
            editor.setHtml(currentReview.getContent());
            editor.requestLayout();
        }

        // ColorPickerDialog: open foreground color picker dialog.
        RTextEditorButton textForeColor = findViewById(R.id.text_fore_color);
        // Alpha is hidden and custom colors are allowed; the chosen color returns through
        // onColorSelected with DIALOG_TEXT_FORE_COLOR_ID.
        textForeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.newBuilder()
                        .setDialogId(DIALOG_TEXT_FORE_COLOR_ID)
                        .setDialogTitle(R.string.dialog_title_text_color)
                        .setShowAlphaSlider(false)
                        .setAllowCustom(true)
                        .show(ReviewEditorActivity.this);
            }
        });

        // ColorPickerDialog: open background color picker dialog.
        RTextEditorButton textBackColor = findViewById(R.id.text_back_color);
        // Same picker setup; the result returns with DIALOG_TEXT_BACK_COLOR_ID and becomes the
        // text background.
        textBackColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog.newBuilder()
                        .setDialogId(DIALOG_TEXT_BACK_COLOR_ID)
                        .setDialogTitle(R.string.dialog_title_text_back_color)
                        .setShowAlphaSlider(false)
                        .setAllowCustom(true)
                        .show(ReviewEditorActivity.this);
            }
        });

        // InsertTableDialogFragment: insert table into the editor.
        RTextEditorButton insertTable = findViewById(R.id.insert_table);
        insertTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is created on every tap and given the shared callback field, which
                // passes its column and row counts to editor.insertTable.
                InsertTableDialogFragment dialog = InsertTableDialogFragment.newInstance();
                dialog.setOnInsertClickListener(onInsertTableClickListener);
                dialog.show(getSupportFragmentManager(), "insert-table-dialog");
            }
        });

        // InsertLinkDialogFragment: insert link into the editor.
        RTextEditorButton insertLink = findViewById(R.id.insert_link);
        insertLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is created on every tap; its callback hands the entered text and
                // URL to editor.insertLink.
                InsertLinkDialogFragment dialog = InsertLinkDialogFragment.newInstance();
                dialog.setOnInsertClickListener(onInsertLinkClickListener);
                dialog.show(getSupportFragmentManager(), "insert-link-dialog");
            }
        });

    }

    // InsertTableDialogFragment: insert table result callback.
    private final InsertTableDialogFragment.OnInsertClickListener onInsertTableClickListener =
            new InsertTableDialogFragment.OnInsertClickListener() {
                @Override
                public void onInsertClick(int columnCount, int rowCount) {
                    editor.insertTable(columnCount, rowCount);
                }
            };

    // InsertLinkDialogFragment: insert link result callback.
    private final InsertLinkDialogFragment.OnInsertClickListener onInsertLinkClickListener =
            new InsertLinkDialogFragment.OnInsertClickListener() {
                @Override
                public void onInsertClick(String linkText, String linkUrl) {
                    editor.insertLink(linkText, linkUrl);
                }
            };

    /**
     * Enables Save when the name is not all whitespace, is at least three characters long and
     * isChange reports a difference. Example: "ab" has length 2 and stays disabled; "   " has
     * length 3 but is blank, so it also stays disabled; "abc" on a new review enables Save because
     * isChange returns true there. The counter is refreshed on every call, so a 12-character name
     * shows 12/255.
     */
    private void checkButtonStatus() {
        if (!StringUtils.isBlank(txtName.getEditText().getText().toString()) &&
                txtName.getEditText().getText().toString().length() >= 3 && isChange()) {
            btnSave.setEnabled(true);
            btnSave.setClickable(true);
            btnSave.setImageResource(R.drawable.ic_baseline_saved_24);
        } else {
            btnSave.setEnabled(false);
            btnSave.setClickable(false);
            btnSave.setImageResource(R.drawable.ic_baseline_saved_24_gray);
        }
        txtNameCount.setText(txtName.getEditText().getText().toString().length() + "/" + MAX_NAME_LENGTH);
    }

    /**
     * Compares name, HTML and public flag with currentReview. For a new review currentReview is
     * null, the first comparison throws, the exception is swallowed and the method returns true,
     * so a new review always counts as changed; a stored null name or content likewise yields
     * true.
     */
    private boolean isChange() {
        try {
            final boolean nameChange = currentReview.getName().compareTo(txtName.getEditText().getText().toString()) != 0;
            // A null editor HTML is compared as the empty string.
            final boolean contentChange = currentReview.getContent().compareTo((editor.getHtml() == null ? "" : editor.getHtml())) != 0;
            // True when the stored public state differs from the switch. Example: stored
            // private_mode makes equals false, a switched-on control gives true, and false != true
            // marks a change.
            final boolean publicAccessChange = PublicAccessEnum.public_mode.equals(currentReview.getPublicAccess()) != btnPublicMode.isChecked();
            if (!nameChange && !contentChange && !publicAccessChange) {
                return false;
            }
        } catch (final Exception ignore) {
        }
        return true;
    }

    /**
     * Inflates the undo and redo actions that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.editor_menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_undo) {
            editor.undo();
            return true;
        } else if (id == R.id.action_redo) {
            editor.redo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases the editor after the superclass teardown. If the loads never reached init, editor
     * is still null and the resulting exception is swallowed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The text-change listener is removed first so teardown does not post more
            // checkButtonStatus calls.
            editor.setOnTextChangeListener(null);
            editor.removeAllViews();
            editor.destroy();
            editor = null;
        } catch (final Exception ignore) {
        }
    }

    // ColorPickerDialog: apply selected color.
    @Override
    public void onColorSelected(int dialogId, int color) {
        // Routes by the id set on each builder; any other id is ignored.
        switch (dialogId) {
            case DIALOG_TEXT_FORE_COLOR_ID:
                editor.setTextColor(color);
                break;
            case DIALOG_TEXT_BACK_COLOR_ID:
                editor.setTextBackgroundColor(color);
                break;
        }
    }

    // ColorPickerDialog: do not apply color when dismissed.
    @Override
    public void onDialogDismissed(int dialogId) {
    }


    /**
     * Called from the save worker thread just before finish: posts events to clean the
     * all-community and own-community data, and ignores exceptions so a failing post cannot stop
     * the activity from closing.
     */
    private void clearParentData() {
        try {
            EventBusUtils.post(new OnCleanAllCommunityEvent());
            EventBusUtils.post(new OnCleanMyselfCommunityEvent());
        } catch (final Exception ignore) {
        }
    }
}
