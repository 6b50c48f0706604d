/*
 * Serializable record of one purchase tied to a User: order, product and token ids, the purchase
 * time, a purchaseJson string, its state and acknowledgement flag, an env string and a record
 * time. Members are plain accessors, so nothing checks that the fields agree with each other.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

/**
 * A purchase of a subscription; purchaseState is Google Play's (1 purchased, 2 pending).
 */
public class UserPurchaseHistory implements Serializable {
    private String id;
    private User user;
    private String orderId;
    private String productId;
    /**
     * The same orderId and purchaseToken pair is what OnDoAcknowledgePurchaseEvent and
     * OnSaveAcknowledgePurchaseEvent carry.
     */
    private String purchaseToken;
    private Long purchaseTime;
    private String purchaseJson;
    /**
     * Boxed, so null means no state was recorded, which is distinct from either listed value.
     */
    private Integer purchaseState;
    /**
     * Primitive, so a record built without setting it reads as not acknowledged (false).
     */
    private boolean acknowledged;
    private String env;
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public Long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(Long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public String getPurchaseJson() {
        return purchaseJson;
    }

    public void setPurchaseJson(String purchaseJson) {
        this.purchaseJson = purchaseJson;
    }

    public Integer getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(Integer purchaseState) {
        this.purchaseState = purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
