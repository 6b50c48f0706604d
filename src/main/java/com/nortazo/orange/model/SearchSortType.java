package com.nortazo.orange.model;

/**
 * Type of search sort in search condition.
 */
public enum SearchSortType {
    /**
     * BY_TIME is its own value, apart from BY_TIME_DESC and BY_TIME_ASC.
     */
    BY_FAVOURITE,
    BY_TIME,
    BY_TIME_DESC,
    BY_TIME_ASC

}
