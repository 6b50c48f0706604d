/*
 * String keys for extra values attached to a comment: book cover, id, author and name, a paid-user
 * flag, an FCM token, the book and a quote locator.
 */
package com.nortazo.orange.model;

public final class CommmentExtraConst {
    public static final String BOOK_COVER = "BOOK_COVER";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String BOOK_AUTHOR = "BOOK_AUTHOR";
    public static final String BOOK_NAME = "BOOK_NAME";
    public static final String IS_PAID_USER = "IS_PAID_USER";
    public static final String FCM_TOKEN = "FCM_TOKEN";
    public static final String BOOK = "BOOK";
    public static final String QUOTE_LOCATOR = "QUOTE_LOCATOR";
}
