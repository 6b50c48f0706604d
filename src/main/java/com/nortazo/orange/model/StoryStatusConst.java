/*
 * Three story status labels, compared as exact, case-sensitive text including accents.
 */
package com.nortazo.orange.model;

public final class StoryStatusConst {

    public static final String FULL = "Full";
    public static final String IN_PROGRESS = "Đang ra";
    public static final String COMPLETED = "Hoàn Thành";
}
