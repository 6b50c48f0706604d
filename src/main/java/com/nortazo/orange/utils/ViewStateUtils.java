package com.nortazo.orange.utils;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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

    /**
     * A dialog recreated after a rotation has lost its host. The host is the shown screen: the
     * resumed fragment of the given type, in the manager or its children; null when there is none.
     */
    public static Fragment findResumedFragment(FragmentManager manager, Class<?> type) {
        for (Fragment f : manager.getFragments()) {
            Fragment found = type.isInstance(f) && f.isResumed() ? f : findResumedFragment(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
