/*
 * Wraps one UserBackup reference, set in the constructor and returned as-is by getUserBackup.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserBackup;

public class OnSaveUserBackupEvent {
    private UserBackup userBackup;

    public OnSaveUserBackupEvent(UserBackup userBackup) {
        this.userBackup = userBackup;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }
}
