/*
 * Has the same keyword and KeywordTypeEnum fields as OnSaveSearchKeywordEvent, both set by the
 * constructor and read through getters, with no setters.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.KeywordTypeEnum;

public class OnSaveSearchKeywordFailedEvent {
    private String keyword;
    private KeywordTypeEnum type;

    public OnSaveSearchKeywordFailedEvent(String keyword, KeywordTypeEnum type) {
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
