package com.nortazo.orange.model;

/**
 * Type of book related filtering.
 */
public enum RelatedTypeEnum {
    /**
     * Each value names one way of filtering related books.
     */
    CATEGORY,
    AUTHOR,
    BOOK_TYPE,
    USER_COLLECTION,
    FOREIGN_LANGUAGE,
    BILINGUAL_LANGUAGE
}
