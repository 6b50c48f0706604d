package com.nortazo.orange.model.webpub;

/**
 * An item of the manifest's reading order; chapterId ties it to the book's chapter. duration is only
 * carried through.
 */
public class ReadingOrder extends Link {
    private String title;
    private Integer bitrate;
    private Double duration;
    private String chapterId;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBitrate(Integer bitrate) {
        this.bitrate = bitrate;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }
}
