/*
 * Holds an overall unread count plus separate counts for system, user and activity. Every count
 * can be changed through its setter.
 */
package com.nortazo.orange.model.event;

public class OnUpdateUnreadNotificationCountEvent {
  private long count;
  private long countSystem;
  private long countUser;
  private long countActivity;

  /**
   * Only the total is set, so the three breakdown counts stay at 0.
   */
  public OnUpdateUnreadNotificationCountEvent(long count) {
    this.count = count;
  }

  /**
   * countActivity has no constructor parameter, so it stays 0 unless setCountActivity is called,
   * and nothing derives the total from the parts.
   */
  public OnUpdateUnreadNotificationCountEvent(long count, long countSystem, long countUser) {
    this.count = count;
    this.countSystem = countSystem;
    this.countUser = countUser;
  }

  public long getCount() {
    return count;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public long getCountSystem() {
    return countSystem;
  }

  public void setCountSystem(long countSystem) {
    this.countSystem = countSystem;
  }

  public long getCountUser() {
    return countUser;
  }

  public void setCountUser(long countUser) {
    this.countUser = countUser;
  }

  public long getCountActivity() {
    return countActivity;
  }

  public void setCountActivity(long countActivity) {
    this.countActivity = countActivity;
  }
}
