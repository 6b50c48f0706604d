package com.nortazo.orange.r23.readium;

import static org.junit.Assert.assertEquals;

import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.r23.readium.impl.BookReadiumIdNewCalculator;
import com.nortazo.orange.r23.readium.impl.BookReadiumIdOldCalculator;
import com.nortazo.orange.repository.StateRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's book id, by the new rule and by the old one that keeps ids apart and stable. */
@RunWith(RobolectricTestRunner.class)
public class ReadiumIdCalculatorTest {

    @Test
    public void theNewIdIsTheFileNumberElseTheHrefHash() {
        assertEquals(42L, new BookReadiumIdNewCalculator().calcReaderBookIdSafe("books/a.epub", 42L));
        assertEquals("books/a.epub".hashCode(), new BookReadiumIdNewCalculator().calcReaderBookIdSafe("books/a.epub", null));
    }

    @Test
    public void theOldIdStepsPastIdsOfOtherFilesAndKeepsTheOldestOfItsOwn() throws Exception {
        StateRepository states = new StateRepository(RuntimeEnvironment.getApplication());
        BookReadiumIdOldCalculator old = new BookReadiumIdOldCalculator();
        assertEquals(7L, old.calcReaderBookIdSafe("books/a.epub", 7L));

        // Taken by another file: the id steps down from past the negated number (up from the hash).
        states.save(new RealmState("READER_BOOK_ID_CACHE_7", "books/other.epub"));
        assertEquals(-8L, old.calcReaderBookIdSafe("books/a.epub", 7L));
        states.save(new RealmState("READER_BOOK_ID_CACHE_-8", "books/third.epub"));
        assertEquals(-9L, old.calcReaderBookIdSafe("books/a.epub", 7L));
        long hash = "books/h.epub".hashCode();
        states.save(new RealmState("READER_BOOK_ID_CACHE_" + hash, "books/other.epub"));
        assertEquals(hash + 1, old.calcReaderBookIdSafe("books/h.epub", null));

        // An id saved earlier for the same file wins.
        states.save(new RealmState("READER_BOOK_ID_CACHE_-20", "books/a.epub"));
        Thread.sleep(5);
        states.save(new RealmState("READER_BOOK_ID_CACHE_-21", "books/a.epub"));
        assertEquals(-20L, old.calcReaderBookIdSafe("books/a.epub", 7L));
    }
}
