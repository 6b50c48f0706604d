/*
 * Wraps one NotificationStatus value from the realtime model package. The value is set at
 * construction and exposed only through a getter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.realtime.NotificationStatus;

public class OnUpdateNotificationStatusEvent {
  private NotificationStatus notificationStatus;

  public OnUpdateNotificationStatusEvent(NotificationStatus notificationStatus) {
    this.notificationStatus = notificationStatus;
  }

  public NotificationStatus getNotificationStatus() {
    return notificationStatus;
  }
}
