/*
 * A fixed set of category filter kinds: book formats, language options, and UNSUPPORT as a
 * separate catch-all value.
 */
package com.nortazo.orange.model.categoryfilter;

public enum CategoryFilterType {
    BOOK_TYPE_EPUB,
    BOOK_TYPE_AUDIO,
    BOOK_TYPE_STORY,
    BOOK_TYPE_COMIC,
    BOOK_TYPE_POEM,
    BOOK_TYPE_SUMMARY_BOOK,
    FOREIGN_LANGUAGE,
    BILINGUAL_LANGUAGE,
    UNSUPPORT
}
