package com.nortazo.orange.model.subscriptionplan;

/**
 * One product of the SETTING_PURCHASE_ setting; weight orders the plans on screen.
 */
public class SubscriptionProductRemoteConfig {
    private String id;
    private String type;
    private Integer weight;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Integer getWeight() {
        return weight;
    }
}
