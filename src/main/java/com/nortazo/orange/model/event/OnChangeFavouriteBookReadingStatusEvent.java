/*
 * Carries no data; its type alone signals a reading status change.
 */
package com.nortazo.orange.model.event;

public class OnChangeFavouriteBookReadingStatusEvent {
}
