/*
 * Builds the file paths used by backup and restore under the app's internal files directory and
 * shows the backup progress notification. The backup side uses the db directory, holding the
 * database copy and the Readium JSON file, and the restore side uses the restore directory,
 * holding the same two file names plus restore.zip. showNotification reads
 * BackupWorker.progressPercent on each call, so repeated calls redraw one notification with the
 * current progress.
 */
package com.nortazo.orange.ui.activity.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.utils.LangUtils;

import java.io.File;

public class BackupWorkerService {

    public final static String DB_DIR = "db";

    public final static String RESTORE_DIR = "restore";

    public final static String BACKUP_DB_FILENAME = "books_database.db";

    public final static String BACKUP_READIUM_FILENAME = "books_database.json";

    public final static String RESTORE_ZIP_FILENAME = "restore.zip";

    /**
     * Eagerly created singleton; the class keeps no state, and every path is recomputed from the
     * application context on each call.
     */
    private final static BackupWorkerService INSTANCE = new BackupWorkerService();

    public static BackupWorkerService getInstance() {
        return INSTANCE;
    }

    public String getDbDir() {
        return new File(MyApplication.getAppContext().getFilesDir(), DB_DIR).getAbsolutePath();
    }

    public String getRestoreDir() {
        return new File(MyApplication.getAppContext().getFilesDir(), RESTORE_DIR).getAbsolutePath();
    }

    public String getDbFile() {
        // With files directory F this gives F/db/books_database.db, the same file BackupWorker
        // reaches by passing dbDir and BACKUP_DB_FILENAME to BookHelper.backupDb.
        return getDbDir() + File.separatorChar + BACKUP_DB_FILENAME;
    }

    public String getReadiumFile() {
        return getDbDir() + File.separatorChar + BACKUP_READIUM_FILENAME;
    }

    public String getDbRestoreFile() {
        return getRestoreDir() + File.separatorChar + BACKUP_DB_FILENAME;
    }

    public String getReadiumRestoreFile() {
        return getRestoreDir() + File.separatorChar + BACKUP_READIUM_FILENAME;
    }

    public String getZipFileRestore() {
        return getRestoreDir() + File.separatorChar + RESTORE_ZIP_FILENAME;
    }

    /**
     * mkdirs also creates any missing parent directories; nothing happens when the directory
     * already exists.
     */
    public void checkCreateDbDir() {
        File dir = new File(MyApplication.getAppContext().getFilesDir(), DB_DIR);
        if(!dir.exists()) {
            dir.mkdirs();
        }
    }

    public void checkCreateRestoreDir() {
        File dir = new File(MyApplication.getAppContext().getFilesDir(), RESTORE_DIR);
        if(!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * File.delete removes a directory only when it is empty, so while books_database.db or the
     * JSON file are still inside, the directory is left in place.
     */
    public void deleteDbDir() {
        File dir = new File(MyApplication.getAppContext().getFilesDir(), DB_DIR);
        if(dir.exists()) {
            dir.delete();
        }
    }

    public void deleteRestoreDir() {
        File dir = new File(MyApplication.getAppContext().getFilesDir(), RESTORE_DIR);
        if(dir.exists()) {
            dir.delete();
        }
    }

    // Cần tạo notification

    public void showNotification(Context context) {
        // Builds and posts the notification from the current progressPercent: below 100 the text
        // is the processing string, at 100 the finished string, and the bar is drawn out of 100,
        // so a value of 37 shows a bar 37% full. Any error is logged and no notification is
        // posted.
        try {

            int notificationId = BackupWorker.notificationId;
            int progress = BackupWorker.progressPercent.get();

            String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_backup_notification_title");
            String message;
            if(progress < 100) {
                message = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_backup_processing");
            } else {
                message = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_backup_finished");
            }

            // Bấm vào thì mở ứng dụng mở BackupActivity
            Intent i = new Intent(context, BackupActivity.class);
            PendingIntent pi;
            // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
            // is added there; FLAG_UPDATE_CURRENT with request code 0 refreshes the existing
            // intent instead of creating another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getActivity(context.getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O; creating the same channel id again
            // on each call does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(BackupWorker.CHANNEL_ID, BackupWorker.CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                mNotifyManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, BackupWorker.CHANNEL_ID);
            mBuilder.setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher_round_xxxhdpi)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pi)
                    .setProgress(100, progress,false);
            // Posting under the fixed BackupWorker.notificationId replaces any earlier backup
            // notification instead of stacking them.
            mNotifyManager.notify(notificationId, mBuilder.build());

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
