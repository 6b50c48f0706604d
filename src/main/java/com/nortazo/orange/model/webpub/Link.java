/*
 * A mutable bean that keeps rel, href and media type as raw strings, with no checks on their
 * values.
 */
package com.nortazo.orange.model.webpub;

/**
 * A link of a Readium web publication manifest.
 */
public class Link {
    private String rel;
    private String href;
    private String type;

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
