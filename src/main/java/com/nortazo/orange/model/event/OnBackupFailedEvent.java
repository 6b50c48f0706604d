/*
 * Carries no data; its type alone reports a failed backup.
 */
package com.nortazo.orange.model.event;

public class OnBackupFailedEvent {
}
