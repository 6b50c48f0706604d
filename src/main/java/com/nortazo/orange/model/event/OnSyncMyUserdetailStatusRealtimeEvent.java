/*
 * Marker class with no state, where only the type carries meaning.
 */
package com.nortazo.orange.model.event;

public class OnSyncMyUserdetailStatusRealtimeEvent {
  public OnSyncMyUserdetailStatusRealtimeEvent() {
  }
}
