/*
 * Empty marker class; receivers react to the type alone.
 */
package com.nortazo.orange.model.event;

public class OnScrollAtEndEvent {
}
