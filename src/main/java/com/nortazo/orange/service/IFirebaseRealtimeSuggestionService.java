/*
 * Defines keyword suggestion lookup: search takes a keyword, a keyword type and a max count, and
 * returns a List of KeywordSuggestion.
 */
package com.nortazo.orange.service;

import com.nortazo.orange.model.KeywordSuggestion;
import com.nortazo.orange.model.KeywordTypeEnum;

import java.util.List;

public interface IFirebaseRealtimeSuggestionService {
    List<KeywordSuggestion> search(String keyword, KeywordTypeEnum keywordType, int max);
}
