/*
 * Sources for a background's look: book cover, custom image, random colour or custom colour.
 */
package com.nortazo.orange.model;

public enum BackgroundImageType {
    book_cover,
    custom_image,
    random_color,
    custom_color,
}
