/*
 * Lets a host activity learn that the share sheet closed through its continue-share action.
 */
package com.nortazo.orange.ui.activity.bookdetail;

public interface ShareDialogDismissListener {
	void onShareDialogDissmiss();
}
