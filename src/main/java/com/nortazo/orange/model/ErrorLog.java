/*
 * Holds one logged error as a serializable bean: an id, its ErrorLogType, the log text, a map of
 * extra values and a time. Each field is read and written through a plain getter and setter pair
 * with no checks.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Map;

public class ErrorLog implements Serializable {
    private String id;
    private ErrorLogType type;
    private String log;
    private Map<String, Object> extras;
    /**
     * time is a boxed Long, so it stays null until set, and any caller that unboxes it must check
     * for null first.
     */
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ErrorLogType getType() {
        return type;
    }

    public void setType(ErrorLogType type) {
        this.type = type;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
