/*
 * Writes the signed-in user's profile to the TAMARIND_FIREBASE service, each method on its own new
 * thread so that callers return at once. Each method builds a UserProfile from
 * UserService.getCurrentUser(), turns it into a map with JsonUtils.objectToMap, and calls
 * addOrUpdateUserProfile only when ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()
 * is true. The methods differ mainly in which timestamps they set: creation time for the two
 * create paths, and name-change or photo-change time for the two updates. Callers receive no
 * result, and failures are only logged. None of the methods touches the local LAST_USER_PROFILE_
 * entry, which UserCacheService.cleanAfterChangeProfile removes.
 */
package com.nortazo.orange.service;

import android.util.Log;

import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserProfile;
import com.nortazo.orange.utils.JsonUtils;

import java.util.Map;

public class UserProfileService {

    /**
     * Created lazily on the first getInstance call and then shared by all callers.
     */
    private static UserProfileService INSTANCE;
    /**
     * Synchronized so that two threads calling it for the first time still end up with the same
     * instance.
     */
    public static synchronized UserProfileService getInstance() {
        if (INSTANCE != null) {
            return INSTANCE;
        } else {
            INSTANCE = new UserProfileService();
            return INSTANCE;
        }
    }

    private UserProfileService() {
    }

    /**
     * Unlike checkAndCreateUserProfile, this method checks neither sign-in nor an existing remote
     * profile. With nobody signed in, getCurrentUser returns null, user.getId() throws, and the
     * exception is logged inside the thread.
     */
    public void addUserProfile() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        final User user = UserService.getInstance().getCurrentUser();
                        UserProfile profile = new UserProfile();
                        profile.setId(user.getId());
                        profile.setName(user.getName());
                        profile.setPhotoUrl(user.getPhotoUrl());
                        // The two currentTimeMillis calls are separate, so the created time and
                        // the updated time can differ by a millisecond.
                        profile.setCreatedTime(System.currentTimeMillis());
                        profile.setUpdatedTime(System.currentTimeMillis());

                        Map<String, Object> res = JsonUtils.objectToMap(profile);

                        // With this setting off, the profile is built but never written anywhere.
                        // The realtime status flag says that the profile exists once it is stored.
                        if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                            newsService.addOrUpdateUserProfile(profile.getId(), res);
                            // Runs only if addOrUpdateUserProfile returned without throwing, so
                            // the status flag is never set for a profile whose write failed. No
                            // other method in this class updates the flag.
                            RealtimeServiceFactory.pickService().updateUserProfileStatus(profile.getId(), true);
                        }
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });

            // The thread is started and not kept, so callers cannot wait for the write to finish
            // or learn whether it succeeded.
            thread.start();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            // ignore, avoid crash
        }
    }

    /**
     * Writes only when a user is signed in and has no remote profile yet, so an existing profile
     * keeps its createdTime.
     */
    public void checkAndCreateUserProfile() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sign-in is read on the worker thread, so it reflects the state when the
                        // thread runs, not when the method was called.
                        final boolean isLoggedIn = UserService.getInstance().isSignedIn();
                        if (isLoggedIn) {
                            final User user = UserService.getInstance().getCurrentUser();

                            final INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            // This remote read happens before the save setting is checked, so it
                            // runs even when saving is disabled. If the read throws, nothing is
                            // written.
                            if (newsService.getUserProfile(user.getId()).isPresent()) {
                                return;
                            }

                            UserProfile profile = new UserProfile();
                            profile.setId(user.getId());
                            profile.setName(user.getName());
                            profile.setPhotoUrl(user.getPhotoUrl());
                            profile.setCreatedTime(System.currentTimeMillis());
                            profile.setUpdatedTime(System.currentTimeMillis());

                            Map<String, Object> res = JsonUtils.objectToMap(profile);

                            if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                                newsService.addOrUpdateUserProfile(profile.getId(), res);
                            }
                        }
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });

            thread.start();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            // ignore, avoid crash
        }
    }

    /**
     * Carries no createdTime, and sets changeNameLastTime to the moment of this write, not to when
     * the account name actually changed. With nobody signed in, user.getId() throws and the
     * exception is only logged.
     */
    public void updateUserName() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        final User user = UserService.getInstance().getCurrentUser();
                        UserProfile profile = new UserProfile();
                        profile.setId(user.getId());
                        profile.setName(user.getName());
                        profile.setPhotoUrl(user.getPhotoUrl());
                        profile.setChangeNameLastTime(System.currentTimeMillis());
                        profile.setUpdatedTime(System.currentTimeMillis());

                        Map<String, Object> res = JsonUtils.objectToMap(profile);

                        if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                            newsService.addOrUpdateUserProfile(profile.getId(), res);
                        }
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });

            thread.start();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            // ignore, avoid crash
        }
    }

    /**
     * Same flow as updateUserName, except that it stamps changePhotoLastTime instead of
     * changeNameLastTime.
     */
    public void updateUserPhoto() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        final User user = UserService.getInstance().getCurrentUser();
                        UserProfile profile = new UserProfile();
                        profile.setId(user.getId());
                        profile.setName(user.getName());
                        profile.setPhotoUrl(user.getPhotoUrl());
                        // The photo URL comes from the current auth account, so a null photo there
                        // is written as a null photoUrl.
                        profile.setChangePhotoLastTime(System.currentTimeMillis());
                        profile.setUpdatedTime(System.currentTimeMillis());

                        Map<String, Object> res = JsonUtils.objectToMap(profile);

                        if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                            newsService.addOrUpdateUserProfile(profile.getId(), res);
                        }
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });

            thread.start();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            // ignore, avoid crash
        }
    }
}
