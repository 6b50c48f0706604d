/*
 * A field-less event: its type alone is the signal, and it carries no data.
 */
package com.nortazo.orange.model.event.realmtime;

public class OnDeleteAllRealtimeReadingProgressEvent {
}
