/*
 * Carries a single unchecked tab index, set once by the constructor.
 */
package com.nortazo.orange.model.event;

public class OnNavTabIdxEvent {
    private int tabIdx;

    public OnNavTabIdxEvent(int tabIdx) {
        this.tabIdx = tabIdx;
    }

    public int getTabIdx() {
        return tabIdx;
    }
}
