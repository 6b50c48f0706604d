/*
 * Wraps one UserBackup given at construction and exposes it through a getter with no setter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserBackup;

public class OnUploadUserBackupEvent {
  private UserBackup userBackup;

  public OnUploadUserBackupEvent(UserBackup userBackup) {
    this.userBackup = userBackup;
  }

  public UserBackup getUserBackup() {
    return userBackup;
  }
}
