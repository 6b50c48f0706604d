/*
 * Shows an author's description as formatted HTML on a tab page, and posts an
 * OnBookContentShowMenuEvent through EventBusUtils when that text is long-pressed. The Author
 * arrives through the constructor. onCreateView inflates the layout, then init finds the text view
 * and showResult fills it, so the text is set once each time the view is created. With the
 * no-argument constructor author is null, and showResult ends in its catch block, which logs a
 * warning and sets no text.
 */
package com.nortazo.orange.ui.activity.authordetail.content;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;
import com.nortazo.orange.model.event.OnBookContentShowMenuEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.google.gson.Gson;

public class ContentFragment extends Fragment {

    private ClipboardManager clipboard;
    private ContentViewModel viewModel;
    private View root;
    private Activity activity;
    private TextView txtContent;

    private Gson gson = new Gson();
    private Author author;


    public ContentFragment() {}

    public ContentFragment(Author author) {
        this.author = author;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(ContentViewModel.class);
        root = inflater.inflate(R.layout.fragment_author_introduction, container, false);
        activity = getActivity();
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        init(root);
        return root;
    }


    private void init(View rootView) {
        txtContent = rootView.findViewById(R.id.txtContent);
        showResult();
    }

    private void showResult() {
        try {
            if (author.getDescription() != null) {
                // FROM_HTML_MODE_COMPACT puts single line breaks between block elements instead of
                // blank lines. This two-argument overload needs API 24 or later.
                Spanned spanned = Html.fromHtml(author.getDescription(), Html.FROM_HTML_MODE_COMPACT);
                txtContent.setText(spanned);
            } else {
                // A null description clears the text instead of leaving the layout's default text.
                txtContent.setText("");
            }

            txtContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    EventBusUtils.post(new OnBookContentShowMenuEvent());
                    // Returning false leaves the long press unconsumed, so the view's own
                    // long-click handling still runs after the event is posted.
                    return false;
                }
            });

        } catch (Exception se) {
            // Any failure here, including a null author, is only logged.
            Log.w("ORANGE", "Unexpected error: " + se.getMessage(), se);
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

}
