/*
 * Carries a keyword string exactly as passed, with no trimming or null check.
 */
package com.nortazo.orange.model.event;

public class OnOpenSearchKeywordEvent {
    private String keyword;

    public OnOpenSearchKeywordEvent(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
