package com.nortazo.orange.model.server;

/**
 * A server that books are served from (one entry of SETTING_SERVER_LIST).
 */
public class ServerInfo {
    private String name;
    private String note;

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }
}
