/*
 * Callback the filter dialog invokes on its hosts once Apply is pressed.
 */
package com.nortazo.orange.ui.community;

public interface CommentFilterDismissListener {
    void onFilterApply();
}
