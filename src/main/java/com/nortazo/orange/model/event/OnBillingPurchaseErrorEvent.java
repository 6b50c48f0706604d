/*
 * Holds a message id string and an int type, both fixed at construction; no setters exist.
 */
package com.nortazo.orange.model.event;

public class OnBillingPurchaseErrorEvent {

    private String msgId;
    private int type;

    public OnBillingPurchaseErrorEvent(String msgId, int type) {
        this.msgId = msgId;
        this.type = type;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getType() {
        return type;
    }
}
