/*
 * Carries one download id string, set by the constructor and read through getDownloadId.
 */
package com.nortazo.orange.model.event;

public class OnDownloadingFileShowNotificationEvent {
    private String downloadId;

    public OnDownloadingFileShowNotificationEvent(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getDownloadId() {
        return downloadId;
    }
}
