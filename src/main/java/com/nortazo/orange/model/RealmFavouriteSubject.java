package com.nortazo.orange.model;

/**
 * A quotations subject the user has opened.
 */
public class RealmFavouriteSubject {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
