/*
 * Lets an activity react after a download item sheet closes.
 */
package com.nortazo.orange.ui.activity.bookdetail;

public interface DownloadItemDialogDismissListener {
    void onDownloadItemDialogDissmiss();
}
