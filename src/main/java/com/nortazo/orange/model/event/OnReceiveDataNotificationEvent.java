package com.nortazo.orange.model.event;

import java.util.Map;

/**
 * The data of a push message, as the message carries it.
 */
public class OnReceiveDataNotificationEvent {
    private Map<String, String> data;

    public OnReceiveDataNotificationEvent(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
