/*
 * Field-less marker class; nothing is passed except the type itself.
 */
package com.nortazo.orange.model.event;

public class OnIncreaseCountOfOpenedBookOfflineModeEvent {
}
