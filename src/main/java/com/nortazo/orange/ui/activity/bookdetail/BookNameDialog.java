/*
 * Shows a centered dialog with the book's name, and with its alternate name in parentheses on a
 * second line when that is not blank. onCreateDialog removes the title and makes the window full
 * width, content height and transparent. onCreateView then inflates the layout and fills the
 * single text view from the book passed to the constructor.
 */
package com.nortazo.orange.ui.activity.bookdetail;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;

import org.apache.commons.lang3.StringUtils;

public class BookNameDialog extends DialogFragment {
    private View root;
    private TextView txtTitle;
    private Activity activity;
    private Book book;

    /**
     * Leaves book null, so init throws inside its try, logs the error, and the title keeps its
     * layout text.
     */
    public BookNameDialog() {
    }

    public BookNameDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_book_name, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Requested before any content is set on the window, as requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root){
        try {
            txtTitle = root.findViewById(R.id.txtTitle);
            // Built only when the name is present: name "Alpha" with alt name "Beta" gives
            // "Alpha\n(Beta)". A null name shows an empty title even when an alt name exists.
            String txt = "";
            if(book.getName() != null) {
                txt += book.getName();
                if(StringUtils.isNotBlank(book.getAltName())) {
                    txt += "\n("+ book.getAltName() +")";
                }
                txtTitle.setText(txt);
            } else {
                txtTitle.setText("");
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+ e.getMessage(), e);
        }
    }
}
