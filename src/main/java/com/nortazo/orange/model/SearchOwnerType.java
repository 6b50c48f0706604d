package com.nortazo.orange.model;

/**
 * Type of search owner in search condition.
 */
public enum SearchOwnerType {
    /**
     * Two owner filters; name() gives "ALL" or "ME".
     */
    ALL,
    ME
}
