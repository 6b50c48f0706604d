/*
 * Holds one user id whose comments are targeted, set once by the constructor.
 */
package com.nortazo.orange.model.event;

public class OnDeleteCommentsByUserEvent {

    private String userId;

    public OnDeleteCommentsByUserEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
