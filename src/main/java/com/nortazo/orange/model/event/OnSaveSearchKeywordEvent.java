/*
 * Pairs a keyword string with its KeywordTypeEnum; both are fixed by the constructor, have getters
 * only, and share the shape of OnSaveSearchKeywordFailedEvent.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.KeywordTypeEnum;

public class OnSaveSearchKeywordEvent {
    private String keyword;
    private KeywordTypeEnum type;

    public OnSaveSearchKeywordEvent(String keyword, KeywordTypeEnum type) {
        this.keyword = keyword;
        this.type = type;
    }

    public String getKeyword() {
        return keyword;
    }

    public KeywordTypeEnum getType() {
        return type;
    }
}
