/*
 * Kinds of comment: normal, review or quote.
 */
package com.nortazo.orange.model;

public enum CommentType {
    normal, review, quote,
}
