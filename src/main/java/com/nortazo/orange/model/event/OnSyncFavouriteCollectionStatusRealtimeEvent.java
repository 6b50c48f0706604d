/*
 * Stateless marker class, where the type itself is the whole message.
 */
package com.nortazo.orange.model.event;

public class OnSyncFavouriteCollectionStatusRealtimeEvent {
  public OnSyncFavouriteCollectionStatusRealtimeEvent() {
  }
}
