package com.nortazo.orange.ui.activity.bookdetail.comment;

/**
 * Implemented by a host fragment handed to CommentDialog.setFragment; told about half a second
 * after the dialog closes.
 */
public interface CommentDialogDismissListener {
    void onCommentDialogDissmiss();
}
