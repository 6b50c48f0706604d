/*
 * Marker class with no fields; only the type is delivered.
 */
package com.nortazo.orange.model.event;

public class OnPushUpdateUserDeviceEvent {
}
