/*
 * Holds a UserBackup together with an isLatest flag, both fixed by the constructor and read back
 * only through getters.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserBackup;

public class OnDoRestoreEvent {
    private UserBackup userBackup;
    private boolean isLatest;

    public OnDoRestoreEvent(UserBackup userBackup, boolean isLatest) {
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
