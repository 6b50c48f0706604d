/*
 * Holds a UserBackup and an isLatest flag, the same pair as OnDoRestoreEvent; both are set once
 * and exposed only through getters.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserBackup;

public class OnSaveUserRestoreEvent {
    private UserBackup userBackup;
    private boolean isLatest;

    public OnSaveUserRestoreEvent(UserBackup userBackup, boolean isLatest) {
        this.userBackup = userBackup;
        this.isLatest = isLatest;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }

    public boolean isLatest() {
        return isLatest;
    }
}
