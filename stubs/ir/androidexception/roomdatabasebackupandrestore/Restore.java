// Stand-in for ir.androidexception:roomdatabasebackupandrestore (not served): replaces the rows of
// a Room database's tables with those of a file that Backup wrote.
package ir.androidexception.roomdatabasebackupandrestore;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

public class Restore {

    /**
     * This stub's Init has no secretKey option, so it reads only a plain JSON backup; the
     * library's Init can take the secret key of an encrypted one.
     */
    public static class Init {
        private RoomDatabase database;
        private String backupFilePath;
        private OnWorkFinishListener listener;

        public Init database(RoomDatabase database) { this.database = database; return this; }
        public Init backupFilePath(String backupFilePath) { this.backupFilePath = backupFilePath; return this; }
        public Init onWorkFinishListener(OnWorkFinishListener listener) { this.listener = listener; return this; }

        public void execute() {
            try {
                JSONObject dump = new JSONObject(new String(Files.readAllBytes(Paths.get(backupFilePath)), StandardCharsets.UTF_8));
                SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    db.execSQL("PRAGMA defer_foreign_keys = ON");
                    for (String table : Backup.tables(db)) {
                        JSONArray rows = dump.optJSONArray(table);
                        if (rows == null) continue;
                        db.delete("`" + table + "`", null, null);
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                Object value = row.get(key);
                                if (value instanceof Number && !(value instanceof Double)) values.put(key, ((Number) value).longValue());
                                else if (value instanceof Double) values.put(key, (Double) value);
                                else values.put(key, String.valueOf(value));
                            }
                            db.insert("`" + table + "`", SQLiteDatabase.CONFLICT_REPLACE, values);
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (listener != null) listener.onFinished(true, null);
            } catch (Exception e) {
                if (listener != null) listener.onFinished(false, e.toString());
            }
        }
    }
}
