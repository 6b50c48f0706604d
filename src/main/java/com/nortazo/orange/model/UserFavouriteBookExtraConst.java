/*
 * Five string keys, each value identical to its constant's name; READING_STATUS and STATUS are
 * distinct strings.
 */
package com.nortazo.orange.model;

public final class UserFavouriteBookExtraConst {

    public static final String LANG = "LANG";
    public static final String STATUS = "STATUS";
    public static final String BOOK_TYPE = "BOOK_TYPE";
    public static final String AUTHOR_NAME = "AUTHOR_NAME";
    public static final String READING_STATUS = "READING_STATUS";
}
