package com.nortazo.orange.model;

/**
 * Type of public access.
 */
public enum PublicAccessEnum {
    /**
     * Two access modes; name() yields "public_mode" or "private_mode".
     */
    public_mode,
    private_mode
}
