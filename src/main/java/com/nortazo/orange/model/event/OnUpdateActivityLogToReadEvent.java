/*
 * Carries an id, a user id and a log update time as a long, all fixed at construction with getters
 * only and no setters.
 */
package com.nortazo.orange.model.event;

public class OnUpdateActivityLogToReadEvent {
  private String id;
  private String userId;
  /**
   * Stored as a raw long, and nothing in this class fixes its unit.
   */
  private long logUpdatedTime;

  public OnUpdateActivityLogToReadEvent(String id, String userId, long logUpdatedTime) {
    this.id = id;
    this.userId = userId;
    this.logUpdatedTime = logUpdatedTime;
  }

  public String getId() {
    return id;
  }

  public String getUserId() {
    return userId;
  }

  public long getLogUpdatedTime() {
    return logUpdatedTime;
  }
}
