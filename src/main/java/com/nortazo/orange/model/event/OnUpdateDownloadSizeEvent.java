/*
 * Reports a url with a total size and an added size as longs. Each instance is also stamped with
 * its creation time and a random UUID string key.
 */
package com.nortazo.orange.model.event;

import java.util.UUID;

public class OnUpdateDownloadSizeEvent {
  private String url;
  private long totalSize;
  private long addSize;
  /**
   * Field initializers run before the constructor body, so this records the construction moment in
   * milliseconds since the epoch.
   */
  private long time = System.currentTimeMillis();
  /**
   * Random per instance, so two instances with equal url and sizes still differ by key.
   */
  private String key = UUID.randomUUID().toString();

  public OnUpdateDownloadSizeEvent(String url, long totalSize, long addSize) {
    this.url = url;
    this.totalSize = totalSize;
    this.addSize = addSize;
  }

  public String getUrl() {
    return url;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public long getAddSize() {
    return addSize;
  }

  public long getTime() {
    return time;
  }

  public String getKey() {
    return key;
  }
}
