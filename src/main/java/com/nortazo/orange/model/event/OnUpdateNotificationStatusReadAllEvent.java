/*
 * Pairs a user id with a NotificationStatusTypeEnum value. Both are fixed at construction and are
 * read back only through getters, with no setters to change them.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.realtime.NotificationStatusTypeEnum;

public class OnUpdateNotificationStatusReadAllEvent {
  private String userId;
  private NotificationStatusTypeEnum type;

  public OnUpdateNotificationStatusReadAllEvent(String userId, NotificationStatusTypeEnum type) {
    this.userId = userId;
    this.type = type;
  }

  public String getUserId() {
    return userId;
  }

  public NotificationStatusTypeEnum getType() {
    return type;
  }
}
