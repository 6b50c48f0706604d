/*
 * Listens for userdata-status entries of the signed-in user through the realtime service and turns
 * each new or changed entry into a screen refresh. runCheck registers a ChildEventListener on a
 * background thread. Each added or changed child goes to checkAndHandle, which decodes a
 * UserdataStatus and skips entries from this device or entries not newer than the last time stored
 * for that action. It then dispatches on the action to an update method. Each update method clears
 * related cached data where it has any, then posts an event-bus event two seconds later for
 * screens to reload. The only state kept between entries is the per-action time stored in
 * StateRepository.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnUpdateBlockedlistStatusEvent;
import com.nortazo.orange.model.event.OnUpdateBookShelfStatusEvent;
import com.nortazo.orange.model.event.OnUpdateFavouriteCollectionStatusEvent;
import com.nortazo.orange.model.event.OnUpdateFavouriteQuotationStatusEvent;
import com.nortazo.orange.model.event.OnUpdateMyCollectionStatusEvent;
import com.nortazo.orange.model.event.OnUpdateMyCommentBookmarkStatusEvent;
import com.nortazo.orange.model.event.OnUpdateMyCommentStatusEvent;
import com.nortazo.orange.model.event.OnUpdateMyUserdetailStatusEvent;
import com.nortazo.orange.model.realtime.UserdataStatus;
import com.nortazo.orange.model.realtime.UserdataStatusActionEnum;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.DeviceUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.Map;

public class RealtimeUserdataStatusListenerService {

    /**
     * Created eagerly. The instance has no fields, so every call works through StateRepository and
     * the other services.
     */
    private final static RealtimeUserdataStatusListenerService INSTANCE = new RealtimeUserdataStatusListenerService();

    public static RealtimeUserdataStatusListenerService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once. The checks and the listener registration run on a new thread, and each call
     * that passes the checks registers one more listener.
     */
    public void runCheck(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both conditions are read once per call. If the setting is off or nobody is
                    // signed in, no listener is added, and a later sign-in needs another runCheck
                    // call.
                    if (!ConfigCacheService.getSettingEnableRealtimeUserdataStatus() || !UserService.getInstance().isSignedIn()) {
                        return;
                    }

                    User user = UserService.getInstance().getCurrentUser();
                    // A Firebase ChildEventListener also gets onChildAdded for every child already
                    // present when it attaches. Old entries are therefore replayed, and the stored
                    // time mark in checkAndHandle is what keeps them from triggering refreshes
                    // again.
                    RealtimeServiceFactory.pickService().receiveUpdateUserdataStatus(user.getId(), new ChildEventListener() {
                        @Override
                        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                            checkAndHandle(context, dataSnapshot);
                        }

                        @Override
                        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                            checkAndHandle(context, dataSnapshot);
                        }

                        // Removed and moved children and a cancelled listener cause no action.
                        @Override
                        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                        }

                        @Override
                        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
                } catch (Exception e) {
                    // This catch covers only the setup. Callbacks arrive later and are guarded
                    // inside checkAndHandle.
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Example: the stored mark for BOOKSHELF is 1000. An entry with time 1000 is dropped. An entry
     * with time 1001 saves 1001 as the new mark and then calls updateBookshelf.
     */
    void checkAndHandle(Context context, DataSnapshot dataSnapshot) {
        try {
            // The child value is expected to be a map. Any other value, or a null device id,
            // action or time, throws, and the catch below logs it.
            UserdataStatus status = JsonUtils.mapToObject((Map) dataSnapshot.getValue(), UserdataStatus.class);
            String deviceId = status.getDeviceId();
            Long time = status.getUpdatedTime();

            // Entries written by this same device return before the mark is touched, so the
            // device's own changes never move the mark forward.
            if (deviceId.equals(DeviceUtils.getDeviceId(context))) {
                return;
            }
            UserdataStatusActionEnum action = status.getAction();

            // Uses the application context from MyApplication rather than the context passed in.
            StateRepository repo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // Each action keeps its own mark, for example LAST_USERDATA_UPDATE_TIME_BOOKSHELF, so
            // a newer entry for one action doesn't hide an older one for another.
            String timeKey = "LAST_USERDATA_UPDATE_TIME_" + action.name();
            if (repo.isExists(timeKey)) {
                long lastUpdateTime = Long.valueOf(repo.getValueById(timeKey));
                // An entry not newer than the stored mark is ignored. The mark saved is the
                // entry's own time, so a later entry must carry a time past that of the last one
                // handled.
                if (time <= lastUpdateTime) {
                    return;
                } else {
                    // The mark is saved before dispatch. If the update method then fails, the
                    // entry still counts as handled.
                    repo.save(new RealmState(timeKey, String.valueOf(time)));
                }
            } else {
                repo.save(new RealmState(timeKey, String.valueOf(time)));
            }

            // An action with no case here still has its mark saved but triggers no update.
            switch (action) {
                case BOOKSHELF:
                    updateBookshelf();
                    break;
                case MY_USERDETAIL:
                    updateMyUserdetail();
                    break;
                case MY_COLLECTION:
                    updateMyCollection();
                    break;
                case FAVOURITE_COLLECTION:
                    updateFavouriteCollection();
                    break;
                case FAVOURITE_QUOTATION:
                    updateFavouriteQuotation();
                    break;
                case MY_COMMENT:
                    updateMyComment();
                    break;
                case MY_COMMENT_BOOKMARK:
                    updateMyCommentBookmark();
                    break;
                case BLOCKED_LIST:
                    updateBlockedlist();
                    break;
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes cached entries whose keys start with LAST_DATA_USER_FAVOURITE, then schedules the
     * bookshelf event.
     */
    void updateBookshelf() {
        try {
            StateRepository repo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            repo.deleteBeginsWith("LAST_DATA_USER_FAVOURITE");
            repo.deleteBeginsWith("LAST_DATA_USER_FAVOURITE_COUNT");

            // Handler() binds to the calling thread's Looper and throws on a thread without one,
            // which the catch logs. The event is posted 2000 ms later, after the deletions above
            // have already run.
            new Handler().postDelayed(() -> {
                EventBusUtils.post(new OnUpdateBookShelfStatusEvent());
            }, 2000L);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears no cache. It only schedules the user-detail event.
     */
    void updateMyUserdetail() {
        try {
            new Handler().postDelayed(() -> {
                EventBusUtils.post(new OnUpdateMyUserdetailStatusEvent());
            }, 2000L);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears no cache. It only schedules the collection event.
     */
    void updateMyCollection() {
        try {
            new Handler().postDelayed(() -> {
                EventBusUtils.post(new OnUpdateMyCollectionStatusEvent());
            }, 2000L);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears no cache. It only schedules the favourite-collection event.
     */
    void updateFavouriteCollection() {
        try {
            new Handler().postDelayed(() -> {
                EventBusUtils.post(new OnUpdateFavouriteCollectionStatusEvent());
            }, 2000L);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears no cache. It only schedules the favourite-quotation event.
     */
    void updateFavouriteQuotation() {
        try {
            new Handler().postDelayed(() -> {
                EventBusUtils.post(new OnUpdateFavouriteQuotationStatusEvent());
            }, 2000L);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    void updateMyComment() {
        try {
            // Drops cached public and own comment data, so the screens reload comments after the
            // event.
            StateRepository repo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            repo.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
            repo.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");

            new Handler().postDelayed(() -> {
                EventBusUtils.post(new OnUpdateMyCommentStatusEvent());
            }, 2000L);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    void updateMyCommentBookmark() {
        try {
            // Clears bookmarked comments through UserCacheService before scheduling the event.
            UserCacheService.getInstance().cleanBookmarkComment();

            new Handler().postDelayed(() -> {
                EventBusUtils.post(new OnUpdateMyCommentBookmarkStatusEvent());
            }, 2000L);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    void updateBlockedlist() {
        try {
            // init returns at once and reloads the block list on its own thread. The event two
            // seconds later is not tied to that reload finishing.
            UserBlockListService.getInstance().init();

            new Handler().postDelayed(() -> {
                EventBusUtils.post(new OnUpdateBlockedlistStatusEvent());
            }, 2000L);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
