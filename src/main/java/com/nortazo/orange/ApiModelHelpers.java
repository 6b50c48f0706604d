/*
 * Thin static wrappers around single platform calls: building a NotificationChannel, reading the
 * process name through MyApplication, and setting a window's display-cutout mode, plus an empty
 * noOp.
 */
package com.nortazo.orange;

import android.app.NotificationChannel;
import android.view.WindowManager;

public final class ApiModelHelpers {
  public static void noOp() {}

  public static NotificationChannel createNotificationChannel(
      String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  public static String getProcessName() {
    return MyApplication.getProcessName();
  }

  public static void setLayoutInDisplayCutoutMode(
      WindowManager.LayoutParams layoutParams, int mode) {
    layoutParams.layoutInDisplayCutoutMode = mode;
  }
}
