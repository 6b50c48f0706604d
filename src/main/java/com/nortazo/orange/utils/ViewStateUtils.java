package com.nortazo.orange.utils;

import android.os.Bundle;
import android.util.Log;

import com.nortazo.orange.model.Book;

import java.util.Optional;

public final class ViewStateUtils {

    private static final String BOOK_ID = "bookId";
    private static final String BOOK = "book";

    /**
     * Always returns empty, so callers must treat a restored book as absent and fall back on
     * restoreBookId.
     */
    public static Optional<Book> restoreBook(Bundle savedInstanceState) {
        return Optional.empty();
    }

    public static void saveBook(Bundle outState, Book book) {
    }

    /**
     * Failures are logged rather than thrown, so saving state never aborts the caller.
     */
    public static void saveBookId(Bundle outState, String bookId) {
        try {
            outState.putString(BOOK_ID, bookId);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Empty when the bundle is null or lacks the key. A stored null id makes Optional.of throw,
     * which is logged, and empty is returned.
     */
    public static Optional<String> restoreBookId(Bundle savedInstanceState) {
        try {
            if (savedInstanceState != null && savedInstanceState.containsKey(BOOK_ID)) {
                return Optional.of(savedInstanceState.getString(BOOK_ID));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return Optional.empty();
    }

}
