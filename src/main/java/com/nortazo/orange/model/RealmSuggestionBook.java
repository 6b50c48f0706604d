package com.nortazo.orange.model;

/**
 * A book to suggest on the home screen.
 */
public class RealmSuggestionBook {
    private String id;

    public RealmSuggestionBook(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
