/*
 * Whether a background shows an image or colours.
 */
package com.nortazo.orange.model;

public enum BackgroundType {
    image,
    color,
}
