/*
 * Carries no data; its type alone is the signal to show a backup notification.
 */
package com.nortazo.orange.model.event;

public class OnBackupShowNotificationEvent {
}
