/*
 * Holds a delay in minutes for a backup schedule; the value is set only through the constructor.
 */
package com.nortazo.orange.model.event;

public class OnCreateBackupScheduleEvent {

    private int delayInMinutes;

    /**
     * The no-argument form leaves delayInMinutes at 0, the int default.
     */
    public OnCreateBackupScheduleEvent() {
    }

    public OnCreateBackupScheduleEvent(int delayInMinutes) {
        this.delayInMinutes = delayInMinutes;
    }

    public int getDelayInMinutes() {
        return delayInMinutes;
    }
}
