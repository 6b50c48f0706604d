/*
 * Marker class with no state; receivers act on its type alone.
 */
package com.nortazo.orange.model.event;

public class OnNextPageEvent {
}
