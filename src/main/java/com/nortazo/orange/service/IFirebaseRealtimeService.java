/*
 * Defines the realtime database operations the app relies on: activity logs, categories, book meta
 * info, user profiles, devices, backups, notification and userdata status, reading progress,
 * tokens and comments. Methods whose names start with "receive" take a ChildEventListener or
 * ValueEventListener and return void, so their data arrives through listener callbacks.
 * Single-item lookups return Optional, and only some methods declare ISearchException and
 * IMaintenanceException.
 */
package com.nortazo.orange.service;

import com.nortazo.orange.exception.IMaintenanceException;
import com.nortazo.orange.exception.ISearchException;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.Comment;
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
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface IFirebaseRealtimeService {
    /**
     * Pages by a timestamp, an activity-log id and a page size rather than by page number, and
     * returns a plain List instead of a Page.
     */
    List<ActivityLog> getActivityLogs(String userId, long skipActivityLogsFromTs, String beforeActivityLogId, int pageSize);

    /**
     * Returns Optional, so callers must handle an id that resolves to nothing.
     */
    Optional<Category> getCategoryById(String categoryId);

    Optional<BookMetaInfo> getBookInfo(String bookId);

    boolean isExistUserProfileStatus(String userId);

    void updateUserProfileStatus(String userId, boolean isExist);

    Optional<UserProfile> getLastProfile(String userId);

    void receiveNewProfile(ChildEventListener childEventListener);

    void pushNewProfile(UserProfile profile) throws ISearchException, IMaintenanceException;

    /**
     * Both last-time getters return a primitive long per user, so there is no Optional for a
     * missing value.
     */
    long getChangeNameLastTime(String userId);

    long getChangePhotoLastTime(String userId);

    /**
     * Takes an account id and a push token, and answers whether that device entry exists.
     */
    boolean isExistUserDevice(String currentAccountId, String pushToken);

    void pushUserDevice(String userId, UserDevice userDevice);

    /**
     * Takes the backup as a raw field map rather than a UserBackup object.
     */
    void updateUserBackup(String userId, Map<String, Object> userBackupMap) throws ISearchException, IMaintenanceException;

    void updateNotificationStatusToRead(String userId, NotificationStatusTypeEnum type);

    void pushUpdateNotificationStatus(String userId, NotificationStatus notificationStatus);

    void receiveUpdateNotificationStatus(String userId, ChildEventListener childEventListener);

    void pushActivityLog(String userId, ActivityLog activityLog);

    void updateActivityLogToRead(String userId, String activityLogId, long endTimestamp);

    void pushUpdateUserdataStatus(String userId, UserdataStatus userdataStatus);

    void receiveUpdateUserdataStatus(String userId, ChildEventListener childEventListener);

    void pushUserBackup(UserBackup userBackup) throws ISearchException, IMaintenanceException;

    Optional<UserBackup> getLastBackupById(String userId);

    /**
     * Reading progress is addressed by user id plus book id, and the receive and delete methods
     * below use the same pair.
     */
    void pushUpdateReadingProgress(String userId, String bookId, ReadingProgress readingProgress);

    void receiveUpdateReadingProgress(String userId, String bookId, ChildEventListener childEventListener);

    /**
     * Deletes one chapter's progress, while deleteAllReadingProgress takes no chapter and covers
     * the whole book.
     */
    void deleteReadingProgress(String userId, String bookId, String chapterId);

    void deleteAllReadingProgress(String userId, String bookId);

    void addUserToken(UserToken userToken) throws ISearchException, IMaintenanceException;

    void pushNewComment(Comment comment) throws ISearchException, IMaintenanceException;

    /**
     * Unlike the other receive methods, this one takes a ValueEventListener.
     */
    void receiveNewComment(String bookId, ValueEventListener valueEventListener);

    void deleteUserBackup(String userId) throws ISearchException, IMaintenanceException;
}
