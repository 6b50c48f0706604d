/*
 * Keeps a static reference to the most recently shown quick-view sheet so any caller can dismiss
 * it later. show casts its context to FragmentActivity and uses a fixed tag. dismiss does nothing
 * when no sheet has been shown and ignores any exception.
 */
package com.nortazo.orange.ui.activity.bookdetail;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

public class BookQuickViewBottomDialogService {
    private static final BookQuickViewBottomDialogService INSTANCE = new BookQuickViewBottomDialogService();

    private static BookQuickViewBottomDialog lastDialog;

    public static BookQuickViewBottomDialogService getInstance() {
        return INSTANCE;
    }

    public void show(Context context, BookQuickViewBottomDialog dialog) {
        lastDialog = dialog;
        lastDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "bookQuickViewBottomDialog");

    }

    public void dismiss() {
        try {
            if (lastDialog != null) {
                lastDialog.dismiss();
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}
