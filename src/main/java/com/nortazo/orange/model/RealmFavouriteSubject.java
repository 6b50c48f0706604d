package com.nortazo.orange.model;

/**
 * A quotation subject opened on this device; id is the category's id.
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
