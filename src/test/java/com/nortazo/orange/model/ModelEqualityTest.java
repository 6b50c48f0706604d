/*
 * Checks that model equality goes by id: a UserCollection's HashSet keeps one entry per book id
 * and its map follows the set. A Book parsed from cached JSON equals a new Book with the same id,
 * whatever its other fields.
 */
package com.nortazo.orange.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortazo.orange.ViewType;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ModelEqualityTest {
    @Test
    public void collectionHoldsABookOnceAndRemovesItByBookId() {
        UserCollection collection = new UserCollection();
        collection.setCollectionBooks(new HashSet<>());
        collection.getCollectionBooks().add(collectionBook("b1", 1L));
        // The same id b1 with a different time counts as a duplicate, so the set stays at two
        // entries.
        collection.getCollectionBooks().add(collectionBook("b1", 2L));
        collection.getCollectionBooks().add(collectionBook("b2", 3L));
        assertEquals(2, collection.getCollectionBooks().size());
        // getCollectionBooksMap is keyed by book id and reflects the set as it is now, as the
        // check after the removal shows.
        assertTrue(collection.getCollectionBooksMap().containsKey("b2"));

        // The probe's time is null yet it still removes b1, so time plays no part in equality.
        collection.getCollectionBooks().remove(collectionBook("b1", null));
        assertEquals(1, collection.getCollectionBooks().size());
        assertFalse(collection.getCollectionBooksMap().containsKey("b1"));
    }

    @Test
    public void cachedBookIsTheSameBookAndDrawsAsABookCard() {
        List<Book> cached = JsonUtils.jsonToObject("[{\"id\":\"b1\",\"name\":\"Old name\"}]",
                new TypeToken<List<Book>>() {
                });
        Book fresh = new Book();
        fresh.setId("b1");
        List<Book> shown = new ArrayList<>(cached);

        assertTrue(shown.contains(fresh));
        // The parsed book's JSON has no view type, yet it reports ITEM_NORMAL, while the
        // constructor that takes a ViewType keeps the one given.
        assertEquals(ViewType.ITEM_NORMAL, cached.get(0).getViewType());
        assertEquals(ViewType.ITEM_WITH_ADS, new Book(ViewType.ITEM_WITH_ADS).getViewType());
    }

    private static UserCollectionBook collectionBook(String id, Long time) {
        UserCollectionBook book = new UserCollectionBook();
        book.setId(id);
        book.setTime(time);
        return book;
    }
}
