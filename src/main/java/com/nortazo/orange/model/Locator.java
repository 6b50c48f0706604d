package com.nortazo.orange.model;

/**
 * Link to a resource with its locator type.
 */
public class Locator {

    /**
     * Both fields are set once in the constructor and have no setters.
     */
    private String href;
    private LocatorType type;

    public Locator(String href, LocatorType type) {
        this.href = href;
        this.type = type;
    }

    public String getHref() {
        return href;
    }

    public LocatorType getType() {
        return type;
    }
}
