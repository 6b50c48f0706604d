/*
 * Holds the two string constants for a download's in-progress and finished states.
 */
package com.nortazo.orange.model;

public final class DownloadStatusConst {
    public static final String DOWNLOADING = "DOWNLOADING";
    public static final String DOWNLOADED = "DOWNLOADED";
}
