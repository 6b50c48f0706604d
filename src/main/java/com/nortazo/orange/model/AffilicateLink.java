package com.nortazo.orange.model;

import java.io.Serializable;

/**
 * A shop link for a book; provider is an AffiliateProvider name.
 */
public class AffilicateLink implements Serializable {
    private String provider;
    private String url;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
