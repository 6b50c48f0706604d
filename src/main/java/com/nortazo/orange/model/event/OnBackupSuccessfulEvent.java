/*
 * Carries the UserBackup object from a finished backup, set once by the constructor and read
 * through its getter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserBackup;

public class OnBackupSuccessfulEvent {
    private UserBackup userBackup;

    public OnBackupSuccessfulEvent(UserBackup userBackup) {
        this.userBackup = userBackup;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }
}
