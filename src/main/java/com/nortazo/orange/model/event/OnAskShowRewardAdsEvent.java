/*
 * Bundles what is needed to ask for a full-screen ad: the Activity, the ad type, a book id and,
 * optionally, a chapter. Those four fields are set only by the constructors. The two maps start
 * empty and can be filled in place or replaced with their setters before the event is read.
 * Getters return the stored references, so every holder of the event shares the same maps.
 */
package com.nortazo.orange.model.event;

import android.app.Activity;

import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.ads.FullscreenAdsEnum;

import java.util.HashMap;
import java.util.Map;

public class OnAskShowRewardAdsEvent {

    private Activity activity;
    private FullscreenAdsEnum adsType;
    private String bookId;
    private Chapter chapter;
    /**
     * Both maps start as empty HashMaps, so their getters return a usable map right away unless a
     * setter stores null.
     */
    private Map<String, String> extras = new HashMap<>();
    private Map<String, Object> meta = new HashMap<>();

    /**
     * With this constructor chapter stays null; use the four-argument form when a Chapter applies.
     */
    public OnAskShowRewardAdsEvent(Activity activity, FullscreenAdsEnum adsType, String bookId) {
        this.activity = activity;
        this.adsType = adsType;
        this.bookId = bookId;
    }

    public OnAskShowRewardAdsEvent(Activity activity, FullscreenAdsEnum adsType, String bookId, Chapter chapter) {
        this.activity = activity;
        this.adsType = adsType;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    public Activity getActivity() {
        return activity;
    }

    public FullscreenAdsEnum getAdsType() {
        return adsType;
    }

    public String getBookId() {
        return bookId;
    }

    public Chapter getChapter() {
        return chapter;
    }

    /**
     * Returns the stored map itself, so entries a caller adds or removes are seen by any later
     * reader of this event.
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * Replaces the whole map; entries put into the old map earlier stay with that old map and are
     * no longer reachable here.
     */
    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, Object> meta) {
        this.meta = meta;
    }
}
