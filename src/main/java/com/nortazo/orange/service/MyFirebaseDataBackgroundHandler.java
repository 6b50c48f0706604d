/*
 * Handles Firebase data messages by their "ACTION" value. CLEAN_LOCAL_CACHE wipes Firestore
 * persistence, the file cache apart from downloaded books, the open book and review caches, and
 * the stored book-list state; any other action is only logged.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.StateConstGroup;
import com.nortazo.orange.model.fcm.ActionEnum;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.utils.FileCacheUtils;

import java.util.Map;

public class MyFirebaseDataBackgroundHandler {

    private static final MyFirebaseDataBackgroundHandler INSTANCE = new MyFirebaseDataBackgroundHandler();

    public static MyFirebaseDataBackgroundHandler getInstance() {
        return INSTANCE;
    }

    public void onMessageReceived(final Context context, final Map<String, String> data) {
        try {
            // Messages without an "ACTION" key are silently ignored. An unrecognised action name
            // makes valueOf throw, which the catch logs.
            if (data != null && data.containsKey("ACTION")) {
                ActionEnum action = ActionEnum.valueOf(data.get("ACTION"));
                switch (action) {
                    case CLEAN_LOCAL_CACHE: {
                        cleanLocalCache(context, data);
                        break;
                    }
                    default:
                        Log.d("ORANGE", "Other action: " + action);
                        break;
                }
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void cleanLocalCache(final Context context, final Map<String, String> data) {
        try {
            // Each step runs in sequence inside one try, so an exception in an early step skips
            // every later step.
            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).clearPersistence();
            FileCacheUtils.deleteCacheIgnoreDownloadedBooks(context);
            // One timestamp is captured and shared, so the book and review services get the same
            // cutoff.
            final long deleteBeforeTime = System.currentTimeMillis();
            OpenBookService.getInstance().cleanBeforeTime(deleteBeforeTime);
            OpenReviewService.getInstance().cleanBeforeTime(deleteBeforeTime);
            // The prefix deletes run on a new thread, so this method returns before they finish.
            // Their errors are logged separately from the outer catch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // Removes every stored key that begins with one of the book-list state
                        // prefixes.
                        for (String key : StateConstGroup.bookListStateKeys()) {
                            stateRepository.deleteBeginsWith(key);
                        }
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

}
