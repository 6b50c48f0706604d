/*
 * Runs a manual or automatic daily backup of the app's book database as a WorkManager job. doWork
 * takes the static BACKUP_LOCK and skips an automatic run when today's per-user marker already
 * exists; otherwise it calls doBackup. doBackup writes the Readium book-id file first, then asks
 * BookHelper.backupDb to write the database, which reports back through a main-looper Handler
 * callback. Progress lives in the static progressPercent, advanced by a Timer and read by
 * BackupWorkerService.showNotification, while notification, progress, failure and upload steps are
 * driven by EventBus events posted on the main thread.
 */
package com.nortazo.orange.ui.activity.backup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nortazo.orange.BookHelper;
import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserBackup;
import com.nortazo.orange.model.event.OnBackupFailedEvent;
import com.nortazo.orange.model.event.OnBackupShowNotificationEvent;
import com.nortazo.orange.model.event.OnUpdateBackupProgressEvent;
import com.nortazo.orange.model.event.OnUploadUserBackupEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.DeviceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BackupWorker extends Worker {

    public final static String DAILY_BACKUP_JOB_NAME = "dailyBackupJob";

    /**
     * Input-data key for whether this is the automatic daily run; doWork reads it with a false
     * default, so a job enqueued without it counts as manual.
     */
    public final static String IS_AUTO_JOB = "IS_AUTO_JOB";

    /**
     * Shared with BackupWorkerService.showNotification, which posts every update under this id so
     * each one replaces the previous notification instead of adding another.
     */
    public final static Integer notificationId = 11000;

    /**
     * Process-wide guard so only one backup runs at a time: doWork claims it with compareAndSet,
     * and the failure paths and the backupDb callback's finally block set it back to false.
     */
    public static final AtomicBoolean BACKUP_LOCK = new AtomicBoolean(false);

    /**
     * Compared with message.what in the backupDb callback; any value other than WHEN_DONE_FAIL is
     * handled as success.
     */
    public final static int WHEN_DONE_SUCCESS = 0;
    public final static int WHEN_DONE_FAIL = 1;

    /**
     * Progress from 0 to 100 shared across threads: the Timer raises it to 50, the success path
     * sets 100, and showNotification reads it to draw the bar and choose its text.
     */
    public final static AtomicInteger progressPercent = new AtomicInteger(0);

    /**
     * Channel id and name used when showNotification creates the notification channel on Android O
     * and later.
     */
    public final static String CHANNEL_ID = "backup";
    public final static String CHANNEL_NAME = "Backup";

    private Context context;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.context = context;
    }

    /**
     * Returns failure only when another backup already holds BACKUP_LOCK. Every other outcome,
     * including a skipped automatic run and a caught exception, is reported as success, so real
     * backup failures reach the UI only through OnBackupFailedEvent.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            if(!BACKUP_LOCK.compareAndSet(false, true)) {
                return Result.failure();
            }
            boolean isAutoJob = getInputData().getBoolean(IS_AUTO_JOB, false);
            // An automatic run ends here when today's marker already exists, releasing the lock it
            // just took; a manual run never checks the marker.
            if(isAutoJob && hasPreconditionAutoDailyBackup()) {
                BACKUP_LOCK.set(false);
                return Result.success();
            }
            doBackup(isAutoJob);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return Result.success();
    }

    /**
     * Returns true only when the marker key for today and the current user exists in
     * StateRepository, meaning this user's automatic backup already ran today. It returns false
     * when auto daily backup is off, googleId is unset, there is no current user, the key is
     * missing or any exception is thrown, and in each of those cases doWork goes on to run
     * doBackup.
     */
    private boolean hasPreconditionAutoDailyBackup() {
        try {
            final Boolean autoEnableDailyBackup = BackupBottomDialog.checkEnableAutoDailyBackup();
            if(!autoEnableDailyBackup) {
                return false;
            }

            final DriveServiceHelper driveServiceHelper = DriveServiceHelper.getInstance();
            if(!driveServiceHelper.isSignIn()) {
                return false;
            }

            if(UserService.getInstance().getCurrentUser() == null) {
                return false;
            }
            final User currentUser = UserService.getInstance().getCurrentUser();

            final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            // The key joins a fixed prefix, the current day formatted with Const.YYYYMMDD and the
            // user id with underscores, so it changes each new day and differs per user. It must
            // match the key built in saveAlreadyAutoDailyBackup exactly, or the check never finds
            // it.
            final String BACKUP_AUTO_DAILY_HAS_RUN_RECENTLY_KEY = String.format("%s_%s_%s",
                    "BACKUP_AUTO_DAILY_HAS_RUN",
                    DateTimeUtils.formatTime(System.currentTimeMillis(), Const.YYYYMMDD),
                    currentUser.getId());
            final boolean alreadyRun = stateRepository.isExists(BACKUP_AUTO_DAILY_HAS_RUN_RECENTLY_KEY);
            if(alreadyRun) {
                return true;
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Stores today's per-user marker with the value "true" so that later automatic runs on the
     * same day are skipped by hasPreconditionAutoDailyBackup; does nothing without a current user
     * and swallows any error.
     */
    public static void saveAlreadyAutoDailyBackup() {
        try {
            if(UserService.getInstance().getCurrentUser() == null) {
                return;
            }
            final User currentUser = UserService.getInstance().getCurrentUser();
            final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            final String BACKUP_AUTO_DAILY_HAS_RUN_RECENTLY_KEY = String.format("%s_%s_%s",
                    "BACKUP_AUTO_DAILY_HAS_RUN",
                    DateTimeUtils.formatTime(System.currentTimeMillis(), Const.YYYYMMDD),
                    currentUser.getId());
            stateRepository.save(new RealmState(BACKUP_AUTO_DAILY_HAS_RUN_RECENTLY_KEY, Boolean.TRUE.toString()));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Starts the delayed notification event and the progress timer, writes the Readium file, then
     * starts the database backup, whose Handler callback builds the UserBackup record and posts
     * the upload event. Failures before the callback are handled by the inner and outer catch
     * blocks, each of which cancels the timer, frees the lock and posts OnBackupFailedEvent.
     */
    private void doBackup(boolean isAutoJob) {
        // Khai báo timer
        final Timer timer = new Timer();
        try {

            // Lock
            BACKUP_LOCK.set(true);
            // Reset so a second backup in the same process starts its bar from zero instead of the
            // previous run's 100.
            progressPercent.set(0);

            // Cần có 2 sự kiện, 1 sự kiện hiện ra thông báo và 1 sự kiện progress đang chạy
            // Sự kiện thông báo đơn thuần
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    EventBusUtils.post(new OnBackupShowNotificationEvent());
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }, 1000);

            // Sự kiện chạy progress
            // Ticks every 100 ms and adds 1% until 50, so the bar reaches 50 after about 5 s (50 ×
            // 100 ms). Only success jumps it to 100.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Once the value reaches 50 the task keeps firing every 100 ms but changes
                    // nothing until timer.cancel runs.
                    if(progressPercent.get() < 50) {
                        progressPercent.incrementAndGet();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Post event
                            EventBusUtils.post(new OnUpdateBackupProgressEvent());
                        });
                    }
                }
            }, 0, 100);

            // Chuẩn bị checkCreateDbDir
            BackupWorkerService.getInstance().checkCreateDbDir();

            // dbFilePath is dbDir plus BACKUP_DB_FILENAME, the same location backupDb is given
            // below, so the callback can read the written file's size from it.
            String dbDir = BackupWorkerService.getInstance().getDbDir();
            String dbFilePath = BackupWorkerService.getInstance().getDbFile();

            // Do readium backup
            String readFilePath = BackupWorkerService.getInstance().getReadiumFile();

            try {
                // Runs before the database backup; if it throws, the database step is never
                // started.
                BookHelper.backupReadiumBookId(readFilePath);
            } catch (Exception e) {
                timer.cancel();
                BACKUP_LOCK.set(false);
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Post event
                    EventBusUtils.post(new OnBackupFailedEvent());
                });
                return;
            }

            // The callback runs on the main looper when backupDb sends its message; only then are
            // the timer stopped and the lock released, so the lock stays held until that message
            // arrives.
            BookHelper.backupDb(MainActivity.mainActivityInstance,
                    dbDir,
                    BackupWorkerService.BACKUP_DB_FILENAME,
                    new Handler(Looper.getMainLooper(), message -> {

                        try {

                            if(message.what == BackupWorker.WHEN_DONE_FAIL) {
                                // Post event
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    // Post event
                                    EventBusUtils.post(new OnBackupFailedEvent());
                                });
                                // Returning here still runs the finally block below, which cancels
                                // the timer, frees the lock and posts a final progress update.
                                return false;
                            }

                            // File.length gives 0 when the file does not exist, so a missing
                            // output file is recorded with size 0 instead of failing.
                            long size = new File(dbFilePath).length();

                            // Đẩy event upload file
                            final String deviceName = DeviceUtils.getDeviceName();
                            final long createdAt = System.currentTimeMillis();
                            final String googleAccId = DriveServiceHelper.getInstance().getGoogleId();
                            final User currentUser = UserService.getInstance().getCurrentUser();
                            final UserBackup newBackup = new UserBackup();
                            final String backupId = UUID.randomUUID().toString();
                            // The name is the device name, " - ", then createdAt formatted with
                            // Const.YYYY__MM__DD__HH__MM; the time stored by setTime comes from a
                            // separate currentTimeMillis call and can differ slightly from
                            // createdAt.
                            final String backupName = String.format("%s - %s",
                                    deviceName,
                                    DateTimeUtils.formatTime(createdAt, Const.YYYY__MM__DD__HH__MM));
                            newBackup.setId(backupId);
                            newBackup.setName(backupName);
                            // A missing current user leaves the backup's user id null instead of
                            // aborting the upload.
                            newBackup.setUserId(currentUser != null ? currentUser.getId() : null);
                            newBackup.setGoogleId(googleAccId);
                            newBackup.setAutoJob(isAutoJob);
                            newBackup.setTime(System.currentTimeMillis());

                            // Account id, device name, creation time and file size travel with the
                            // record inside OnUploadUserBackupEvent under these string keys.
                            Map<String, Object> extras = new HashMap<>();
                            extras.put("GOOGLE_ACC_ID", googleAccId);
                            extras.put("BACKUP_DEVICE_NAME", deviceName);
                            extras.put("BACKUP_TIME", createdAt);
                            extras.put("BACKUP_SIZE", size);

                            newBackup.setExtras(extras);
                            newBackup.setLatestRestore(null);

                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Post event
                                EventBusUtils.post(new OnUploadUserBackupEvent(newBackup));
                            });
                            // Set after the upload event is queued; the Timer cannot lower it
                            // again because it only increments while the value is below 50.
                            progressPercent.set(100);

                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            // Post event
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Post event
                                EventBusUtils.post(new OnBackupFailedEvent());
                            });
                        } finally {
                            // Runs after success, after the WHEN_DONE_FAIL return and after caught
                            // exceptions alike; the last progress event lets listeners read the
                            // final value, which is 100 only on success.
                            timer.cancel();
                            BACKUP_LOCK.set(false);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Post event
                                EventBusUtils.post(new OnUpdateBackupProgressEvent());
                            });
                        }
                        return false;
                    }));
        } catch (Exception e) {

            // Reached for errors while preparing paths or starting backupDb; errors inside the
            // callback are caught by the callback's own handler.
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);

            timer.cancel();
            BACKUP_LOCK.set(false);
            // Post event
            new Handler(Looper.getMainLooper()).post(() -> {
                // Post event
                EventBusUtils.post(new OnBackupFailedEvent());
            });
        }
    }

}
