package com.nortazo.orange.repository;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one local database. Each record kind has a table of the same shape: the record's id,
 * the time it is filed under, its status where the kind has one, and the record itself as JSON.
 */
class OrangeDatabase extends SQLiteOpenHelper {
    static final String[] TABLES = {"state", "downloaded_book", "downloading_file", "favourite_book",
            "favourite_category", "favourite_subject", "keyword", "reading_book", "suggestion_book",
            "acknowledge_purchase"};

    private static OrangeDatabase instance;
    private final Context context;

    private OrangeDatabase(Context context) {
        super(context, "orange.db", null, 1);
        this.context = context;
    }

    /**
     * One helper for the application, so every repository shares its connection.
     */
    static synchronized SQLiteDatabase open(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new OrangeDatabase(app);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table
                    + " (id TEXT PRIMARY KEY, time INTEGER NOT NULL, status TEXT, body TEXT NOT NULL)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
