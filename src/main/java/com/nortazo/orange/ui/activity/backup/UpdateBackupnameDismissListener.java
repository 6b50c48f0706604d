/*
 * Callback a host activity implements to learn the rename dialog closed.
 */
package com.nortazo.orange.ui.activity.backup;

public interface UpdateBackupnameDismissListener {
	void onUpdateBackupnameApply();
}
