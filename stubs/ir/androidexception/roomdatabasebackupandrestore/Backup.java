// Stand-in for roomdatabasebackupandrestore's Backup (not served here): writes the Room database's
// pending log into its file and copies that file to the given folder and file name.
package ir.androidexception.roomdatabasebackupandrestore;

import androidx.room.RoomDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Backup {

    public static class Init {
        private RoomDatabase database;
        private String path;
        private String fileName;
        private OnWorkFinishListener listener;

        public Init database(RoomDatabase database) {
            this.database = database;
            return this;
        }

        public Init path(String path) {
            this.path = path;
            return this;
        }

        public Init fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Init onWorkFinishListener(OnWorkFinishListener listener) {
            this.listener = listener;
            return this;
        }

        public void execute() {
            try {
                String dbPath = database.getOpenHelper().getWritableDatabase().getPath();
                database.getOpenHelper().getWritableDatabase().query("PRAGMA wal_checkpoint(FULL)").close();
                File target = new File(path, fileName);
                target.getParentFile().mkdirs();
                Files.copy(new File(dbPath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                finish(true, null);
            } catch (Exception e) {
                finish(false, e.getMessage());
            }
        }

        private void finish(boolean success, String message) {
            if (listener != null) {
                listener.onFinished(success, message);
            }
        }
    }
}
