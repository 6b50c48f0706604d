/*
 * Key strings for the book id, author, cover and name extras; each key's text equals its
 * constant's name.
 */
package com.nortazo.orange.model.consts;

public final class PortfolioExtraConst {

    public static final String BOOK_ID = "BOOK_ID";
    public static final String BOOK_AUTHOR = "BOOK_AUTHOR";
    public static final String BOOK_COVER = "BOOK_COVER";
    public static final String BOOK_NAME = "BOOK_NAME";
}
