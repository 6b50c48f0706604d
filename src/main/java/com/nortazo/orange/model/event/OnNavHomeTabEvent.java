/*
 * Pairs an Android MenuItem with a child tab index; both fields have setters, so a receiver can
 * change either after construction.
 */
package com.nortazo.orange.model.event;

import android.view.MenuItem;

public class OnNavHomeTabEvent {
    private MenuItem homeMenuItem;
    /**
     * Plain int with no range check; whoever handles the event decides which indexes are valid.
     */
    private int childTabIdx;

    public OnNavHomeTabEvent(MenuItem homeMenuItem, int childTabIdx) {
        this.homeMenuItem = homeMenuItem;
        this.childTabIdx = childTabIdx;
    }

    public MenuItem getHomeMenuItem() {
        return homeMenuItem;
    }

    public void setHomeMenuItem(MenuItem homeMenuItem) {
        this.homeMenuItem = homeMenuItem;
    }

    public int getChildTabIdx() {
        return childTabIdx;
    }

    public void setChildTabIdx(int childTabIdx) {
        this.childTabIdx = childTabIdx;
    }
}
