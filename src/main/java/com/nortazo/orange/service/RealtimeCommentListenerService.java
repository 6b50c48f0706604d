/*
 * Watches for new comments on the user's recent books and turns them into system notifications.
 * runCheck reads the first page of locally stored reading books on a background thread and
 * registers one Firebase value listener per book id, and each delivered Comment goes to
 * showNotificationForComment. That method drops a comment when nobody is signed in, when the
 * commenter is the current user, or when the comment is already marked read, and it caps the count
 * through a static counter that each new instance resets. When the book extras carry a cover URL,
 * the notification is posted only after Picasso has tried to load it on the main thread.
 */
package com.nortazo.orange.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortazo.orange.BlankActivity;
import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmReadingBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.fcm.ActionEnum;
import com.nortazo.orange.repository.ReadingBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.utils.LangUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RealtimeCommentListenerService {
    private Context context;
    public static final String CHANNEL_ID = "default";
    public static final String CHANNEL_NAME = "Default";
    /**
     * Limit on notifications shown since the counter was last reset. Comments over the limit
     * return before being marked read, so they can still notify after a later reset.
     */
    public static final int MAX_READ_MESSAGE = 3;
    /**
     * Static, so shared by every instance, and the constructor resets it to zero.
     */
    private static AtomicInteger readCounter = new AtomicInteger(0);
    /**
     * Every notification uses this id, so a new one replaces whatever comment notification is
     * already on screen.
     */
    public static final int notificationId = 9999;
    /**
     * Picasso holds targets weakly, so cover targets are kept here until their load ends.
     * Touched only on the main thread.
     */
    private static final List<Target> pendingTargets = new ArrayList<>();
    /**
     * Running badge count passed to setNumber. It is incremented once per built notification and
     * not reset in this class.
     */
    public static int numMessages = 0;

    public RealtimeCommentListenerService(Context context) {
        this.context = context;
        // Resetting here gives a fresh allowance of MAX_READ_MESSAGE notifications, and since the
        // counter is static the reset also applies to every other instance.
        readCounter.set(0);
    }

    /**
     * Returns at once, because all work, including the settings check, runs on a new thread. Any
     * exception there is logged rather than thrown.
     */
    public void runCheck() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (!ConfigCacheService.getSettingEnableRealtimeComment()) return;

                    ReadingBookRepository readingBookRepository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                    // Only the first page is read, so books beyond Const.PAGE_SIZE_10 get no
                    // comment listener.
                    Page<RealmReadingBook> pageBookDetail = readingBookRepository.getAll(0, Const.PAGE_SIZE_10);

                    List<String> bookIds = new ArrayList<>();
                    for (RealmReadingBook b : pageBookDetail.getRows()) {
                        bookIds.add(b.getId());
                    }

                    IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                    for (String bookId : bookIds) {
                        // A value listener can fire more than once for the same book, so repeats
                        // are filtered by the read-marker check in showNotificationForComment.
                        realtimeService.receiveNewComment(bookId, new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                try {
                                    Comment c = dataSnapshot.getValue(Comment.class);
                                    showNotificationForComment(c);
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });

                    }

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    private void showNotificationForComment(Comment comment) {
        try {
            if (UserService.getInstance().getCurrentUser() == null) return ;

            User currentUser = UserService.getInstance().getCurrentUser();
            User commenter = comment.getUser();
            if (currentUser.getId().equals(commenter.getId())) return ;

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String commentReadId = "REALTIME_COMMENT_READ_" + comment.getId();
            if (stateRepository.isExists(commentReadId)) return ;
            // The order matters: the read check comes first, then the counter, then the marker
            // save. With the counter at 0, three new comments raise it to 1, 2 and 3 and are shown
            // and marked. A fourth raises it to 4, exceeds 3 and returns unmarked.
            if (readCounter.incrementAndGet() > MAX_READ_MESSAGE) return ; // not show notify
            stateRepository.save(new RealmState(commentReadId, "true"));

            // If the BOOK entry is missing, MapUtils gives "" for the name and null for the cover,
            // so the notification is posted straight away without an image.
            Map<String, Object> book = (Map<String, Object>) comment.getExtras().get("BOOK");
            String bookName = MapUtils.getString(book, "BOOK_NAME", "");
            String bookUrl = MapUtils.getString(book, "BOOK_COVER");
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            // The localized template gets the commenter's name first and the book name second.
            String title = String.format(langUtils.getStringResourceByName("title_realtime_comment_noti_title"), commenter.getName(), bookName);
            String message = comment.getContent();

            Intent myIntent = new Intent(context, BlankActivity.class);
            myIntent.putExtra("ACTION", ActionEnum.OPEN_COMMENT_DETAIL.name());
            myIntent.putExtra("COMMENT_ID", comment.getId());
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 and later require an explicit mutability flag. With request code 0
                // and FLAG_UPDATE_CURRENT, all these notifications share one PendingIntent whose
                // extras are replaced by the newest comment id.
                pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Calling this for every notification is allowed, because an existing channel
                // keeps the settings the user gave it.
                NotificationChannel channel 
                        = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            // BigTextStyle shows the full message when expanded, and setNumber receives the shared
            // numMessages count after it has been incremented.
            builder
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher_round_xxxhdpi)
                .setTicker(title)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setNumber(++numMessages)
                ;

            // image
            if (bookUrl != null && !StringUtils.isBlank(bookUrl.toString())) {

                // Picasso's into() must run on the main thread, so the load is posted to the main
                // looper whatever thread this method runs on. The captured builder is finished and
                // posted from the callbacks.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = () -> {
                    Picasso.get().load(bookUrl.toString()).into(new Target() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                            pendingTargets.remove(this);

                            try {
                                builder.setLargeIcon(bitmap);
                                // This replaces the BigTextStyle set earlier, so the expanded
                                // notification shows the cover instead of the full message text.
                                builder.setStyle(new NotificationCompat.BigPictureStyle()
                                        .bigPicture(bitmap));

                                //Build notification
                                notificationManager.notify(notificationId, builder.build());
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            // If the cover fails to load, the notification is posted without
                            // the picture.
                            pendingTargets.remove(this);
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            try {
                                notificationManager.notify(notificationId, builder.build());
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            // Runs when the request starts, so the target stays strongly held
                            // until one of the finish callbacks removes it.
                            pendingTargets.add(this);
                        }
                    });
                };
                mainHandler.post(myRunnable);

            } else {
                //Build notification
                notificationManager.notify(notificationId, builder.build());
            }

        } catch (Exception e) {
            // A failure after the read marker was saved still leaves the comment marked read, so
            // that comment will not notify again.
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
