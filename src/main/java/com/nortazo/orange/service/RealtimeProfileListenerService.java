/*
 * Copies user profiles from Firebase into local state storage and makes sure the signed-in user
 * has a profile of their own. runCheck starts a thread that, when the profile setting is on,
 * attaches a child listener. Its added and changed callbacks save each profile as JSON under
 * "LAST_USER_PROFILE_" plus its id. runCheck then starts checkAndCreateUserProfile on a second
 * thread whatever the setting, so the two threads run concurrently. Removed children are ignored,
 * so a deleted profile keeps its last stored copy.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserProfile;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.utils.JsonUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

public class RealtimeProfileListenerService {
    /**
     * Used to open a StateRepository inside each listener callback.
     */
    private Context context;

    public RealtimeProfileListenerService(Context context) {
        this.context = context;
    }

    public void runCheck() {

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (ConfigCacheService.getSettingEnableRealtimeUserProfile()) {
                        IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                        realtimeService.receiveNewProfile(new ChildEventListener() {
                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                try {
                                    // The key depends only on the profile id, so every update of
                                    // one profile is saved under the same key. A snapshot with no
                                    // value throws here and is only logged.
                                    UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);
                                    StateRepository stateRepository = new StateRepository(context);
                                    String key = "LAST_USER_PROFILE_" + userProfile.getId();
                                    stateRepository.save(new RealmState(key, JsonUtils.objectToJson(userProfile)));
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                                try {
                                    // This is the same handling as onChildAdded, so a changed
                                    // profile is saved again under its existing key.
                                    UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);
                                    StateRepository stateRepository = new StateRepository(context);
                                    String key = "LAST_USER_PROFILE_" + userProfile.getId();
                                    stateRepository.save(new RealmState(key, JsonUtils.objectToJson(userProfile)));
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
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
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
        // Runs even when the profile listener is disabled, and it does not wait for the listener
        // thread.
        checkAndCreateUserProfile();
    }

    public void checkAndCreateUserProfile() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Nothing happens without a signed-in user.
                    if (UserService.getInstance().isSignedIn()) {
                        User user = UserService.getInstance().getCurrentUser();

                        IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                        // The existence check runs on this background thread, and the profile is
                        // added only when no status flag is found.
                        if (!realtimeService.isExistUserProfileStatus(user.getId())) {
                            // add user profile; addUserProfile writes the status flag once the
                            // profile is stored, so a failed add is tried again on a later call.
                            UserProfileService.getInstance().addUserProfile();
                        }
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }
}
