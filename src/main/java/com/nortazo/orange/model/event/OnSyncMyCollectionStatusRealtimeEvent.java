/*
 * Marker class with no fields, where the type alone is the signal.
 */
package com.nortazo.orange.model.event;

public class OnSyncMyCollectionStatusRealtimeEvent {
  public OnSyncMyCollectionStatusRealtimeEvent() {
  }
}
