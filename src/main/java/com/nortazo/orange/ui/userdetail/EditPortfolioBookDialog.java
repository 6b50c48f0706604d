/*
 * Shows a dialog for editing one book entry in a user's portfolio: its title text and, optionally,
 * the book it links to. The entry and its portfolio come from the constructor or, after
 * recreation, from JSON in the saved state. init binds the views, and checkBookInfo and
 * checkButtonStatus refresh the book card and the update button on each text change and on each
 * book-selection event received while the dialog is started. Update writes the edited title, plus
 * any newly picked book's id and extras, into the entry and saves it on a background thread.
 * Delete first asks for confirmation, then passes the answer to a Handler that removes the entry
 * on another thread. Both paths report their outcome by posting EventBus events rather than by
 * returning anything.
 */
package com.nortazo.orange.ui.userdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.model.event.OnDeletePortfolioBookEvent;
import com.nortazo.orange.model.event.OnPortfolioSelectedBookEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdatePortfolioBookEvent;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditPortfolioBookDialog extends DialogFragment {

    /**
     * Used only as the right-hand number of the character counter, so a five-letter title shows as
     * 5/64.
     */
    public static final int MAX_NAME_LENGTH = 64;

    /**
     * Message codes the ask dialog's buttons send to the delete Handler, read back from msg.what.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    private View root;

    private TextView txtDialogTitle;
    private LinearLayout layoutClose;
    private TextInputLayout editDetail;

    private TextView txtNameCount;
    private LinearLayout layoutUpdateParent;
    private LinearLayout layoutUpdate;
    private LinearLayout layoutDelete;

    private TextView txtNoSelect;
    private LinearLayout layoutBookCardView;
    private LinearLayout layoutSelect;
    private CardView cardViewImageBook;
    private ImageView imgCover;
    private TextView txtBookTitle;
    private TextView txtBookAuthor;

    /**
     * Stays empty until an OnPortfolioSelectedBookEvent with a non-null book arrives. Once
     * present, it takes precedence over the entry's stored book id and extras in the display, the
     * change check and the update.
     */
    private Optional<Book> selectedBook = Optional.empty();
    private Activity activity;
    private UserPortfolio userPortfolio;
    private UserPortfolioBook userPortfolioBook;

    /**
     * The same two strings also name the extras passed to PortfolioBookSelectionActivity in
     * checkBookInfo.
     */
    private static final String KEY_PORTFOLIO = "portfolio";
    private static final String KEY_PORTFOLIO_BOOK = "portfolioBook";

    /**
     * Leaves every field null. When the framework recreates the dialog, onCreateView takes them
     * from the host and the saved state.
     */
    public EditPortfolioBookDialog() {

    }

    /**
     * Sets only the host. The portfolio and entry stay null unless onCreateView finds them in the
     * saved state.
     */
    public EditPortfolioBookDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The dialog edits the given entry object in place, so the caller's instance sees the new
     * title, book id and extras.
     */
    public EditPortfolioBookDialog(Activity activity, UserPortfolio userPortfolio, UserPortfolioBook userPortfolioBook) {
        this.activity = activity;
        this.userPortfolio = userPortfolio;
        this.userPortfolioBook = userPortfolioBook;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is needed for the Glide load, the selection intent and the AlertDialog
        // builder.
        if (activity == null) activity = getActivity();
        // Restores from JSON only when no entry is already held, so live objects passed to the
        // constructor win over the saved copies.
        if (userPortfolioBook == null && savedInstanceState != null) {
            userPortfolio = JsonUtils.jsonToObject(savedInstanceState.getString(KEY_PORTFOLIO), new TypeToken<UserPortfolio>() {});
            userPortfolioBook = JsonUtils.jsonToObject(savedInstanceState.getString(KEY_PORTFOLIO_BOOK), new TypeToken<UserPortfolioBook>() {});
        }
        this.root = inflater.inflate(R.layout.dialog_edit_portfolio_book, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removing the title bar here works because the window content has not yet been set when
        // onCreateDialog runs.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both objects are stored as JSON strings and parsed back with TypeTokens in onCreateView.
        outState.putString(KEY_PORTFOLIO, JsonUtils.objectToJson(userPortfolio));
        outState.putString(KEY_PORTFOLIO_BOOK, JsonUtils.objectToJson(userPortfolioBook));
    }

    private void init(View rootView) {
        txtDialogTitle = rootView.findViewById(R.id.txtDialogTitle);
        layoutClose = rootView.findViewById(R.id.layoutClose);
        editDetail = rootView.findViewById(R.id.editDetail);

        layoutUpdateParent = rootView.findViewById(R.id.layoutUpdateParent);
        layoutUpdate = rootView.findViewById(R.id.layoutUpdate);
        layoutDelete = rootView.findViewById(R.id.layoutDelete);

        txtNameCount = rootView.findViewById(R.id.txtNameCount);

        txtNoSelect = rootView.findViewById(R.id.txtNoSelect);
        layoutBookCardView = rootView.findViewById(R.id.layoutBookCardView);
        layoutSelect = rootView.findViewById(R.id.layoutSelect);
        cardViewImageBook = rootView.findViewById(R.id.cardViewImageBook);
        imgCover = rootView.findViewById(R.id.imgCover);
        txtBookTitle = rootView.findViewById(R.id.txtBookTitle);
        txtBookAuthor = rootView.findViewById(R.id.txtBookAuthor);

        // A null stored title becomes empty text, which keeps the update button disabled until
        // something is typed.
        if (userPortfolioBook.getTitle() != null) {
            editDetail.getEditText().setText(userPortfolioBook.getTitle());
        } else {
            editDetail.getEditText().setText("");
        }

        // Runs only after every view is bound and the text is filled in, because both checks read
        // those views.
        checkBookInfo();
        checkButtonStatus();

        // Every edit re-runs checkButtonStatus, which updates the counter and the enabled state of
        // the update button.
        editDetail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkButtonStatus();
            }
        });

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                EditPortfolioBookDialog.this.dismiss();
            }
        });

        layoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // The title is set on the shared entry before the save starts, so the entry
                    // holds the new title even if the save fails.
                    userPortfolioBook.setTitle(editDetail.getEditText().getText().toString());

                    // For a newly picked book, the entry gets a fresh extras map with four keys,
                    // BOOK_ID, BOOK_NAME, BOOK_AUTHOR and BOOK_COVER. checkBookInfo later reads
                    // these back when no selection is held.
                    if (selectedBook.isPresent()) {
                        Book book = selectedBook.get();
                        userPortfolioBook.setBookId(book.getId());
                        Map<String, Object> extras = new LinkedHashMap<>();
                        extras.put("BOOK_ID", book.getId());
                        extras.put("BOOK_NAME", book.getName());
                        extras.put("BOOK_AUTHOR", book.getAuthor().getName());
                        extras.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                        userPortfolioBook.setExtras(extras);
                    }

                    // The save runs on a new thread. The success or error toast and the update
                    // event are posted from that thread instead of being returned.
                    INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                searchService.addPortfolioBook(userPortfolio.getId(), userPortfolioBook);
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_portfolio_book_update_success", CuteToast.SUCCESS));
                                EventBusUtils.post(new OnUpdatePortfolioBookEvent(userPortfolioBook));
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            } finally {
                                // The dialog closes in finally, so it closes after a failed save
                                // as well as after a successful one.
                                EditPortfolioBookDialog.this.dismiss();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        layoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // Deletion does not start directly; it waits for the ask dialog's answer, which
                // goes to a ConfirmDeletedItem handler.
                newAskOption(new ConfirmDeletedItem()).show();
            }
        });
    }

    /**
     * Shows the placeholder text only when the entry has a blank book id and no book is selected.
     * Otherwise it fills the card from the selection if one exists, or from the stored extras. A
     * missing extras key becomes an empty string, so extras holding only BOOK_NAME show the name
     * with a blank author.
     */
    private void checkBookInfo() {
        try {
            if (StringUtils.isBlank(userPortfolioBook.getBookId()) && !selectedBook.isPresent()) {
                txtNoSelect.setVisibility(View.VISIBLE);
                layoutBookCardView.setVisibility(View.GONE);
            } else {
                txtNoSelect.setVisibility(View.GONE);
                layoutBookCardView.setVisibility(View.VISIBLE);

                if (!selectedBook.isPresent()) {
                    Map<String, Object> extras = userPortfolioBook.getExtras();
                    String coverUrl = extras != null && extras.containsKey("BOOK_COVER") ? (String) extras.get("BOOK_COVER") : "";
                    String bookName = extras != null && extras.containsKey("BOOK_NAME") ? (String) extras.get("BOOK_NAME") : "";
                    String bookAuthorName = extras != null && extras.containsKey("BOOK_AUTHOR") ? (String) extras.get("BOOK_AUTHOR") : "";

                    showBook(userPortfolioBook.getId(), bookName, coverUrl, bookAuthorName);
                } else {
                    Book book = selectedBook.get();
                    showBook(book.getId(), book.getName(), BookCoverUtils.getCoverUrlOnline(book), book.getAuthor().getName());
                }
            }

            // Each call replaces the previous listener. The selection activity gets JSON copies of
            // both objects, and its choice returns through OnPortfolioSelectedBookEvent.
            layoutSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("portfolio", JsonUtils.objectToJson(userPortfolio));
                        bundle.putString("portfolioBook", JsonUtils.objectToJson(userPortfolioBook));

                        Intent intent = new Intent(activity, PortfolioBookSelectionActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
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
     * Sets the title and author text, then loads the cover into imgCover. default_image serves as
     * the placeholder, the error image and the fallback, so a failed or null URL still shows an
     * image.
     */
    private void showBook(String bookId, String bookName, String coverUrl, String bookAuthorName) {
        try {
            txtBookTitle.setText(bookName);
            txtBookAuthor.setText(bookAuthorName);

            try {
                Glide.with(activity)
                        .load(coverUrl)
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(imgCover);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The three labels are looked up by resource name through MainActivity's static instance. Each
     * button sends its code to the handler and then closes the ask dialog.
     */
    private AlertDialog newAskOption(Handler handler) {
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String labelYes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String labelNo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        return new AlertDialog.Builder(activity).setMessage(title).setPositiveButton(labelYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        }).setNegativeButton(labelNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        }).create();
    }

    /**
     * Compares the current text with the stored title. The book counts as changed only when a
     * selection exists and its id differs from the stored book id. For example, stored title
     * "Notes", typed "Notes" and no selection gives false. Any exception, such as a null stored
     * title, makes it report a change.
     */
    private boolean isChange() {
        try {
            boolean titleChange = userPortfolioBook.getTitle().compareTo(editDetail.getEditText().getText().toString()) != 0;
            boolean bookInfoChange = selectedBook.isPresent() && userPortfolioBook.getBookId().compareTo(selectedBook.get().getId()) != 0;
            return titleChange || bookInfoChange;
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return true;
    }

    /**
     * The update row becomes active only when the text is not blank and isChange reports an edit.
     * Typing "Hello" over the stored title "Hello" keeps it gray while showing 5/64.
     */
    private void checkButtonStatus() {
        if (!StringUtils.isBlank(editDetail.getEditText().getText().toString())
                && editDetail.getEditText().getText().toString().length() >= 1
                && isChange()) {
            layoutUpdate.setEnabled(true);
            layoutUpdate.setClickable(true);
            layoutUpdate.setBackgroundResource(R.drawable.background_button_organe);
        } else {
            layoutUpdate.setEnabled(false);
            layoutUpdate.setClickable(false);
            layoutUpdate.setBackgroundResource(R.drawable.background_button_gray);
        }

        txtNameCount.setText(editDetail.getEditText().getText().toString().length() + "/" + MAX_NAME_LENGTH);
        // The update row is made visible on every call, whatever the button state.
        layoutUpdateParent.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog is subscribed only between onStart and onStop, so onMessageEvent receives book
     * selections only in that window.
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
     * MAIN thread mode lets the handler touch the views directly. An event carrying a null book
     * leaves the current selection unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPortfolioSelectedBookEvent event) {
        try {
            if (event.getBook() != null) {
                selectedBook = Optional.of(event.getBook());
                checkBookInfo();
                checkButtonStatus();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    // Deletes the portfolio book once the user confirms in the ask dialog
    private class ConfirmDeletedItem extends Handler {

        /**
         * The no-argument Handler binds to the looper of the creating thread, which is the click
         * thread here, so handleMessage runs on that looper.
         */
        public ConfirmDeletedItem() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Only CONFIRM acts; CANCEL is ignored. The dialog closes only after a successful
            // delete; on failure an error toast is shown and the dialog stays open.
            if (msg.what == CONFIRM) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                            // Deletion is keyed by the portfolio id and the entry's own id, not by
                            // the linked book id.
                            searchService.deletePortfolioBook(userPortfolio.getId(), userPortfolioBook.getId());

                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_portfolio_book_delete_success", CuteToast.DELETE));
                            // The deleted entry is posted so that subscribers elsewhere can drop
                            // it from their own lists.
                            EventBusUtils.post(new OnDeletePortfolioBookEvent(userPortfolioBook));

                            EditPortfolioBookDialog.this.dismiss();
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        }
                    }
                }).start();
            }
        }
    }
}
