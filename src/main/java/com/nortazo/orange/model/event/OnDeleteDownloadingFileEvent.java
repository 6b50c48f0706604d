/*
 * Carries a whole DownloadingFile object rather than an id, set once at construction and read
 * through its getter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.download.DownloadingFile;

public class OnDeleteDownloadingFileEvent {

    private DownloadingFile downloadingFile;

    public OnDeleteDownloadingFileEvent(DownloadingFile downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public DownloadingFile getDownloadingFile() {
        return downloadingFile;
    }
}
