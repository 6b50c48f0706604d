/*
 * Returns prefix-matched keyword suggestions from a Firebase Realtime Database whose top-level
 * nodes are named after KeywordTypeEnum values, using a shared instance whose URL is fixed by the
 * first getInstance call. search orders one type's children by their text field, keeps those in
 * the range from the keyword to the keyword plus a high private-use character, and maps up to
 * limitNumber of them to suggestions. A disabled setting gives an empty list, and a failure gives
 * whatever was collected before it.
 */
package com.nortazo.orange.service.impl;

import android.util.Log;

import com.nortazo.orange.model.KeywordSuggestion;
import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.IFirebaseRealtimeSuggestionService;
import com.nortazo.orange.utils.JsonUtils;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FirebaseRealtimeSuggestionServiceImpl implements IFirebaseRealtimeSuggestionService {
    public static final String TEXT = "text";

    private String dbUrl;
    private static IFirebaseRealtimeSuggestionService INSTANCE;

    /**
     * Only the first call uses its dbUrl; later calls return that same instance and ignore their
     * argument.
     */
    public static IFirebaseRealtimeSuggestionService getInstance(String dbUrl) {
        if(INSTANCE == null) {
            FirebaseRealtimeSuggestionServiceImpl service = new FirebaseRealtimeSuggestionServiceImpl();
            service.setDbUrl(dbUrl);
            INSTANCE = service;
        }
        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    private DatabaseReference getDatabaseReference() {
        return FirebaseDatabase
                .getInstance(dbUrl)
                .getReference();
    }

    @Override
    public List<KeywordSuggestion> search(String keyword, KeywordTypeEnum keywordType, int limitNumber) {
        List<KeywordSuggestion> result = new LinkedList<>();
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb()) return result;

            DataSnapshot snapshot = Tasks.await(getDatabaseReference()
                    .child(keywordType.name())
                    .orderByChild(TEXT)
                    .startAt(keyword)
                    .endAt(keyword+"\uf8ff")
                    .limitToFirst(limitNumber)
                    .get());
            if(snapshot.exists()) {
                for(DataSnapshot ds: snapshot.getChildren()) {
                    // If a child fails to map partway through, the suggestions already added are
                    // still returned.
                    result.add(JsonUtils.mapToObject(((Map) ds.getValue()), KeywordSuggestion.class));
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: "+e.getMessage(), e);
        }

        return result;
    }
}
