/*
 * Pairs a Category with a selection flag, and setters make both mutable after construction.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Category;

public class OnSelectCategoryEvent {
    private Category category;
    private boolean isSelect;

    public OnSelectCategoryEvent(Category category, boolean isSelect) {
        this.category = category;
        this.isSelect = isSelect;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * The accessors are isSelect and setSelect, while the parallel OnSelectBookEvent uses
     * isSelected, so match the right name for each class.
     */
    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
