/*
 * Pairs an Android Activity with a string map. The no-argument constructor leaves both fields
 * null, so callers of the getters must expect null.
 */
package com.nortazo.orange.model.event;

import android.app.Activity;

import java.util.Map;

public class OnSubscriptionPlanRequiredEvent {
  private Map<String, String> data;
  private Activity activity;

  public OnSubscriptionPlanRequiredEvent() {
  }

  public OnSubscriptionPlanRequiredEvent(Activity activity, Map<String, String> data) {
    this.activity = activity;
    this.data = data;
  }

  public Map<String, String> getData() {
    return data;
  }

  public Activity getActivity() {
    return activity;
  }
}
