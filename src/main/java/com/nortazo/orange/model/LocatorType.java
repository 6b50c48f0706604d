package com.nortazo.orange.model;

/**
 * Locator type with its media type.
 */
public enum LocatorType {
    /**
     * getValue returns the media type, such as text/html for html.
     */
    html("text/html"),
    audio("audio/mpeg");

    private String value;

    LocatorType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
