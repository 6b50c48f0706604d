package com.nortazo.orange.model;

/**
 * Language of the app and of books; en_vi marks books in both languages. Constant names are the
 * stored and sent values; getValue is the short label shown on a book.
 */
public enum Lang {
    vi("VI"),
    en("EN"),
    en_vi("EN-VI");

    private String value;

    Lang(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
