/*
 * Builds a payload of string extras plus free-form meta values. The static factories put the book
 * id under the BOOK_ID key from OnShowRewardAdsEventConst. They add the chapter, serialized to a
 * JSON string, and the quote only when each is non-null. Both maps are then installed through the
 * setters. The extras and meta keys are therefore shared with the reward-ads classes.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class OnShowInterstitialAdsEvent {
  /**
   * Starts as an empty map, so getExtras on a freshly constructed instance returns an empty map
   * rather than null until a setter replaces it.
   */
  private Map<String, String> extras = new HashMap<>();
  private Map<String, Object> meta = new HashMap<>();

  public Map<String, String> getExtras() {
    return extras;
  }

  public void setExtras(Map<String, String> extras) {
    this.extras = extras;
  }

  public Map<String, Object> getMeta() {
    return meta;
  }

  public void setMeta(Map<String, Object> meta) {
    this.meta = meta;
  }

  public static OnShowInterstitialAdsEvent from(String bookId, Chapter chapter) {
    // Delegates with no quote and no meta, so the resulting instance has a null meta rather than
    // the empty default map.
    return from(bookId, chapter, null, null);
  }

  public static OnShowInterstitialAdsEvent from(String bookId, Chapter chapter, String quote, Map<String, Object> meta) {
    Map<String, String> extras = new HashMap<>();
    // The book id is stored even when it is null, since HashMap accepts null values.
    extras.put(OnShowRewardAdsEventConst.BOOK_ID, bookId);
    if (chapter != null) {
      extras.put(OnShowRewardAdsEventConst.CHAPTER, JsonUtils.objectToJson(chapter));
    }
    if (quote != null) {
      extras.put(OnShowRewardAdsEventConst.QUOTE, quote);
    }
    OnShowInterstitialAdsEvent onShowInterstitialAdsEvent = new OnShowInterstitialAdsEvent();
    onShowInterstitialAdsEvent.setExtras(extras);
    onShowInterstitialAdsEvent.setMeta(meta);
    return onShowInterstitialAdsEvent;
  }
}
