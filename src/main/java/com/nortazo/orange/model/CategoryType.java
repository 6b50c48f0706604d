/*
 * Three kinds of category: topic, subject and normal.
 */
package com.nortazo.orange.model;

public enum CategoryType {
    topic, subject, normal
}
