/*
 * Holds the set of key strings given at construction and returns the same set reference.
 */
package com.nortazo.orange.model.event;

import java.util.Set;

public class OnUpdateRemoteConfigEvent {
  private Set<String> updatedKeys;

  public OnUpdateRemoteConfigEvent(Set<String> updatedKeys) {
    this.updatedKeys = updatedKeys;
  }

  public Set<String> getUpdatedKeys() {
    return updatedKeys;
  }
}
