/*
 * Immutable result of both dialogs' checkInAllowedPeriod: whether a profile change is allowed now,
 * and the epoch-millis time it becomes allowed.
 */
package com.nortazo.orange.ui.activity.login;

public class UpdateProfilePeriodInfo {
    private boolean isAllowed;
    private long nextTime;

    public UpdateProfilePeriodInfo(boolean isAllowedEdit, long nextTimeStamp) {
        this.isAllowed = isAllowedEdit;
        this.nextTime = nextTimeStamp;
    }

    public boolean isAllowed() {
        return isAllowed;
    }

    public long getNextTime() {
        return nextTime;
    }
}
