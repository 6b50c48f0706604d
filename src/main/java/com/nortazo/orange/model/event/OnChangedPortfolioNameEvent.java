/*
 * Immutable event carrying a user id and a new portfolio name, both set once in the constructor
 * with no setters.
 */
package com.nortazo.orange.model.event;

public class OnChangedPortfolioNameEvent {
    private String userId;
    private String name;

    public OnChangedPortfolioNameEvent(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
