/*
 * Carries no data; its type alone asks to cancel a backup schedule.
 */
package com.nortazo.orange.model.event;

public class OnCancelBackupScheduleEvent {
}
