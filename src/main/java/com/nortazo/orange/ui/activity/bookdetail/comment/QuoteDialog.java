/*
 * Collects a reader's note on a book passage and saves it as a new quote comment, or changes the
 * note of an existing quote. The constructor picks the mode: a non-null comment means editing,
 * otherwise a new quote is built from book, quoteContent and quoteLocator, which should be set
 * before the dialog is shown because init and send read them. Pressing send checks that the user
 * is signed in, then saves on a worker thread, posts events and toasts, and closes the dialog on
 * the main thread. Closing by any route goes through onDismiss, which posts an update or
 * new-comment event for the book.
 */
package com.nortazo.orange.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.event.OnNewCommentEvent;
import com.nortazo.orange.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateCommentEvent;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.community.CommentDialog;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Dialog for sharing a passage of a book as a quote comment, with the reader's note, or for
 * editing the note of a quote. The passage and its locator come from the reader through
 * setQuoteContent and setQuoteLocator; the locator is kept in the comment's extras so that the
 * quote can open the book at that place.
 */
public class QuoteDialog extends DialogFragment {

    /**
     * Starts the login screen and, in onDismiss, is told of the dismissal if it implements
     * OnDismissListener; null after the framework recreates the dialog through the no-argument
     * constructor.
     */
    private Activity activity;
    private Book book;
    /**
     * Set only when editing; its quote and locator stay as they were.
     */
    private Comment comment;
    /**
     * Shown and saved only when adding; in edit mode the comment's own quote is shown instead.
     */
    private String quoteContent;
    /**
     * Stored under QUOTE_LOCATOR in the new comment's extras, and stays null there if
     * setQuoteLocator was never called.
     */
    private String quoteLocator;

    /**
     * Bound in init; send reads the note from its EditText, so send can only run once the view
     * exists.
     */
    private TextInputLayout editDetail;
    /**
     * Created anew on each send and dismissed in the worker's finally block, whether the save
     * succeeds or fails.
     */
    private AlertDialog progressDialog;

    /**
     * Needed by the fragment framework to recreate the dialog; it leaves activity, book and
     * comment null.
     */
    public QuoteDialog() {
    }

    /**
     * Add mode: comment stays null, which selects the new-quote path in init, send and onDismiss.
     */
    public QuoteDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    /**
     * Edit mode: only the note and time of this comment are changed when it is saved.
     */
    public QuoteDialog(Activity activity, Book book, Comment comment) {
        this.activity = activity;
        this.book = book;
        this.comment = comment;
    }

    public void setQuoteContent(String quoteContent) {
        this.quoteContent = quoteContent;
    }

    public void setQuoteLocator(String quoteLocator) {
        this.quoteLocator = quoteLocator;
    }

    /**
     * Removes the title bar and makes the window full width, content height, centred and
     * transparent, so the layout's own background is all that shows. Window features must be
     * requested before content is set, which the framework does only after this method returns.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * The view is inflated without attaching it to the container, because the fragment attaches it
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_quote, container, false);
        init(root);
        return root;
    }

    private void init(View root) {
        TextView txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        TextView txtQuoteContent = root.findViewById(R.id.txtQuoteContent);
        editDetail = root.findViewById(R.id.editDetail);

        // In edit mode the title reads as an update and the stored quote is shown, so quoteContent
        // is ignored.
        txtDialogTitle.setText(comment != null ? R.string.title_update_quote : R.string.title_add_quote);
        txtQuoteContent.setText(comment != null ? comment.getQuote() : quoteContent);
        // The saved note is put back into the field only when editing and only if one exists.
        if (comment != null && comment.getContent() != null) {
            editDetail.getEditText().setText(comment.getContent());
        }

        // Closing without sending still runs onDismiss, so the comment event is posted even when
        // nothing was saved.
        root.findViewById(R.id.layoutClose).setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            dismiss();
        });
        root.findViewById(R.id.layoutSend).setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            send();
        });
    }

    /**
     * A signed-out reader is sent to the login screen first. The save runs on a worker thread and
     * reports through toasts, as CommentDialog does.
     */
    private void send() {
        if (UserService.getInstance().getCurrentUser() == null) {
            // Any failure while opening the login screen is logged and shown as a sign-in error
            // toast instead of being thrown.
            try {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                activity.startActivity(new Intent(activity, LoginActivity.class));
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
            }
            return;
        }
        // The note is read on the main thread before the worker starts, because views may only be
        // touched on the UI thread. An empty note is still sent.
        String note = editDetail.getEditText().getText().toString();
        progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
        progressDialog.show();
        new Thread(() -> {
            try {
                // Editing changes only the content and time; the id, quote, user and extras stay
                // as they were.
                if (comment != null) {
                    comment.setContent(note);
                    comment.setTime(System.currentTimeMillis());
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateComment(comment);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_update_comment_success", CuteToast.INFO));
                } else {
                    // A random UUID serves as the new comment's id, so every send creates a
                    // separate comment.
                    Comment quote = new Comment();
                    quote.setId(UUID.randomUUID().toString());
                    quote.setType(CommentType.quote);
                    quote.setBookId(book.getId());
                    quote.setContent(note);
                    quote.setQuote(quoteContent);
                    quote.setUser(UserService.getInstance().getCurrentUser());
                    quote.setTime(System.currentTimeMillis());
                    // The book's id, name, online cover URL and author name go into a nested map
                    // under BOOK. A book with no author gets an empty string rather than null.
                    Map<String, Object> bookExtras = new HashMap<>();
                    bookExtras.put("BOOK_ID", book.getId());
                    bookExtras.put("BOOK_NAME", book.getName());
                    bookExtras.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                    bookExtras.put("BOOK_AUTHOR", book.getAuthor() != null ? book.getAuthor().getName() : "");
                    Map<String, Object> extras = new HashMap<>();
                    extras.put("BOOK", bookExtras);
                    // Records whether the user has a subscription at the moment of posting; later
                    // changes are not reflected.
                    extras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());
                    extras.put("QUOTE_LOCATOR", quoteLocator);
                    quote.setExtras(extras);
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addComment(quote);
                    // The realtime event is posted only for new quotes, never for edits.
                    EventBusUtils.post(new OnNewRealtimeCommentEvent(quote));
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_send_comment_success", CuteToast.INFO));
                }
                // Runs only after either path has saved without an exception.
                CommentDialog.clearParentData();
                // dismiss is posted to the main looper because this code runs on the worker
                // thread.
                new Handler(Looper.getMainLooper()).post(this::dismiss);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_send_error_fail", CuteToast.ERROR));
            } finally {
                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * The book's cached comments are cleared as for any comment, and the host activity, when it
     * listens for dismissals, is told 500 ms later.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // book is null when the dialog was recreated through the no-argument constructor; the
            // event then carries a null id.
            String bookId = book != null ? book.getId() : null;
            if (comment != null) {
                EventBusUtils.post(new OnUpdateCommentEvent(bookId));
            } else {
                EventBusUtils.post(new OnNewCommentEvent(bookId));
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (activity instanceof DialogInterface.OnDismissListener) {
                    ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
                }
            }, 500);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
