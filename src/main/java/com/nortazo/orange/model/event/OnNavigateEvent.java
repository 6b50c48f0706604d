/*
 * Carries one int tab value, fixed at construction, with no validation.
 */
package com.nortazo.orange.model.event;

public class OnNavigateEvent {
    private int tab;

    public OnNavigateEvent(int tab) {
        this.tab = tab;
    }

    public int getTab() {
        return tab;
    }
}
