/*
 * Carries no data; its type alone asks for the book content menu.
 */
package com.nortazo.orange.model.event;

public class OnBookContentShowMenuEvent {
}
