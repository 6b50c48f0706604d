/*
 * Records searched keywords per type and per month in Firebase Realtime Database. It reads back
 * the top entries either by search count or by recency. Entries live at
 * keyword_<TYPE>/month_<month>/<id>, where id hashes the type and keyword. Repeated saves of one
 * keyword in one month therefore hit the same node, and a new month starts fresh counts. Every
 * public method does nothing when the realtime-DB setting is off, blocks on each database task,
 * and logs failures instead of throwing.
 */
package com.nortazo.orange.service.impl;

import android.util.Log;

import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.UserKeyword;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.IFirebaseRealtimeKeywordService;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FirebaseRealtimeKeywordServiceImpl implements IFirebaseRealtimeKeywordService {
    public static final String TIME = "time";
    public static final String MONTH_PREFIX = "month_";
    public static final String KEYWORD_PREFIX = "keyword_";
    public static final String SEARCH_COUNT = "search_count";
    /**
     * Created on the first getInstance call, which keeps the dbUrl given then. Later arguments to
     * getInstance are ignored.
     */
    private static IFirebaseRealtimeKeywordService INSTANCE;
    private String dbUrl;

    public static IFirebaseRealtimeKeywordService getInstance(String dbUrl) {
        if (INSTANCE == null) {
            FirebaseRealtimeKeywordServiceImpl instance = new FirebaseRealtimeKeywordServiceImpl();
            instance.setDbUrl(dbUrl);
            INSTANCE = instance;
        }
        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    private DatabaseReference getDatabaseReference() {
        // Looks up the database for the current dbUrl on every call and returns its root
        // reference.
        return FirebaseDatabase.getInstance(dbUrl).getReference();
    }

    @Override
    public Page<UserKeyword> searchMostStar(KeywordTypeEnum type, int size) {
        // This page is returned without setRows when the setting is off or when any step below
        // throws.
        Page<UserKeyword> result = new Page<>(0, size);
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                String currentMonth = DateTimeUtils.currentMonth();
                Task<DataSnapshot> dataSnapshotTask = getDatabaseReference().child(KEYWORD_PREFIX + type.name())
                        .child(MONTH_PREFIX + currentMonth)
                        .orderByChild(SEARCH_COUNT)
                        .limitToFirst(size)
                        .get();
                DataSnapshot dataSnapshot = Tasks.await(dataSnapshotTask);
                List<UserKeyword> rows = new LinkedList<>();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot dataItem : dataSnapshot.getChildren()) {
                        // A child that is not a map throws here, and the catch then returns the
                        // page without any of the rows read so far.
                        Map<String, Object> userKeyword = (Map<String, Object>) dataItem.getValue();
                        rows.add(JsonUtils.mapToObject(userKeyword, UserKeyword.class));
                    }
                }
                result.setRows(rows);
            }
            return result;
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            return result;
        }
    }

    @Override
    public Page<UserKeyword> searchNewest(KeywordTypeEnum type, int size) {
        // Returned without rows under the same conditions as in searchMostStar.
        Page<UserKeyword> result = new Page<>(0, size);
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                String currentMonth = DateTimeUtils.currentMonth();
                Task<DataSnapshot> dataSnapshotTask = getDatabaseReference().child(KEYWORD_PREFIX + type.name())
                        .child(MONTH_PREFIX + currentMonth)
                        .orderByChild(TIME)
                        .limitToFirst(size)
                        .get();
                DataSnapshot dataSnapshot = Tasks.await(dataSnapshotTask);
                List<UserKeyword> rows = new LinkedList<>();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot dataItem : dataSnapshot.getChildren()) {
                        Map<String, Object> userKeyword = (Map<String, Object>) dataItem.getValue();
                        rows.add(JsonUtils.mapToObject(userKeyword, UserKeyword.class));
                    }
                }
                result.setRows(rows);
            }
            return result;
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            return result;
        }
    }

    @Override
    public void save(String keyword, KeywordTypeEnum type) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                String currentMonth = DateTimeUtils.currentMonth();
                // The hash covers type and keyword, so the same keyword under another type gets
                // both a different id and a different parent path.
                String id = DataUtils.MD5Hash(type + "_" + keyword);
                // Time and search count are stored negated so that ascending queries return newest / most searched first
                UserKeyword userKeyword = new UserKeyword();
                userKeyword.setId(id);
                userKeyword.setName(keyword);
                userKeyword.setType(type);
                userKeyword.setTime(System.currentTimeMillis() * -1);
                userKeyword.setSearchCount(-1L);
                DatabaseReference databaseReference = getDatabaseReference().child(KEYWORD_PREFIX + type.name()).child(MONTH_PREFIX + currentMonth).child(id);
                Task<DataSnapshot> getUserKeywordTask = databaseReference.get();
                // This read decides between updating an existing entry and writing a full new one.
                // The read and the write are separate steps.
                DataSnapshot dataSnapshot = Tasks.await(getUserKeywordTask);
                if (dataSnapshot.exists()) {
                    Map<String, Object> updates = new HashMap<>();
                    // Decrementing on the server keeps concurrent saves from losing counts: an
                    // entry at -3 becomes -4, meaning four searches.
                    updates.put(SEARCH_COUNT, ServerValue.increment(-1L));
                    // Refreshing the time moves the entry ahead in searchNewest on the next query.
                    updates.put(TIME, System.currentTimeMillis() * -1);
                    Task<Void> updateTask = databaseReference.updateChildren(updates);
                    Tasks.await(updateTask);
                } else {
                    // updateChildren merges these fields into the node. The -1 search count set on
                    // the object above is replaced here by an increment, which yields -1 when no
                    // value exists yet.
                    Map<String, Object> insert = new HashMap<>(JsonUtils.objectToMap(userKeyword));
                    // The first count is also applied as a server increment, so concurrent first
                    // saves of the same keyword are each counted.
                    insert.put(SEARCH_COUNT, ServerValue.increment(-1L));
                    Task<Void> insertTask = databaseReference.updateChildren(insert);
                    Tasks.await(insertTask);
                }
            }
        } catch (Exception e) {
            // A failed read or write is only logged, so the caller gets no sign that the search
            // was not recorded.
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
