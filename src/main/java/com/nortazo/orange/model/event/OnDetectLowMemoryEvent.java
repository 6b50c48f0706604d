/*
 * Empty marker class: its type is the whole message, with no fields.
 */
package com.nortazo.orange.model.event;

public class OnDetectLowMemoryEvent {
}
