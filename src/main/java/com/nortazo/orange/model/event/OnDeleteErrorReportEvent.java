/*
 * Holds one error id, set by the constructor and never changed.
 */
package com.nortazo.orange.model.event;

public class OnDeleteErrorReportEvent {

    private String errorId;

    public OnDeleteErrorReportEvent(String errorId) {
        this.errorId = errorId;
    }

    public String getErrorId() {
        return errorId;
    }
}
