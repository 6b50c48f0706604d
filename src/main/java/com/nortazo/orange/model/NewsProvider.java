package com.nortazo.orange.model;

/**
 * News provider.
 * <li>{@link NewsProvider#TAMARIND_FIREBASE}</li>
 */
public enum NewsProvider {
    /**
     * The only provider; name() gives "TAMARIND_FIREBASE".
     */
    TAMARIND_FIREBASE
}
