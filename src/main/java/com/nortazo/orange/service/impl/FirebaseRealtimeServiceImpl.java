/*
 * Reads and writes user and book data in a Firebase Realtime Database at the URL fixed when the
 * shared instance is first created. Each method builds a path from the root by joining the fixed
 * node names below with prefixed ids, such as reading_progress/month_<m>/user_<u>/book_<b>. All
 * methods except addUserToken first check ConfigCacheService.getSettingEnableRealtimeDb() and,
 * when it is off, do nothing or return an empty, false or zero result. Calls wrapped in
 * Tasks.await block the calling thread until the server answers, so callers must stay off the main
 * thread, where Tasks.await throws. Failures are rethrown as ISearchException only by the comment,
 * profile, backup and token writes; the other methods log them and carry on.
 */
package com.nortazo.orange.service.impl;

import android.util.Log;

import com.nortazo.orange.exception.IMaintenanceException;
import com.nortazo.orange.exception.ISearchException;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.UserBackup;
import com.nortazo.orange.model.UserProfile;
import com.nortazo.orange.model.UserToken;
import com.nortazo.orange.model.realtime.ActivityLog;
import com.nortazo.orange.model.realtime.BookMetaInfo;
import com.nortazo.orange.model.realtime.NotificationStatus;
import com.nortazo.orange.model.realtime.NotificationStatusTypeEnum;
import com.nortazo.orange.model.realtime.ReadingProgress;
import com.nortazo.orange.model.realtime.UserDevice;
import com.nortazo.orange.model.realtime.UserdataStatus;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.IFirebaseRealtimeService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The constants are node names, key prefixes and field names in the database tree, and code
 * outside this class can reach them because they are public.
 */
public class FirebaseRealtimeServiceImpl implements IFirebaseRealtimeService {
    /**
     * Profile updates are ordered on "updatedTime", while reading progress and activity logs are
     * ordered on "updated_time", so the two spellings below are not interchangeable.
     */
    public static final String COMMENTS = "comments";
    public static final String CATEGORIES = "categories";
    public static final String NEWEST_ID = "newest_id";
    public static final String BOOK_PREFIX = "book_";
    public static final String PROFILE_PREFIX = "profile_";
    public static final String UPDATE_PROFILES = "update_profiles";
    public static final String UPDATED_TIME = "updatedTime";
    public static final String USER_BACKUP = "backups";
    public static final String USER_TOKEN = "tokens";
    public static final String USER_PREFIX = "user_";
    public static final String BOOK_INFO = "book_info";
    public static final String MONTH_PREFIX = "month_";
    public static final String READING_PROGRESS = "reading_progress";
    public static final String READING_PROGRESS_UPDATED_TIME = "updated_time";
    public static final String USERDATA_STATUS = "userdata_status";
    public static final String USER_DEVICE = "devices";
    public static final String DEVICE_PREFIX = "device_";

    /**
     * Field keys written inside a device, activity log, notification or profile status record, not
     * node names.
     */
    public static final String USER_DEVICE_DEVICE_ID = "device_id";
    public static final String USER_DEVICE_IS_VIP = "is_vip";
    public static final String ACTIVITY_LOG = "activity_log";
    public static final String ACTIVITY_LOG_READ = "read";
    public static final String LOG_PREFIX = "log_";
    public static final String ACTIVITY_LOG_UPDATED_TIME = "updated_time";
    public static final String NOTIFICATION_STATUS = "notification_status";
    public static final String NOTIFICATION_STATUS_UNREAD_COUNT = "unread_count";

    public static final String USERPROFILE_STATUS = "userprofile_status";
    public static final String USERPROFILE_STATUS_IS_CREATED = "is_created";

    /**
     * Read by every call through getDatabaseReference, so changing it redirects all later reads
     * and writes.
     */
    private String dbUrl;
    private static IFirebaseRealtimeService INSTANCE;

    /**
     * Only the first call uses its dbUrl; later calls return that same instance and ignore their
     * argument.
     */
    public static IFirebaseRealtimeService getInstance(String dbUrl) {
        if(INSTANCE == null) {
            FirebaseRealtimeServiceImpl service = new FirebaseRealtimeServiceImpl();
            service.setDbUrl(dbUrl);
            INSTANCE = service;
        }
        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    /**
     * Looks up the database for dbUrl on every call and returns its root, from which each method
     * walks its own path.
     */
    private DatabaseReference getDatabaseReference() {
        return FirebaseDatabase
                .getInstance(dbUrl)
                .getReference();
    }

    @Override
    public void pushNewComment(Comment comment) throws ISearchException, IMaintenanceException {
        try {
            // When the setting is off the method returns quietly, so the caller cannot tell a
            // skipped write from a successful one.
            if(!ConfigCacheService.getSettingEnableRealtimeDb()) return;

            // updateChildren merges these keys into comments/book_<bookId>/newest_id, so that
            // single node holds only the latest comment, and keys missing from the map keep their
            // old values.
            Map<String, Object> map = JsonUtils.objectToMap(comment);

            Tasks.await(getDatabaseReference().child(COMMENTS)
                    .child(BOOK_PREFIX+comment.getBookId())
                    .child(NEWEST_ID)
                    .updateChildren(map));
        }catch (Exception e) {
            // Any failure, including the execution or interruption exceptions from Tasks.await, is
            // logged and wrapped, so callers handle one exception type.
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void receiveNewComment(String bookId, ValueEventListener listener) {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb()) return;

            // Watches the same newest_id node that pushNewComment writes; the getRef() calls
            // return the same location, and the listener stays attached until the caller removes
            // it.
            getDatabaseReference().child(COMMENTS)
                    .getRef().child(BOOK_PREFIX + bookId)
                    .getRef().child(NEWEST_ID)
                    .getRef().addValueEventListener(listener);

        }catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public void pushNewProfile(UserProfile userProfile) throws ISearchException, IMaintenanceException {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb()) return;

            Map<String, Object> map = JsonUtils.objectToMap(userProfile);

            // The profile id is used as the key with no prefix, and getLastProfile and the
            // change-time getters read this same node.
            Tasks.await(getDatabaseReference().child(UPDATE_PROFILES)
                    .child(userProfile.getId())
                    .updateChildren(map));
        }catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void receiveNewProfile(ChildEventListener listener) {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb()) return;

            // getRef() returns the plain update_profiles location without the ordering, so the
            // listener gets child events for every profile in the order the database sends them.
            getDatabaseReference().child(UPDATE_PROFILES)
                    .orderByChild(UPDATED_TIME)
                    .getRef()
                    .addChildEventListener(listener);
        }catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public Optional<UserProfile> getLastProfile(String userId) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                DataSnapshot snapshot = Tasks.await(getDatabaseReference()
                        .child(UPDATE_PROFILES)
                        .child(userId)
                        .get());
                if(snapshot.exists()) {
                    // The snapshot value is cast to a raw Map; any other shape throws, and the
                    // catch turns that into an empty result.
                    return Optional.of(JsonUtils.mapToObject((Map) snapshot.getValue(), UserProfile.class));
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
        return Optional.empty();
    }

    @Override
    public long getChangePhotoLastTime(String userId) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                DataSnapshot snapshot = Tasks.await(getDatabaseReference()
                        .child(UPDATE_PROFILES)
                        .child(userId)
                        .get());
                if(snapshot.exists()) {
                    UserProfile profile = JsonUtils.mapToObject((Map) snapshot.getValue(), UserProfile.class);
                    // A missing field returns 0, the same value as a missing record, a disabled
                    // setting or a failed read.
                    return profile.getChangePhotoLastTime() != null ? profile.getChangePhotoLastTime() : 0;
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public long getChangeNameLastTime(String userId) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                DataSnapshot snapshot = Tasks.await(getDatabaseReference()
                        .child(UPDATE_PROFILES)
                        .child(userId)
                        .get());
                if(snapshot.exists()) {
                    UserProfile profile = JsonUtils.mapToObject((Map) snapshot.getValue(), UserProfile.class);
                    // Same read as getChangePhotoLastTime, with 0 again standing for a missing
                    // field, record, setting or read.
                    return profile.getChangeNameLastTime() != null ? profile.getChangeNameLastTime() : 0;
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public void pushUserBackup(UserBackup userBackup) throws ISearchException, IMaintenanceException {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb()) return;

            Map<String, Object> map = JsonUtils.objectToMap(userBackup);
            // Builds the key "<userId>_latest", so user "u1" is stored under backups/u1_latest;
            // setValue replaces that whole node rather than merging.
            String id = String.format("%s_latest", userBackup.getUserId());

            Tasks.await(getDatabaseReference().child(USER_BACKUP)
                    .child(id)
                    .setValue(map));
        }catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void updateUserBackup(String userId, Map<String, Object> updates) throws ISearchException, IMaintenanceException {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb()) return;
            // Uses the same "<userId>_latest" key as pushUserBackup, but updateChildren changes
            // only the keys in updates and leaves the rest of the backup alone.
            String id = String.format("%s_latest", userId);

            Tasks.await(getDatabaseReference().child(USER_BACKUP)
                    .child(id)
                    .updateChildren(updates));
        }catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteUserBackup(String userId) throws ISearchException, IMaintenanceException {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb()) return;
            // Deletes the whole "<userId>_latest" node that pushUserBackup wrote.
            String id = String.format("%s_latest", userId);

            Tasks.await(getDatabaseReference().child(USER_BACKUP)
                    .child(id)
                    .removeValue());
        }catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public Optional<UserBackup> getLastBackupById(String userId) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                // The argument is used as the key as given, with no "_latest" added, so a record
                // written by pushUserBackup is only found when the caller passes the full
                // "<userId>_latest" key.
                DataSnapshot snapshot = Tasks.await(getDatabaseReference()
                        .child(USER_BACKUP)
                        .child(userId)
                        .get());
                if(snapshot.exists()) {
                    return Optional.of(JsonUtils.mapToObject((Map) snapshot.getValue(), UserBackup.class));
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
        return Optional.empty();
    }

    @Override
    public Optional<Category> getCategoryById(String categoryId) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                DataSnapshot snapshot = Tasks.await(getDatabaseReference()
                        .child(CATEGORIES)
                        .child(categoryId)
                        .get());
                if(snapshot.exists()) {
                    return Optional.of(JsonUtils.mapToObject((Map) snapshot.getValue(), Category.class));
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
        return Optional.empty();
    }

    @Override
    public void addUserToken(UserToken userToken) throws ISearchException, IMaintenanceException {
        try {
            // This write runs even when the realtime setting is off, and setValue replaces
            // tokens/user_<id> in full.
            Map<String, Object> map = JsonUtils.objectToMap(userToken);

            Tasks.await(getDatabaseReference().child(USER_TOKEN)
                    .child(USER_PREFIX+userToken.getId())
                    .setValue(map));
        }catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public Optional<BookMetaInfo> getBookInfo(String bookId) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                DataSnapshot snapshot = Tasks.await(getDatabaseReference()
                        .child(BOOK_INFO)
                        .child(bookId)
                        .get());
                if(snapshot.exists()) {
                    BookMetaInfo bookMetaInfo = JsonUtils.mapToObject((Map) snapshot.getValue(), BookMetaInfo.class);
                    // The id comes from the path key and overwrites whatever id the stored map
                    // held.
                    bookMetaInfo.setId(bookId);
                    return Optional.of(bookMetaInfo);
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
        return Optional.empty();
    }

    @Override
    public void pushUpdateReadingProgress(String userId, String month, ReadingProgress progress) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                Map<String, Object> map = JsonUtils.objectToMap(progress);
                // Merges the progress into one node per month, user and book; failures are only
                // logged, so this write is best effort.
                Tasks.await(getDatabaseReference().child(READING_PROGRESS)
                        .child(MONTH_PREFIX + month)
                        .child(USER_PREFIX + userId)
                        .child(BOOK_PREFIX + progress.getBookId())
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public void receiveUpdateReadingProgress(String userId, String month, ChildEventListener listener) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                // startAt of now plus 1 ms drops every existing child whose updated_time is at or
                // before the moment of registration, so old progress is not replayed; with now at
                // 1000, a child at 1000 is skipped and one at 1001 is delivered, up to the
                // configured TopK children.
                getDatabaseReference().child(READING_PROGRESS)
                        .child(MONTH_PREFIX + month)
                        .child(USER_PREFIX + userId)
                        .orderByChild(READING_PROGRESS_UPDATED_TIME)
                        .startAt(DateTimeUtils.getNowTime() + 1) // 1 next milliseconds, when updated time value with milliseconds
                        .limitToFirst(ConfigCacheService.getSettingRealtimeReadingProgressTopK())
                        .addChildEventListener(listener);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public void deleteReadingProgress(String userId, String month, String bookId) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                // removeValue with an empty completion listener is not awaited, so the method
                // returns before the delete reaches the server and its outcome is ignored.
                getDatabaseReference().child(READING_PROGRESS)
                        .child(MONTH_PREFIX + month)
                        .child(USER_PREFIX + userId)
                        .child(BOOK_PREFIX + bookId)
                        .getRef()
                        .removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error, DatabaseReference ref) {

                            }
                        });
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public void deleteAllReadingProgress(String userId, String month) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                // Removes every book's progress for this user and month in one delete, again
                // without waiting for or checking the result.
                getDatabaseReference().child(READING_PROGRESS)
                        .child(MONTH_PREFIX + month)
                        .child(USER_PREFIX + userId)
                        .getRef()
                        .removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error, DatabaseReference ref) {

                            }
                        });
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public void pushUpdateUserdataStatus(String userId, UserdataStatus userdataStatus) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                Map<String, Object> map = JsonUtils.objectToMap(userdataStatus);
                // The action enum's name is the key, so each action keeps one record per user and
                // a later push for the same action merges into it.
                Tasks.await(getDatabaseReference().child(USERDATA_STATUS)
                        .child(USER_PREFIX + userId)
                        .child(userdataStatus.getAction().name())
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public void receiveUpdateUserdataStatus(String userId, ChildEventListener listener) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                // The listener gets one child event per action key under this user as receivers
                // add or change them.
                getDatabaseReference().child(USERDATA_STATUS)
                        .child(USER_PREFIX + userId)
                        .getRef()
                        .addChildEventListener(listener);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public boolean isExistUserDevice(String userId, String uuid) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                // Only the device_id field is checked, so a device node that lacks that field
                // counts as absent.
                DataSnapshot snapshot = Tasks.await(getDatabaseReference().child(USER_DEVICE)
                        .child(USER_PREFIX + userId)
                        .child(DEVICE_PREFIX + uuid)
                        .child(USER_DEVICE_DEVICE_ID)
                        .get());
                // False also comes back when the setting is off or the read fails, which callers
                // cannot tell apart from a missing device.
                return snapshot.exists();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void pushUserDevice(String userId, UserDevice userdevice) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                Map<String, Object> map = JsonUtils.objectToMap(userdevice);
                // The node key comes from getDeviceId(), so isExistUserDevice finds this record
                // only when it is given that same value as uuid.
                Tasks.await(getDatabaseReference().child(USER_DEVICE)
                        .child(USER_PREFIX + userId)
                        .child(DEVICE_PREFIX + userdevice.getDeviceId())
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public void pushActivityLog(String userId, ActivityLog activityLog) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                // get time as months
                String monthReq = DateTimeUtils.formatTimeWithDefaultTimeZone(activityLog.getUpdatedTime() * -1, "yyyyMM");
                Map<String, Object> map = JsonUtils.objectToMap(activityLog);
                Tasks.await(getDatabaseReference().child(ACTIVITY_LOG)
                        .child(MONTH_PREFIX + monthReq)
                        .child(USER_PREFIX + userId)
                        .child(LOG_PREFIX + activityLog.getId())
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }



    @Override
    public List<ActivityLog> getActivityLogs(String userId, long afterTime, String monthReq, int pageSize) {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb()) return new ArrayList<>();
            if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) return new ArrayList<>();

            // Pages through one month's logs in ascending updated_time; afterTime is the last
            // value already seen, so a page ending at 500 is followed by a call with afterTime 500
            // that starts at 501, and each page holds at most pageSize logs.
            DataSnapshot snapshot = Tasks.await(getDatabaseReference().child(ACTIVITY_LOG)
                    .child(MONTH_PREFIX + monthReq)
                    .child(USER_PREFIX + userId)
                    .orderByChild(ACTIVITY_LOG_UPDATED_TIME)
                    .startAt(afterTime + 1) // 1 next milliseconds, when updated time value with milliseconds
                    .limitToFirst(pageSize)
                    .get());
            List<ActivityLog> logList = new ArrayList<>();
            if(snapshot.exists()) {
                for (DataSnapshot ds: snapshot.getChildren()) {
                    logList.add(JsonUtils.mapToObject(((Map) ds.getValue()), ActivityLog.class));
                }
            }
            // The raw logs pass through mapActivityLogUser of the service picked for
            // TAMARIND_FIREBASE, and that service's output is what callers get.
            return NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                    .mapActivityLogUser(logList);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    @Override
    public void updateActivityLogToRead(String userId, String id, long updatedTime) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                // The month comes from the same negation as in pushActivityLog, so the caller must
                // pass the updatedTime value the log was stored with or the update lands in a
                // different month node.
                String monthReq = DateTimeUtils.formatTimeWithDefaultTimeZone(updatedTime * -1, "yyyyMM");
                Map<String, Object> map = new HashMap<>();
                // Only the read flag is merged, leaving the rest of the log record unchanged.
                map.put(ACTIVITY_LOG_READ, true);
                Tasks.await(getDatabaseReference().child(ACTIVITY_LOG)
                        .child(MONTH_PREFIX + monthReq)
                        .child(USER_PREFIX + userId)
                        .child(LOG_PREFIX + id)
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public void pushUpdateNotificationStatus(String userId, NotificationStatus notificationStatus) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                // A transaction makes the increment atomic against other writers; it runs in the
                // background, and this method returns without waiting for it.
                getDatabaseReference().child(NOTIFICATION_STATUS)
                        .child(USER_PREFIX + userId)
                        .child(notificationStatus.getType().name())
                        .runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                try {
                                    // The Firebase client may call this handler more than once,
                                    // each time with the latest data, and every run recomputes the
                                    // count from that data.
                                    NotificationStatus current = JsonUtils.mapToObject(((Map<String, Object>) mutableData.getValue()), NotificationStatus.class);

                                    // If the mapping yields no current record, counting starts
                                    // from 0, so a first notification stores 1 and a stored 3
                                    // becomes 4; a record with a null count makes the increment
                                    // throw, and the catch aborts the transaction.
                                    Integer unreadCount = current == null ? 0 : current.getUnreadCount();
                                    unreadCount ++;

                                    // The caller's object is changed in place, so after the call
                                    // it carries the last computed count.
                                    notificationStatus.setUnreadCount(unreadCount);

                                    // The whole status object replaces the node, so any fields it
                                    // does not hold are removed.
                                    mutableData.setValue(JsonUtils.objectToMap(notificationStatus));
                                    return Transaction.success(mutableData);
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
                                    return Transaction.abort();
                                }
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {

                            }
                        });
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public void updateNotificationStatusToRead(String userId, NotificationStatusTypeEnum type) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                Map<String, Object> map = new HashMap<>();
                // Sets unread_count to 0 without a transaction and merges it, keeping the type's
                // other fields.
                map.put(NOTIFICATION_STATUS_UNREAD_COUNT, 0);
                Tasks.await(getDatabaseReference()
                        .child(NOTIFICATION_STATUS)
                        .child(USER_PREFIX + userId)
                        .child(type.name())
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public void receiveUpdateNotificationStatus(String userId, ChildEventListener listener) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                // The listener gets one child event per notification type under this user,
                // including the transaction writes and resets above.
                getDatabaseReference()
                        .child(NOTIFICATION_STATUS)
                        .child(USER_PREFIX + userId)
                        .getRef()
                        .addChildEventListener(listener);
            }

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }

    @Override
    public boolean isExistUserProfileStatus(String userId) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                DataSnapshot snapshot = Tasks.await(getDatabaseReference().child(USERPROFILE_STATUS)
                        .child(USER_PREFIX + userId)
                        .get());
                // Any data under the user's node counts, whatever the is_created value is; a
                // disabled setting or failed read returns false.
                return snapshot.exists();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void updateUserProfileStatus(String userId, boolean isCreated) {
        try {
            if(ConfigCacheService.getSettingEnableRealtimeDb()) {
                Map<String, Object> map = new HashMap<>();
                // Merges only the is_created flag, so isExistUserProfileStatus returns true after
                // any successful call, whether the flag is true or false.
                map.put(USERPROFILE_STATUS_IS_CREATED, isCreated);
                Tasks.await(getDatabaseReference()
                        .child(USERPROFILE_STATUS)
                        .child(USER_PREFIX + userId)
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }
    }
}
