/*
 * Immutable event pairing an ErrorLogType with a log string, both fixed in the constructor with no
 * setters.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.ErrorLogType;

public class OnSaveErrorLogEvent {
    private ErrorLogType type;
    private String log;

    public OnSaveErrorLogEvent(ErrorLogType type, String log) {
        this.type = type;
        this.log = log;
    }

    public ErrorLogType getType() {
        return type;
    }

    public String getLog() {
        return log;
    }
}
