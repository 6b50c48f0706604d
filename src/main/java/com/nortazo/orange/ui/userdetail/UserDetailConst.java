/*
 * Holds shared integer constants for the portfolio title height and padding.
 */
package com.nortazo.orange.ui.userdetail;

/**
 * 變數 or 參數的共用類別
 */
public final class UserDetailConst {

    public static final int PORTFOLIO_TITLE_HEIGHT = 70;

    public static final int PORTFOLIO_TITLE_HEIGHT_PADDING = 2;
}
