/*
 * Shows a book's description as rendered HTML in a single text view, and long-pressing that view
 * posts an OnBookContentShowMenuEvent on the event bus. The book comes either from the
 * one-argument constructor or from the saved-state bundle through ViewStateUtils, and onCreateView
 * restores it before building the view so that showResult sees it. The book is written back to the
 * bundle in onSaveInstanceState so it survives recreation.
 */
package com.nortazo.orange.ui.activity.bookdetail.content;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.event.OnBookContentShowMenuEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.ViewStateUtils;
import com.google.gson.Gson;

import java.util.Optional;

public class ContentFragment extends Fragment {
    private ContentViewModel viewModel;
    private Gson gson = new Gson();
    private View root;
    private Activity activity;
    private Book book;
    private ClipboardManager clipboard;

    private TextView txtContent;

    /**
     * Leaves book null; it is filled only if onViewStateRestored finds one in the bundle.
     */
    public ContentFragment() {
    }

    public ContentFragment(Book book) {
        this.book = book;
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(ContentViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_content, container, false);
        // Called by hand before init so that a book restored from the bundle is in place when
        // showResult runs; the framework calls it again after the view is created, and that call
        // only reassigns the field.
        onViewStateRestored(savedInstanceState);
        activity = getActivity();
        // getActivity returns null once the fragment is detached, so this line relies on
        // onCreateView running while attached.
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        init(root);

        return root;
    }

    private void init(View root) {
        txtContent = root.findViewById(R.id.txtContent);

        showResult();
    }

    /**
     * If book is still null, getDescription throws inside the try, the text keeps its layout
     * default and no long-click listener is attached.
     */
    private void showResult() {
        try {
            if (book.getDescription() != null) {
                // FROM_HTML_MODE_COMPACT separates block-level elements with single line breaks
                // rather than blank lines.
                txtContent.setText(Html.fromHtml(book.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtContent.setText("");
            }

            txtContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    EventBusUtils.post(new OnBookContentShowMenuEvent());
                    // Returning false leaves the long click unconsumed, so the view's own
                    // long-press handling still runs after the event is posted.
                    return false;
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored because a recreated fragment goes through the no-argument constructor and would
        // otherwise lose the book.
        ViewStateUtils.saveBook(outState, this.book);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Optional<Book> bookOptional = ViewStateUtils.restoreBook(savedInstanceState);
        // The field is overwritten only when the bundle holds a book, so on first creation, with a
        // null bundle, the book passed to the constructor is kept.
        if (bookOptional.isPresent()) {
            this.book = bookOptional.get();
        }
    }
}
