/*
 * Marker class with no fields; its type alone carries meaning.
 */
package com.nortazo.orange.model.event;

public class OnRestoreFailedEvent {
}
