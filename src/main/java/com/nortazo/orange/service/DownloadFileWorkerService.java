/*
 * Runs a download queue through static state held on DownloadFileWorker. addQueue saves a pending
 * record on a background thread and adds its event id to QUEUE. A once-a-second timer started by
 * init posts OnNextDownloadingFileEvent when QUEUE is non-empty and QUEUE_LOCK is clear, and it
 * sets the lock first so that only one such event fires until the lock is cleared.
 * processUpdateDownloadSize throttles progress writes for each URL. showNotification reads the
 * stored record and shows a progress notification whose id stays the same for each file, and
 * cancelPendingTask marks every pending or downloading record cancelled.
 */
package com.nortazo.orange.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.File;
import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.model.download.DownloadingFile;
import com.nortazo.orange.model.download.RealmDownloadingFile;
import com.nortazo.orange.model.event.OnNewDownloadingFileEvent;
import com.nortazo.orange.model.event.OnNextDownloadingFileEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DownloadFileWorkerService {
    /**
     * Created eagerly, so getInstance returns the same object on every call.
     */
    private static final DownloadFileWorkerService INSTANCE = new DownloadFileWorkerService();

    public static DownloadFileWorkerService getInstance() {
        return INSTANCE;
    }

    /**
     * Each call starts another Timer thread, so calling this twice doubles the checks. The context
     * argument is not used.
     */
    public void init(Context context) {
        try {
            new Timer().scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // An uncaught exception in a TimerTask ends the Timer's thread and stops all
                    // later runs, so this catch keeps the polling alive.
                    try {
                        if (!DownloadFileWorker.QUEUE_LOCK.get() && !DownloadFileWorker.QUEUE.isEmpty()) {
                            // The lock is set before the event is posted, so later ticks skip
                            // until something clears it. This class never clears it.
                            DownloadFileWorker.QUEUE_LOCK.set(true);
                            EventBusUtils.post(new OnNextDownloadingFileEvent());
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }, 0, 1000);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * The save runs on a new thread so the caller does not wait on the database write.
     * Synchronizing on the service makes the containsKey check and the inserts one step, so an
     * event id seen twice is enqueued only once. If the save throws, the event is logged and never
     * queued.
     */
    public void addQueue(OnNewDownloadingFileEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadFileWorkerService.this) {
                        if (!DownloadFileWorker.EVENT_MAP.containsKey(event.getEventId())) {
                            // This must finish before the event goes into EVENT_MAP and QUEUE, so
                            // that anything taking the id from QUEUE finds an event with its
                            // downloadingFileId already set.
                            final String downloadingFileId = saveDownloadFile(event);
                            event.setDownloadingFileId(downloadingFileId);
                            DownloadFileWorker.EVENT_MAP.put(event.getEventId(), event);
                            // QUEUE holds only event ids; the full event is looked up in
                            // EVENT_MAP.
                            DownloadFileWorker.QUEUE.add(event.getEventId());
                        }
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Builds a pending record with download size 0, JSON snapshots of the book, chapter and file,
     * and the current time, then saves it. It schedules a toast, caches a DownloadingFile copy in
     * DWNFL_MAP and returns the record id. A null chapter is allowed and means a single-file book;
     * a null book or file throws, and addQueue catches that.
     */
    public String saveDownloadFile(OnNewDownloadingFileEvent event) {
        Book book = event.getBook();
        Chapter chapter = event.getChapter();
        File file = event.getFile();

        DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());

        RealmDownloadingFile downloadingFile = new RealmDownloadingFile();
        // The record id is the event id, so EVENT_MAP, QUEUE, DWNFL_MAP and the stored record all
        // share one key.
        downloadingFile.setId(event.getEventId());
        downloadingFile.setFileId(file.getId());
        downloadingFile.setStatus(DownloadStatus.pending.name());
        downloadingFile.setBookId(book.getId());
        downloadingFile.setFileSize(file.getSize());
        downloadingFile.setDownloadSize(0L);
        downloadingFile.setBookData(JsonUtils.objectToJson(book));
        downloadingFile.setChapterData(JsonUtils.objectToJson(chapter));
        downloadingFile.setFileData(JsonUtils.objectToJson(file));
        downloadingFile.setTime(System.currentTimeMillis());
        if (chapter != null) {
            downloadingFile.setChapterId(chapter.getId());
        }
        String fileName = book.getName();
        // Only multi-chapter book names are shortened, because a chapter name is appended below.
        // For example, a 30-character name becomes its first 20 characters plus "...", and a
        // 20-character name is kept whole.
        if (BookType.hasMultipleChapters(book.getBookType()) && fileName.length() > 20) {
            fileName = fileName.substring(0, 20) + "...";
        }
        // The result is "book - chapter" when a chapter exists and the bare book name otherwise.
        downloadingFile.setFileName(chapter != null ? fileName + " - " + chapter.getName() : fileName);
        downloadingFileRepository.save(downloadingFile);

        // The toast is posted 200 ms later on the main looper. Its text comes from
        // MainActivity.mainActivityInstance with the file name formatted in, and any failure here
        // is only logged, so the save still stands.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                String downloadingFileSavedMsg = new LangUtils(MainActivity.mainActivityInstance)
                        .getStringResourceByName("title_pending_downloading_file_toast");

                EventBusUtils.post(OnShowToastEvent.fromMsg(
                        String.format(downloadingFileSavedMsg, downloadingFile.getFileName()),
                        CuteToast.INFO));
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        }, 200);

        DownloadFileWorker.DWNFL_MAP.put(downloadingFile.getId(), DownloadingFile.fromRealm(downloadingFile));
        return downloadingFile.getId();
    }

    /**
     * Only URLs registered in downloadFileUrlMap are handled, and each URL is written at most once
     * per 100 ms. The first event for a URL compares against 0 and always passes. For example, if
     * the last write was at 1000, an event at 1080 (gap 80) is dropped and one at 1101 is written
     * and becomes the new time. The context argument is not used.
     */
    public void processUpdateDownloadSize(Context context, OnUpdateDownloadSizeEvent event) {
        try {
            if (DownloadFileWorker.downloadFileUrlMap.containsKey(event.getUrl())) {
                long currentTime = System.currentTimeMillis();
                long lastUpdateTime = DownloadFileWorker.downloadFileUpdateTimeMap
                        .containsKey(event.getUrl())
                        ? DownloadFileWorker.downloadFileUpdateTimeMap.get(event.getUrl())
                        : 0L;
                if (currentTime - lastUpdateTime > 100) {
                    final String downloadingFileId = DownloadFileWorker.downloadFileUrlMap.get(event.getUrl());
                    DownloadFileWorker.updateDownloadSize(downloadingFileId, event.getTotalSize());
                    DownloadFileWorker.downloadFileUpdateTimeMap.put(event.getUrl(), currentTime);
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void cancelPendingTask() {
        try {
            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());

            List<RealmDownloadingFile> pendingTasks = downloadingFileRepository.getPendingFiles();
            List<RealmDownloadingFile> downloadingTasks = downloadingFileRepository.getDownloadingFiles();

            // Pending and downloading records are joined into one list so that both get the same
            // cancellation.
            List<RealmDownloadingFile> tasksToCancel = Stream.concat(pendingTasks.stream(), downloadingTasks.stream()).collect(Collectors.toList());

            String cancelledStatusMsg = new LangUtils(MainActivity.mainActivityInstance)
                    .getStringResourceByName("title_downloading_file_status_system_cancel");
            // Each update has its own catch, so one failing record does not stop the rest from
            // being cancelled. This method changes only stored status, not QUEUE or EVENT_MAP.
            for (RealmDownloadingFile task : tasksToCancel) {
                try {
                    downloadingFileRepository.updateStatus(task.getId(), DownloadStatus.cancelled.name(), cancelledStatusMsg);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void showNotification(Context context, String downloadingFileId) {
        try {
            // -1 is a sentinel; the guard below skips posting only if the map or counter yields
            // -1.
            Integer notificationId = -1;
            if (DownloadFileWorker.notificationIdCounterMap.containsKey(downloadingFileId)) {
                notificationId = DownloadFileWorker.notificationIdCounterMap.get(downloadingFileId);
            } else {
                notificationId = DownloadFileWorker.notificationIdCounter.incrementAndGet();
                DownloadFileWorker.notificationIdCounterMap.put(downloadingFileId, notificationId);
            }

            if (notificationId != -1) {
                DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());

                // The record is reread from the repository on each call, so the notification
                // reflects the latest stored size and status.
                DownloadingFile downloadingFile = DownloadingFile.fromRealm(downloadingFileRepository.getOne(downloadingFileId));
                // Example: 2,500,000 of 10,000,000 bytes gives 25. The cast truncates, so 99.9%
                // shows 99 and the "downloading" text; a failed download reads as failed whatever
                // its size. With file size 0, a positive download size
                // gives Integer.MAX_VALUE and 0 of 0 gives 0.
                int percent = (int)(downloadingFile.getDownloadSize() * 1.0 / downloadingFile.getFileSize() * 100);
                String title = downloadingFile.getFileName();
                String content;
                // Failed status is checked before percent, so a failed download never shows as
                // downloaded.
                if (DownloadStatus.failed.name().equals(downloadingFile.getStatus())) {
                    content = new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_downloading_file_status_failed");
                } else if (percent < 100) {
                    content = new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_downloading_file_status_downloading");
                } else {
                    content = new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_downloading_file_status_downloaded");
                }

                Intent intent = new Intent(context, DownloadManagerActivity.class);
                PendingIntent pendingIntent;
                // From Android 12, a PendingIntent must state its mutability. FLAG_UPDATE_CURRENT
                // with request code 0 updates the one shared intent rather than creating more.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from Android 8. Creating one whose id already
                // exists leaves the existing channel in place, so calling this on every
                // notification is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("download", "Download", NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // The channel id must match the "download" channel created above, or on Android 8+
                // the notification is not shown.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "download");
                // A determinate bar on a 0–100 scale is shown. Auto-cancel removes the
                // notification when it is tapped, which opens DownloadManagerActivity.
                builder.setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_launcher_round_xxxhdpi)
                        .setPriority(Notification.PRIORITY_LOW)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setProgress(100, percent, false);
                // Reusing the id from the map makes this call replace the file's earlier
                // notification.
                notificationManager.notify(notificationId, builder.build());
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
