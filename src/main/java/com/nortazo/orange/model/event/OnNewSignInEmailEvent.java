/*
 * Carries one email string, stored as given and returned by getEmail.
 */
package com.nortazo.orange.model.event;

public class OnNewSignInEmailEvent {
    private String email;

    public OnNewSignInEmailEvent(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
