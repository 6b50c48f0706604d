/*
 * Pairs each search language option with a Lang value; ALL carries none, so both getters return
 * null for it.
 */
package com.nortazo.orange.model;

/**
 * Language of book in search condition.
 */
public enum SearchBookLang {
    ALL(null),
    VI(Lang.vi),
    EN(Lang.en),
    EN_VI(Lang.en_vi);

    private Lang lang;

    SearchBookLang(Lang lang) {
        this.lang = lang;
    }

    public Lang getLang() {
        return lang;
    }

    public String getLangAsString() {
        if (lang == null) return null;
        return lang.name();
    }
}
