/*
 * Marker class with no fields, constructors or methods of its own.
 */
package com.nortazo.orange.model.event;

public class OnLoadMoreEvent {
}
