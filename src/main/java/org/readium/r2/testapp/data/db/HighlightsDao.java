/*
 * Reads and writes highlight rows by id or by book. The update queries change only the named
 * columns in place, so the locator columns and creation time keep their values.
 */
package org.readium.r2.testapp.data.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import org.readium.r2.testapp.data.model.Highlight;

import java.util.List;

@Dao
public interface HighlightsDao {

    /**
     * Sorting by total progression returns highlights in reading order. Rows with equal
     * progression come back in no defined order.
     */
    @Query("SELECT * FROM " + Highlight.TABLE_NAME + " WHERE " + Highlight.BOOK_ID + " = :bookId ORDER BY " + Highlight.TOTAL_PROGRESSION)
    List<Highlight> getHighlightsForBook(long bookId);

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM " + Highlight.TABLE_NAME + " WHERE " + Highlight.ID + " = :id")
    Highlight getHighlightById(long id);

    /**
     * Uses a plain insert, so an id that already exists aborts the insert. An id of 0 lets the
     * database assign the key, and the new id is returned.
     */
    @Insert
    long insertHighlight(Highlight highlight);

    @Query("UPDATE " + Highlight.TABLE_NAME + " SET " + Highlight.ANNOTATION + " = :annotation WHERE " + Highlight.ID + " = :id")
    void updateHighlightAnnotation(long id, String annotation);

    @Query("UPDATE " + Highlight.TABLE_NAME + " SET " + Highlight.STYLE + " = :style, " + Highlight.TINT + " = :tint WHERE " + Highlight.ID + " = :id")
    void updateHighlightStyle(long id, Highlight.Style style, int tint);

    /**
     * Deleting an id that has no row changes nothing.
     */
    @Query("DELETE FROM " + Highlight.TABLE_NAME + " WHERE " + Highlight.ID + " = :id")
    void deleteHighlight(long id);
}
