/*
 * Wraps a single error string, stored as given and returned by getEx.
 */
package com.nortazo.orange.model.event;

public class OnDownloadErrorEvent {
    private String ex;

    public OnDownloadErrorEvent(String ex) {
        this.ex = ex;
    }

    public String getEx() {
        return ex;
    }
}
