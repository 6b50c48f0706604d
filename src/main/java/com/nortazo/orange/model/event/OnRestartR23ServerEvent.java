/*
 * Field-less marker class; it carries no data at all.
 */
package com.nortazo.orange.model.event;

public class OnRestartR23ServerEvent {
}
