/*
 * Wraps a single string id set at construction.
 */
package com.nortazo.orange.model.event;

public class OnUpdateDownloadingFileEvent {
  private String id;

  public OnUpdateDownloadingFileEvent(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
