/*
 * Records whether a login was an email sign-in; the no-argument constructor leaves that flag at
 * false.
 */
package com.nortazo.orange.model.event;

public class OnLoginSuccessEvent {
    private boolean isSignInEmail = false;

    public OnLoginSuccessEvent() {
    }

    public OnLoginSuccessEvent(boolean isSignInEmail) {
        this.isSignInEmail = isSignInEmail;
    }

    public boolean isSignInEmail() {
        return isSignInEmail;
    }
}
