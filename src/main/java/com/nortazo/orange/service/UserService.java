/*
 * Reads the signed-in account from FirebaseAuth and keeps a local cache of remote user profiles.
 * getCurrentUser and getCurrentUserOnlyId build a new User from the FirebaseUser on each call, and
 * return null when nobody is signed in. Profile lookups use StateRepository key
 * "LAST_USER_PROFILE_" plus the user id: getRemoteProfileWithCache accepts an entry up to
 * Const._1_HOUR old and otherwise fetches from the TAMARIND_FIREBASE service and stores the
 * result, getRemoteProfileOnlyCache never fetches, and saveProfilesToCache fills the cache in
 * bulk. Failures are logged and turned into an empty result.
 */
package com.nortazo.orange.service;

import android.util.Log;

import com.nortazo.orange.Const;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserProfile;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.EmailUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class UserService {
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private final static UserService INSTANCE = new UserService();

    public static UserService getInstance() {
        return INSTANCE;
    }

    public boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * When the display name is blank (null, empty or whitespace, as StringUtils.isBlank judges
     * it), the name comes from EmailUtils.getSubject of the email. The photo Uri becomes a string,
     * and a null Uri stays null.
     */
    public User getCurrentUser() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            User currentUser = new User();
            currentUser.setId(firebaseUser.getUid());
            currentUser.setName(StringUtils.isBlank(firebaseUser.getDisplayName()) ? EmailUtils.getSubject(firebaseUser.getEmail()) : firebaseUser.getDisplayName());
            currentUser.setEmail(firebaseUser.getEmail());
            currentUser.setPhoneNumber(firebaseUser.getPhoneNumber());
            currentUser.setProviderId(firebaseUser.getProviderId());
            currentUser.setPhotoUrl(firebaseUser.getPhotoUrl() !=null ? firebaseUser.getPhotoUrl().toString() : null);

            return currentUser;
        }
        return null;
    }

    /**
     * A lighter variant for callers that need only the uid; every other field of the User is left
     * unset.
     */
    public User getCurrentUserOnlyId() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            User currentUser = new User();
            currentUser.setId(firebaseUser.getUid());

            return currentUser;
        }
        return null;
    }

    // Sau khi remote về mới update thông tin
    public void mapUserFromRemoteProfile(User user) {
        try {
            if (user != null) {
                Optional<UserProfile> remoteProfileOptional = getRemoteProfileWithCache(user.getId());
                if (remoteProfileOptional.isPresent()) {
                    UserProfile profile = remoteProfileOptional.get();

                    user.setName(profile.getName());
                    user.setPhotoUrl(profile.getPhotoUrl());
                }
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage());
        }
    }

    public Optional<UserProfile> getRemoteProfileWithCache(String userId) {
        try {
            if (userId == null) {
                return Optional.empty();
            }

            String id = "LAST_USER_PROFILE_" + userId;
            final StateRepository sr = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // Check available in cache only 1 hour
            if (sr.isExistsWithExpiration(id, Const._1_HOUR)) {
                UserProfile data = JsonUtils.jsonToObject(sr.getValueById(id), new TypeToken<UserProfile>() {});
                return Optional.of(data);
            } else {
                final INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                // Asks for a single id, and only the first element of the result is used and
                // cached.
                java.util.List<UserProfile> data = newsService.getUserProfiles(Arrays.asList(userId));

                if (CollectionUtils.isEmpty(data)) {
                    return Optional.empty();
                }

                // save into cache
                UserProfile item = data.get(0);
                // Unlike saveProfilesToCache, this code does not set a time on the RealmState
                // explicitly before saving.
                sr.save(new RealmState(id, JsonUtils.objectToJson(item)));

                return Optional.of(item);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage());
            return Optional.empty();
        }
    }

    // Chỉ lấy trong cache, không về remote
    public Optional<UserProfile> getRemoteProfileOnlyCache(String userId) {
        try {
            if (userId == null) {
                return Optional.empty();
            }

            String id = "LAST_USER_PROFILE_" + userId;
            final StateRepository sr = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // Check available in cache only 1 hour
            if (sr.isExistsWithExpiration(id, Const._1_HOUR)) {
                UserProfile data = JsonUtils.jsonToObject(sr.getValueById(id), new TypeToken<UserProfile>() {});
                return Optional.of(data);
            }

            return Optional.empty();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage());
            return Optional.empty();
        }
    }
    
    /**
     * A null or empty list does nothing. Each profile overwrites its own key, and an exception
     * partway through keeps the profiles already saved and skips the rest.
     */
    public void saveProfilesToCache(List<UserProfile> profiles) {
        try {
            if (CollectionUtils.isEmpty(profiles)) {
                return;
            }
            
            final StateRepository sr = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            for (UserProfile profile : profiles) {
                // save into cache
                String id = "LAST_USER_PROFILE_" + profile.getId();
                RealmState st = new RealmState(id, JsonUtils.objectToJson(profile));
                // Stamping the entry with the current time makes isExistsWithExpiration treat it
                // as fresh for the next hour.
                st.setTime(DateTimeUtils.getNowTime()); // ALWAYS UPDATE
                sr.save(st);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage());
        }
    }

}
