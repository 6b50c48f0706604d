/*
 * Five download states; ordinal() follows declaration order, so reordering them changes each
 * state's ordinal.
 */
package com.nortazo.orange.model.download;

public enum DownloadStatus {
    pending,
    downloading,
    downloaded,
    cancelled,
    failed
}
