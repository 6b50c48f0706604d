/*
 * Carries no data; its type alone signals a home cover change.
 */
package com.nortazo.orange.model.event;

public class OnChangeHomeCoverEvent {
}
