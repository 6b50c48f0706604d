/*
 * Holds an int tab index, fixed at construction, naming where the clear request came from.
 */
package com.nortazo.orange.model.event;

public class OnClearSearchKeywordEvent {

    private int fromTab;

    public OnClearSearchKeywordEvent(int fromTab) {
        this.fromTab = fromTab;
    }

    public int getFromTab() {
        return fromTab;
    }
}
