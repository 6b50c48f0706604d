/*
 * Carries one id string in a field named categoryId, read through getCategoryId.
 */
package com.nortazo.orange.model.event;

public class OnSaveFavouriteSubjectEvent {
    private String categoryId;

    public OnSaveFavouriteSubjectEvent(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
