package com.nortazo.orange.model;

/**
 * A category opened on this device; id is the category's id.
 */
public class RealmFavouriteCategory {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
