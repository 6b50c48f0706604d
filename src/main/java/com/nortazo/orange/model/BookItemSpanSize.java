/*
 * Grid span for each book item kind: one cell normally, three with ads.
 */
package com.nortazo.orange.model;

public final class BookItemSpanSize {
    public static final int ITEM_NORMAL = 1;
    public static final int ITEM_WITH_ADS = 3;
}
