/*
 * Orders for sorting authors: by name or favourite.
 */
package com.nortazo.orange.model;

public enum AuthorSortType {
    name,
    favourite,
}
