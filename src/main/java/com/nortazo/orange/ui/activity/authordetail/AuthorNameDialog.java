/*
 * Shows an author's full name in a dialog fragment with a borderless, centered, full-width window
 * on a transparent background. The name comes from the Author given to the two-argument
 * constructor; when the framework recreates the fragment through the no-argument constructor,
 * author is null, and onCreateView restores the text that onSaveInstanceState stored under
 * KEY_NAME. init runs first and blanks the text when there is no author, so the restore step must
 * come after it.
 */
package com.nortazo.orange.ui.activity.authordetail;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Author;

public class AuthorNameDialog extends DialogFragment {
    private Activity activity;
    private Author author;
    private View root;

    private TextView txtTitle;

    private static final String KEY_NAME = "name";

    /**
     * Used when the fragment is recreated; activity and author stay null, so the name comes only
     * from saved state.
     */
    public AuthorNameDialog() {

    }

    public AuthorNameDialog(Activity activity, Author author) {
        this.activity = activity;
        this.author = author;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_book_name, container, false);

        init(root);

        // Saved text is applied only without an author, so a live Author always wins over older
        // saved text.
        if (author == null && savedInstanceState != null) {
            txtTitle.setText(savedInstanceState.getCharSequence(KEY_NAME));
        }

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must come before the dialog gets content, which happens only after this
        // method returns. The transparent background lets the inflated layout's own background
        // show.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // txtTitle is null until onCreateView has run, so nothing is saved before the view exists.
        if (txtTitle != null) {
            outState.putCharSequence(KEY_NAME, txtTitle.getText());
        }
    }

    private void init(View root) {
        txtTitle = root.findViewById(R.id.txtTitle);

        if (author != null && author.getName() != null) {
            txtTitle.setText(author.getName());
        } else {
            txtTitle.setText("");
        }
    }
}
