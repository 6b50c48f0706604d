/*
 * Wraps one DownloadingFile reference, stored as passed rather than copied, and hands the same
 * object back from its getter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.download.DownloadingFile;

public class OnDownloadingFileReadyEvent {
    private DownloadingFile downloadingFile;

    public OnDownloadingFileReadyEvent(DownloadingFile downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public DownloadingFile getDownloadingFile() {
        return downloadingFile;
    }
}
