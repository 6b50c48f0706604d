package com.nortazo.orange.ui.favourite;

/**
 * Implemented by the host fragment to learn that BookFavouriteFilterDialog applied a filter. By
 * then the new choice is already in the dialog's static fields.
 */
public interface BookFilterDismissListener {
    void onFilterApply();
}
