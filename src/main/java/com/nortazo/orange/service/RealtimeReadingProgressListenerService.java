/*
 * Keeps local reading positions in step with progress that is published to Firebase for the
 * signed-in user. runCheck attaches one child listener to the progress nodes of both the current
 * and the previous month. Added or changed children go to checkAndSaveProgression, and removed
 * ones go to checkAndRemoveProgression. Saving updates the book's last-read time only when the
 * remote time is newer, resolves a numeric file id, and hands the progression to BookUtils. The
 * BookUtils handler then records a comic chapter, may show a toast, and asks the UI to refresh.
 * Removal deletes the local book and triggers a delayed refresh of recent books.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyActivityTracker;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.RealmReadingBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnDeleteOneReadBookEvent;
import com.nortazo.orange.model.event.OnFetchAndUpdateLastReadBookEvent;
import com.nortazo.orange.model.event.OnFetchRecentBookEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.realtime.ReadingProgress;
import com.nortazo.orange.r23.R23Helper;
import com.nortazo.orange.r23.R23ServerHolder;
import com.nortazo.orange.repository.ReadingBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.DeviceUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.readium.r2.testapp.bookshelf.BookUtils;

public class RealtimeReadingProgressListenerService {
    private final  static RealtimeReadingProgressListenerService INSTANCE = new RealtimeReadingProgressListenerService();
    public static RealtimeReadingProgressListenerService getInstance() {
        return INSTANCE;
    }

    public void runCheck(Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (ConfigCacheService.getSettingEnableRealtimeReadingProgress()) {
                        if (UserService.getInstance().isSignedIn()) {

                            User user = UserService.getInstance().getCurrentUser();

                            // A single listener instance serves both month nodes, so updates from
                            // either node take the same path.
                            ChildEventListener childEventListener = new ChildEventListener() {
                                @Override
                                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                    checkAndSaveProgression(context, dataSnapshot);
                                }

                                @Override
                                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                                    checkAndSaveProgression(context, dataSnapshot);
                                }

                                @Override
                                public void onChildRemoved(DataSnapshot dataSnapshot) {
                                    checkAndRemoveProgression(context, dataSnapshot);
                                }

                                @Override
                                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            };

                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            String uniqueId = user.getId();
                            // Watching the previous month as well picks up progress that was
                            // written just before the month changed.
                            String month = DateTimeUtils.currentMonth();
                            String pastMonth = DateTimeUtils.previousMonth();
                            realtimeService.receiveUpdateReadingProgress(uniqueId, month, childEventListener);
                            realtimeService.receiveUpdateReadingProgress(uniqueId, pastMonth, childEventListener);
                        }
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Applies one remote progress entry. It first updates the local last-read time, then saves the
     * progression through BookUtils if a numeric file id can be found, and finally reacts to the
     * result in the handler.
     */
    void checkAndSaveProgression(Context context, DataSnapshot dataSnapshot) {
        try {
            ReadingProgress readingProgress = JsonUtils.mapToObject((Map<String, Object>) (dataSnapshot.getValue()), ReadingProgress.class);
            String bookId = readingProgress.getBookId();
            String deviceId = readingProgress.getDeviceId();
            Long updatedTime = readingProgress.getUpdatedTime();
            String progression = readingProgress.getProgression();
            // A null extras map becomes empty, so each containsKey check below is false and every
            // optional value takes its default.
            Map<String, Object> extras = readingProgress.getExtras() == null
                    ? new HashMap<>() : readingProgress.getExtras();
            String currentDeviceId = DeviceUtils.getDeviceId(context);

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // The IS_SYNCED_READING_PROGRESS flag is one key for all books, not one per book. If
            // this device has its own entries for books A and B, whichever arrives first is
            // applied and the other returns here.
            if (currentDeviceId.equals(readingProgress.getDeviceId())) {
                String key = "IS_SYNCED_READING_PROGRESS";
                // same device: apply its progression only once
                if (stateRepository.isExists(key)) return;
                stateRepository.save(new RealmState(key, "true"));
            }

            ReadingBookRepository readingBookRepository = new ReadingBookRepository(context);
            if (readingBookRepository.isExists(bookId)) {
                RealmReadingBook readingBook = readingBookRepository.getOne(bookId);
                // Only a strictly newer timestamp continues. With a local time of 1000, a remote
                // 1000 returns here, while a remote 1200 saves 1200 and goes on to the progression
                // step. Unboxing here also means a missing updatedTime throws and is logged.
                if (updatedTime <= readingBook.getTime()) return;
                RealmReadingBook rrb = new RealmReadingBook();
                rrb.setId(bookId);
                rrb.setTime(updatedTime);
                readingBookRepository.save(rrb);
            } else {
                // A book not yet stored locally is added with the remote time.
                RealmReadingBook rrb = new RealmReadingBook();
                rrb.setId(bookId);
                rrb.setTime(updatedTime);
                readingBookRepository.save(rrb);
            }

            // -1 marks an unknown file id. A value stored earlier under this key wins, and
            // otherwise FILE_NUM_ID from the extras is used and stored for later entries. With
            // neither, the time update above stands but the progression is not saved.
            String key = "BOOK_FILE_HASH_CODE_" + bookId;
            long hashCode = -1;
            boolean isExists = stateRepository.isExists(key);
            if (isExists) {
                // A stored value that is not a number throws here and is logged, so the
                // progression is skipped.
                hashCode = Long.valueOf(stateRepository.getValueById(key));
            } else if (extras.containsKey("FILE_NUM_ID")) {
                hashCode = MapUtils.getLong(extras, "FILE_NUM_ID");
                stateRepository.save(new RealmState(key, String.valueOf(hashCode)));
            }

            if (hashCode != -1) {
                // The current activity must be a LifecycleOwner, or the cast throws and the
                // progression is not saved.
                BookUtils bookUtils = new BookUtils(
                        (LifecycleOwner) MyActivityTracker.getCurrentActivity(),
                        R23ServerHolder.getInstance().getR23App(),
                        R23Helper.getInstance().getResultLauncher()
                );

                // Missing names fall back to "-", and a missing media type is passed as null.
                String bookName = extras.containsKey("BOOK_NAME") ? MapUtils.getString(extras, "BOOK_NAME") : "-";
                String authorName = extras.containsKey("AUTHOR_NAME") ? MapUtils.getString(extras, "AUTHOR_NAME") : "-";
                String ext = extras.containsKey("MEDIA_TYPE") ? MapUtils.getString(extras, "MEDIA_TYPE") : null;

                // In this callback, msg.what 0 is handled as success. A value of 1 is ignored, and
                // any other value also falls through with nothing done.
                bookUtils.saveProgression(hashCode, progression, bookName, authorName, ext, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            switch (msg.what) {
                                case 0:
                                    // BOOK_TYPE must match a BookType constant name exactly.
                                    // Otherwise valueOf throws and the catch skips the chapter,
                                    // the toast and the refresh event. A missing type defaults to
                                    // epub.
                                    BookType bookType = extras.containsKey("BOOK_TYPE")
                                            ? BookType.valueOf(MapUtils.getString(extras, "BOOK_TYPE"))
                                            : BookType.epub; //default value
                                    if (BookType.comic == bookType && extras.containsKey("CHAPTER_ID")) {
                                        String chapterId = MapUtils.getString(extras, "CHAPTER_ID");
                                        // For a comic with a chapter id, that chapter is saved per
                                        // book under LAST_READ_CHAPTER_ plus the book id.
                                        String key = "LAST_READ_CHAPTER_" + bookId;
                                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                        stateRepository.save(new RealmState(key, chapterId));
                                    }
// The toast needs both the user setting and a BOOK_NAME. The template gets the book name and then
// the device name, which defaults to "-".
if (HomeSettingService.getEnableNotifySyncReadingProgress() && extras.containsKey("BOOK_NAME")) {
    String bookName = MapUtils.getString(extras, "BOOK_NAME", "-");
    String deviceName = MapUtils.getString(extras, "DEVICE_NAME", "-");
    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
    String content = String.format(langUtils
            .getStringResourceByName("title_sync_reading_progress"), bookName, deviceName) ;
    EventBusUtils.post(OnShowToastEvent.fromMsg(content, CuteToast.INFO));
}
// Posted after every successful save, whether or not a toast was shown.
EventBusUtils.post(new OnFetchAndUpdateLastReadBookEvent(bookId));
break;

                                case 1:
                                    break;
                            }
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                        // Returning false lets Handler call its own handleMessage, which does
                        // nothing on a plain Handler.
                        return false;
                    }
                }));
            }

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }


    /**
     * Handles a removed progress child by deleting the matching local reading book and notifying
     * the UI.
     */
    void checkAndRemoveProgression(Context context, DataSnapshot dataSnapshot) {
        try {
            ReadingProgress readingProgress = JsonUtils.mapToObject((Map<String, Object>) (dataSnapshot.getValue()), ReadingProgress.class);
            String bookId = readingProgress.getBookId();
            ReadingBookRepository readingBookRepository = new ReadingBookRepository(context);
            // Books that are not stored locally are ignored, and no events are posted for them.
            if (readingBookRepository.isExists(bookId)) {
                readingBookRepository.delete(bookId);

                // emit event
                EventBusUtils.post(new OnDeleteOneReadBookEvent(bookId));

                // The recent-books refresh is posted 2500 ms later on the main looper, after the
                // delete event.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    EventBusUtils.post(new OnFetchRecentBookEvent());
                }, 2500);
            }

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
