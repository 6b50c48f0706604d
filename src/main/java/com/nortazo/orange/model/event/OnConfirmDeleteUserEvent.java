/*
 * Carries no data; its type alone is the signal.
 */
package com.nortazo.orange.model.event;

public class OnConfirmDeleteUserEvent {
}
