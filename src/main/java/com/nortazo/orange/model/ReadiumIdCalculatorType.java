package com.nortazo.orange.model;

/**
 * Algorithm type for calculating readium id.
 */
public enum ReadiumIdCalculatorType {
    /**
     * Picks which algorithm computes the readium id; lower-case names.
     */
    legacy_algorithm,
    new_algorithm
}
