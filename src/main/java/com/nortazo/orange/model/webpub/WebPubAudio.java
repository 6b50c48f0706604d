package com.nortazo.orange.model.webpub;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Map;

/**
 * The Readium web publication manifest of an audio book. context and metadata are only carried
 * through, so that the manifest written back still describes the publication.
 */
public class WebPubAudio {
    @SerializedName("@context")
    private Object context;
    private Map<String, Object> metadata;
    private List<Link> links;
    private List<ReadingOrder> readingOrder;
    private List<Toc> toc;

    public List<Link> getLinks() {
        return links;
    }

    public List<ReadingOrder> getReadingOrder() {
        return readingOrder;
    }

    public List<Toc> getToc() {
        return toc;
    }
}
