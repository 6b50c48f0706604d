// Stand-in for roomdatabasebackupandrestore's Restore (not served here): closes the Room database
// and copies the backup file over its file, dropping the old log files.
package ir.androidexception.roomdatabasebackupandrestore;

import androidx.room.RoomDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Restore {

    public static class Init {
        private RoomDatabase database;
        private String backupFilePath;
        private OnWorkFinishListener listener;

        public Init database(RoomDatabase database) {
            this.database = database;
            return this;
        }

        public Init backupFilePath(String backupFilePath) {
            this.backupFilePath = backupFilePath;
            return this;
        }

        public Init onWorkFinishListener(OnWorkFinishListener listener) {
            this.listener = listener;
            return this;
        }

        public void execute() {
            try {
                File backup = new File(backupFilePath);
                if (!backup.isFile()) {
                    throw new IllegalArgumentException("No backup file " + backupFilePath);
                }
                String dbPath = database.getOpenHelper().getWritableDatabase().getPath();
                database.close();
                new File(dbPath + "-wal").delete();
                new File(dbPath + "-shm").delete();
                Files.copy(backup.toPath(), new File(dbPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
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
