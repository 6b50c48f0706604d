/*
 * Pairs a CategoryFilterType with an int tab position, both fixed by the constructor. The position
 * is stored without range checks, so its valid values depend on the receiver.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.categoryfilter.CategoryFilterType;

public class OnShowCategoryTypeFilterEvent {
    private CategoryFilterType categoryFilterType;
    private int tabPosition;

    public OnShowCategoryTypeFilterEvent(CategoryFilterType categoryFilterType, int tabPosition) {
        this.categoryFilterType = categoryFilterType;
        this.tabPosition = tabPosition;
    }

    public CategoryFilterType getCategoryFilterType() {
        return categoryFilterType;
    }

    public int getTabPosition() {
        return tabPosition;
    }
}
