/*
 * Marker class without state, where only its type carries meaning.
 */
package com.nortazo.orange.model.event;

public class OnSyncFavouriteQuotationStatusRealtimeEvent {
  public OnSyncFavouriteQuotationStatusRealtimeEvent() {
  }
}
