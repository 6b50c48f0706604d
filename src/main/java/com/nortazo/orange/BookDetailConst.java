/*
 * Holds one constant, a maximum width of 1280 for the bottom action.
 */
package com.nortazo.orange;

public class BookDetailConst {
    public static final int BOTTOM_ACTION_MAX_WIDTH = 1280;
}
