/*
 * Marker class without state; only its type conveys meaning.
 */
package com.nortazo.orange.model.event;

public class OnHomeScreenLoadDoneEvent {
}
