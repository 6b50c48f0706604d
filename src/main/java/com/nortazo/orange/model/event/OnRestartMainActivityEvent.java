/*
 * Marker class without state; nothing is passed but the type.
 */
package com.nortazo.orange.model.event;

public class OnRestartMainActivityEvent {
}
