/*
 * Implemented by the dialog's host to learn that a filter was applied.
 */
package com.nortazo.orange.ui.activity.bookrelated;

public interface CategoryFilterDismissListener {

  void onFilterApply();
}
