/*
 * Holds one id string, set by the constructor, naming the download to cancel.
 */
package com.nortazo.orange.model.event;

public class OnCancelDownloadFileEvent {

    private String id;

    public OnCancelDownloadFileEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
