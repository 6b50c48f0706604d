/*
 * Carries just a NotificationStatusTypeEnum value, with no user id. The value is fixed at
 * construction and read through getType.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.realtime.NotificationStatusTypeEnum;

public class OnUpdateNotificationStatusReadAllForSystemEvent {
  private NotificationStatusTypeEnum type;

  public OnUpdateNotificationStatusReadAllForSystemEvent(NotificationStatusTypeEnum type) {
    this.type = type;
  }

  public NotificationStatusTypeEnum getType() {
    return type;
  }
}
