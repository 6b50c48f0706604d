/*
 * Carries one category id string, set at construction and read through getCategoryId.
 */
package com.nortazo.orange.model.event;

public class OnSaveFavouriteCategoryEvent {
    private String categoryId;

    public OnSaveFavouriteCategoryEvent(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
