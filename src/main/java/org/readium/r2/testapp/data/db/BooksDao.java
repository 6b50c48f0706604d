package org.readium.r2.testapp.data.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import org.readium.r2.testapp.data.model.Book;

@Dao
public interface BooksDao {

    @Query("SELECT * FROM " + Book.TABLE_NAME + " WHERE " + Book.ID + " = :id")
    Book get(long id);

    /** Keeps the row that holds the id already. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertBook(Book book);

    @Update
    void updateBook(Book book);

    @Query("UPDATE " + Book.TABLE_NAME + " SET " + Book.PROGRESSION + " = :locator WHERE " + Book.ID + " = :id")
    void saveProgression(String locator, long id);

    /** The id of a book whose href ends with the path, or null. */
    @Query("SELECT " + Book.ID + " FROM " + Book.TABLE_NAME + " WHERE " + Book.HREF + " LIKE '%' || :href LIMIT 1")
    Long findByLikeHref(String href);
}
