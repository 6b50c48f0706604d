package com.nortazo.orange.model;

/**
 * Type of search mode.
 * <li>See {@link SearchMode#PHRASE}</li>
 * <li>See {@link SearchMode#ALMOST}</li>
 */
public enum SearchMode {
    /**
     * Upper-case names, so name() gives "PHRASE" or "ALMOST".
     */
    PHRASE,
    ALMOST
}
