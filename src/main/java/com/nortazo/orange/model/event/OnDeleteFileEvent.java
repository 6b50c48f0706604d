/*
 * Holds one file path string, set once by the constructor.
 */
package com.nortazo.orange.model.event;

public class OnDeleteFileEvent {

    private String filePath;

    public OnDeleteFileEvent(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
