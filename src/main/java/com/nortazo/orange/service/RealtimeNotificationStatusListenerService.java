/*
 * Singleton that mirrors the signed-in user's notification statuses from Firebase into memory.
 * runCheck initialises NotificationStatusService on the calling thread. It then starts a new
 * thread that attaches a child listener when the setting is on and a user is signed in. Each added
 * or changed child goes through checkAndHandle, which stores the status in notificationData by
 * type and posts an update event. Removed children are ignored, so their entries remain in the
 * map.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnUpdateNotificationStatusEvent;
import com.nortazo.orange.model.realtime.NotificationStatus;
import com.nortazo.orange.model.realtime.NotificationStatusTypeEnum;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RealtimeNotificationStatusListenerService {
    private final  static RealtimeNotificationStatusListenerService INSTANCE = new RealtimeNotificationStatusListenerService();
    /**
     * Holds one entry per status type, and the latest write wins. It is a concurrent map because
     * listener callbacks write it while other code may read it. ConcurrentHashMap rejects a null
     * key, so a status without a type throws, is logged and posts no event.
     */
    public Map<NotificationStatusTypeEnum, NotificationStatus> notificationData = new ConcurrentHashMap<>();
    public static RealtimeNotificationStatusListenerService getInstance() {
        return INSTANCE;
    }

    public void runCheck(Context context) {
        NotificationStatusService.getInstance().init();
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (ConfigCacheService.getSettingEnableRealtimeNotificationStatus()) {
                        // Without a signed-in user nothing is attached, and this call does not
                        // retry.
                        if (UserService.getInstance().isSignedIn()) {

                            User user = UserService.getInstance().getCurrentUser();

                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.receiveUpdateNotificationStatus(user.getId(), new ChildEventListener() {
                                @Override
                                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                    // Firebase reports every existing child through onChildAdded
                                    // when the listener attaches, so the map is first filled with
                                    // the current statuses.
                                    checkAndHandle(context, dataSnapshot);
                                }

                                @Override
                                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                                    checkAndHandle(context, dataSnapshot);
                                }

                                @Override
                                public void onChildRemoved(DataSnapshot dataSnapshot) {
                                }

                                @Override
                                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    void checkAndHandle(Context context, DataSnapshot dataSnapshot) {
        try {
            NotificationStatus ns = JsonUtils.mapToObject((Map<String, Object>) (dataSnapshot.getValue()), NotificationStatus.class);
            // The status is stored before the event is posted, so subscribers that read
            // notificationData already see the new value.
            notificationData.put(ns.getType(), ns);
            EventBusUtils.post(new OnUpdateNotificationStatusEvent(ns));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
