/*
 * Carries a boolean hasInternet flag, set by the constructor and changeable afterwards through
 * setHasInternet; the getter is named isHasInternet.
 */
package com.nortazo.orange.model.event;

public class OnNoInternetEvent {
    private boolean hasInternet;

    public OnNoInternetEvent(boolean hasInternet) {
        this.hasInternet = hasInternet;
    }

    public boolean isHasInternet() {
        return hasInternet;
    }

    public void setHasInternet(boolean hasInternet) {
        this.hasInternet = hasInternet;
    }
}
