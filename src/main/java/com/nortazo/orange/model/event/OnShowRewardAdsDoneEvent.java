/*
 * Carries the extras and meta maps handed in at construction and returns those same references
 * from its getters.
 */
package com.nortazo.orange.model.event;

import java.util.HashMap;
import java.util.Map;

public class OnShowRewardAdsDoneEvent {
  private Map<String, String> extras = new HashMap<>();
  private Map<String, Object> meta = new HashMap<>();

  /**
   * Only extras is assigned here, so meta keeps its empty-map default.
   */
  public OnShowRewardAdsDoneEvent(Map<String, String> extras) {
    this.extras = extras;
  }

  public OnShowRewardAdsDoneEvent(Map<String, String> extras, Map<String, Object> meta) {
    this.extras = extras;
    this.meta = meta;
  }

  public Map<String, String> getExtras() {
    return extras;
  }

  public Map<String, Object> getMeta() {
    return meta;
  }
}
