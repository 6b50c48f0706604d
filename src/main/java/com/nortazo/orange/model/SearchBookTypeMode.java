/*
 * Maps each search book type mode to a type string such as epub or audio; ALL maps to null.
 */
package com.nortazo.orange.model;

/**
 * Type of book in search condition.
 */
public enum SearchBookTypeMode {
    ALL(null),
    EBOOK("epub"),
    STORY("story_epub"),
    SUMMARY("summary_epub"),
    AUDIO("audio"),
    COMIC("comic"),
    POEM("poem");

    private String type;

    SearchBookTypeMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
