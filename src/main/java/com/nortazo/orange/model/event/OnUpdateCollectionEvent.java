/*
 * Wraps one UserCollection given at construction and exposes it through a getter, without a
 * setter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserCollection;

public class OnUpdateCollectionEvent {
  private UserCollection collection;

  public OnUpdateCollectionEvent(UserCollection collection) {
    this.collection = collection;
  }

  public UserCollection getCollection() {
    return collection;
  }
}
