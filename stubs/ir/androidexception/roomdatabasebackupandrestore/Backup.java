// Stand-in for ir.androidexception:roomdatabasebackupandrestore (not served): writes every table
// of a Room database as JSON ({"table": [{"column": value}, ...]}) to path/fileName.
package ir.androidexception.roomdatabasebackupandrestore;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

public class Backup {

    /**
     * This stub's Init has no secretKey option, so the backup is written as plain JSON; the
     * library's Init can also take a secret key to encrypt the file.
     */
    public static class Init {
        private RoomDatabase database;
        private String path;
        private String fileName;
        private OnWorkFinishListener listener;

        public Init database(RoomDatabase database) { this.database = database; return this; }
        public Init path(String path) { this.path = path; return this; }
        public Init fileName(String fileName) { this.fileName = fileName; return this; }
        public Init onWorkFinishListener(OnWorkFinishListener listener) { this.listener = listener; return this; }

        public void execute() {
            try {
                SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
                JSONObject dump = new JSONObject();
                for (String table : tables(db)) {
                    JSONArray rows = new JSONArray();
                    try (Cursor cursor = db.query("SELECT * FROM `" + table + "`")) {
                        while (cursor.moveToNext()) {
                            JSONObject row = new JSONObject();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                switch (cursor.getType(i)) {
                                    case Cursor.FIELD_TYPE_INTEGER: row.put(cursor.getColumnName(i), cursor.getLong(i)); break;
                                    case Cursor.FIELD_TYPE_FLOAT: row.put(cursor.getColumnName(i), cursor.getDouble(i)); break;
                                    case Cursor.FIELD_TYPE_STRING: row.put(cursor.getColumnName(i), cursor.getString(i)); break;
                                    default: break;
                                }
                            }
                            rows.put(row);
                        }
                    }
                    dump.put(table, rows);
                }
                File file = new File(path, fileName);
                file.getParentFile().mkdirs();
                try (Writer writer = new FileWriter(file)) {
                    writer.write(dump.toString());
                }
                if (listener != null) listener.onFinished(true, null);
            } catch (Exception e) {
                if (listener != null) listener.onFinished(false, e.toString());
            }
        }
    }

    /** The app's tables, leaving out SQLite's and Room's own. */
    static java.util.List<String> tables(SupportSQLiteDatabase db) {
        java.util.List<String> tables = new java.util.ArrayList<>();
        try (Cursor cursor = db.query("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name NOT IN ('android_metadata', 'room_master_table')")) {
            while (cursor.moveToNext()) tables.add(cursor.getString(0));
        }
        return tables;
    }
}
