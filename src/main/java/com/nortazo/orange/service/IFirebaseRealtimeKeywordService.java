/*
 * Defines saving a keyword with its type and paging stored UserKeyword entries by that type,
 * either by most stars or by newest, using a page number.
 */
package com.nortazo.orange.service;

import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.UserKeyword;

public interface IFirebaseRealtimeKeywordService {
    void save(String keyword, KeywordTypeEnum keywordType);

    Page<UserKeyword> searchMostStar(KeywordTypeEnum keywordType, int pageNumber);

    Page<UserKeyword> searchNewest(KeywordTypeEnum keywordType, int pageNumber);
}
