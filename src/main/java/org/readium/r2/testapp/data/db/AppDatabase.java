/*
 * Declares the Room database over the book and highlight tables and hands out one instance shared
 * by the whole process. Callers get the two DAOs from that instance.
 */
package org.readium.r2.testapp.data.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import org.readium.r2.testapp.data.model.Book;
import org.readium.r2.testapp.data.model.Highlight;

/** The reader's database: its books with their progression, and their highlights. */
@Database(entities = {Book.class, Highlight.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Volatile so that a thread which skips the lock still sees a fully built instance.
    private static volatile AppDatabase INSTANCE;

    public abstract BooksDao booksDao();

    public abstract HighlightsDao highlightsDao();

    public static AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // Only the first caller's context is used. Its application context is kept so
                    // the database does not hold on to an Activity.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "database").build();
                }
            }
        }
        return INSTANCE;
    }
}
