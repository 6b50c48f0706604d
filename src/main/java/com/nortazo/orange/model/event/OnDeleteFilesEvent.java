/*
 * Holds a list of file paths; the constructor stores the caller's list reference without copying
 * it.
 */
package com.nortazo.orange.model.event;

import java.util.List;

public class OnDeleteFilesEvent {

    private List<String> filePaths;

    public OnDeleteFilesEvent(List<String> filePaths) {
        this.filePaths = filePaths;
    }

    public List<String> getFilePaths() {
        return filePaths;
    }
}
