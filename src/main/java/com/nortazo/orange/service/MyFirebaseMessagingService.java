/*
 * Receives Firebase Cloud Messaging callbacks and turns them into EventBus events or system
 * notifications. A refreshed token is reposted as two events. A message with a notification body
 * becomes a high-priority notification on one shared channel; tapping it opens BlankActivity with
 * the message's data pairs as extras. When an image URL is present, Picasso loads it on the main
 * thread and the notification is posted from the load callback. Messages without a notification
 * body are forwarded whole as an event. After either path, onPostMessageReceived reads the data
 * "ACTION". showNotificationActivity builds the same kind of notification from an ActivityLog,
 * using the "ACTION" and "COMMENT_ID" keys that MyFirebaseMessagingHandler reads.
 */
package com.nortazo.orange.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortazo.orange.BlankActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.event.OnAddFcmTokenEvent;
import com.nortazo.orange.model.event.OnClearNotificationCacheEvent;
import com.nortazo.orange.model.event.OnReceiveDataNotificationEvent;
import com.nortazo.orange.model.event.OnSaveFcmTokenEvent;
import com.nortazo.orange.model.event.OnSaveSuggestionBookEvent;
import com.nortazo.orange.model.fcm.ActionEnum;
import com.nortazo.orange.model.realtime.ActivityLog;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.notification.activitylog.listview.ActivityLogAdapter;
import com.nortazo.orange.utils.DataUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Both notification builders use this channel id and name, so every notification here lands in
     * one user-visible channel.
     */
    public static final String CHANNEL_ID = "default";
    public static final String CHANNEL_NAME = "Default";
    /**
     * Every notify call uses this one id, so a new notification replaces the one already shown
     * instead of stacking.
     */
    public static final int notificationId = 9999;

    /**
     * Process-wide counter passed to setNumber. It is only incremented in this class and starts
     * again at 0 when the process restarts.
     */
    public static int numMessages = 0;

    /**
     * Keeps image targets reachable until their load completes, as Picasso holds them weakly.
     * Only touched on the main thread.
     */
    private static final Set<Target> targets = new HashSet<>();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        try {

            // Each new token produces two events, the save event first and then the add event.
            EventBusUtils.post(new OnSaveFcmTokenEvent(token));

            EventBusUtils.post(new OnAddFcmTokenEvent(token));

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            super.onMessageReceived(remoteMessage);

            // Both the notification and its body must be non-null. A notification that has a title
            // but a null body takes the data-event branch instead.
            if (null != remoteMessage.getNotification()
                    && null != remoteMessage.getNotification().getBody()) {
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                String title = notification.getTitle();
                String body = notification.getBody();
                Uri imageUrl = notification.getImageUrl();

                Intent intent = new Intent(this, BlankActivity.class);
                // Each data pair becomes a string extra. For example, ACTION=OPEN_BOOK and
                // BOOK_ID=b1 arrive in BlankActivity as two extras.
                if (null != remoteMessage.getData() && !remoteMessage.getData().isEmpty()) {
                    for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                }

                PendingIntent pendingIntent;
                // From Android 12 (S) on, a PendingIntent must state its mutability. With request
                // code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its extras are
                // replaced by the newest message's.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                else
                    pendingIntent = PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Notification channels exist only from Android 8 (O). Creating a channel whose id
                // already exists keeps the settings the user has chosen for it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);
                }

                // Declared final so the Picasso callback, which runs later on the main thread, can
                // finish and post it.
                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_launcher_round_xxxhdpi)
                        .setTicker(title)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setContentIntent(pendingIntent)
                        .setNumber(++numMessages);

                // With an image, notify is not called here; the notification is posted from
                // onBitmapLoaded once the bitmap is ready.
                if (null != imageUrl && !StringUtils.isBlank(imageUrl.toString())) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // Picasso's into(Target) has to be called on the main thread, and the targets
                    // set is only touched there.
                    mainHandler.post(() -> Picasso.get()
                            .load(imageUrl)
                            .into(new Target() {
                                { targets.add(this); }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    targets.remove(this);
                                    try {
                                        notificationBuilder.setLargeIcon(bitmap);
                                        // Replaces the big-text style set above with a big-picture
                                        // style showing the loaded bitmap.
                                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                                        notificationManager.notify(notificationId, notificationBuilder.build());
                                    } catch (Exception e) {
                                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    targets.remove(this);
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            }));
                } else {
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            } else {
                // A data-only message, or one without a body, is handed on as an event with its
                // data map.
                EventBusUtils.post(new OnReceiveDataNotificationEvent(remoteMessage.getData()));
            }

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        } finally {
            // In finally, so the action handling runs even if building or posting the notification
            // throws.
            onPostMessageReceived(remoteMessage);
        }

    }

    /**
     * Only OPEN_BOOK does any work here; the other listed actions and the default case fall
     * through. The cache-clear event is posted after the switch, so unlike in the handler it is
     * skipped when valueOf throws on an unknown action name.
     */
    private void onPostMessageReceived(RemoteMessage remoteMessage) {
        try {

            if (null != remoteMessage.getData()) {
                Map<String, String> dataMap = remoteMessage.getData();
                if (dataMap.containsKey("ACTION")) {
                    ActionEnum action = ActionEnum.valueOf(MapUtils.getString(dataMap, "ACTION"));
                    switch (action) {
                        case OPEN_BOOK:
                            openBook(dataMap);
                            break;
                        case OPEN_AUTHOR:
                            break;
                        case OPEN_CATEGORY:
                            break;
                        case OPEN_COLLECTION:
                            break;
                        case OPEN_ERROR_REPORT:
                            break;
                        default:
                            Log.d("ORANGE", "Other action: " + action);
                            break;
                    }
                    EventBusUtils.post(new OnClearNotificationCacheEvent());
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A data map without "BOOK_ID" is ignored; otherwise the id is posted as a suggestion-book
     * event.
     */
    private void openBook(Map<String, String> dataMap) {
        try {

            if (dataMap.containsKey("BOOK_ID")) {
                final String bookId = MapUtils.getString(dataMap, "BOOK_ID");
                EventBusUtils.post(new OnSaveSuggestionBookEvent(bookId));
            }

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Static, so it can be called with any context without a service instance. It shares the
     * channel, notification id, counter and target set with onMessageReceived, so it also replaces
     * whichever notification is currently shown.
     */
    public static void showNotificationActivity(Context context, ActivityLog activityLog) {

        try {

            com.nortazo.orange.model.Notification notification = ActivityLogAdapter.convertToNotification(activityLog);

            String title = notification.getTitle();
            String body = notification.getBody();
            // Uri.parse returns a Uri object, so the check further down effectively decides on the
            // blank test of its string form.
            Uri imageUrl = Uri.parse(notification.getImage());

            Intent intent = new Intent(context, BlankActivity.class);

            // Uses the parent comment id when the log has one, otherwise the log's own comment id.
            String commentId = (null != activityLog.getParentCommentId() ? activityLog.getParentCommentId() : activityLog.getCommentId());

            // These two extras match the keys MyFirebaseMessagingHandler reads to open the comment
            // detail screen.
            intent.putExtra("ACTION", ActionEnum.OPEN_COMMENT_DETAIL.name());
            intent.putExtra("COMMENT_ID", commentId);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            else
                pendingIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }

            // The title and body are converted from HTML for display, while the ticker and the
            // big-text style get the raw strings.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher_round_xxxhdpi)
                    .setTicker(title)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(DataUtils.convertHtmlToSpanned(title))
                    .setContentText(DataUtils.convertHtmlToSpanned(body))
                    .setContentIntent(pendingIntent)
                    .setNumber(++numMessages);

            if (null != imageUrl && !StringUtils.isBlank(imageUrl.toString())) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> Picasso.get()
                        .load(imageUrl)
                        .into(new Target() {
                            { targets.add(this); }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                targets.remove(this);
                                try {
                                    notificationBuilder.setLargeIcon(bitmap);
                                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                                    notificationManager.notify(notificationId, notificationBuilder.build());
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                targets.remove(this);
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        }));
            } else {
                notificationManager.notify(notificationId, notificationBuilder.build());
            }

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
