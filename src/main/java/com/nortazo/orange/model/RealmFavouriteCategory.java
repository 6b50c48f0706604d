package com.nortazo.orange.model;

/**
 * A category the user has opened, kept to narrow the home screen's newest books.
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
