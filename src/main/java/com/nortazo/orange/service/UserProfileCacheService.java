/*
 * Delivers a user's profile to the caller's Handler as a Message: on success, what is
 * WHEN_DONE_SUCCESS and obj holds the UserProfile; on failure, what is WHEN_DONE_FAIL and obj is
 * left empty. Both methods first read key "LAST_USER_PROFILE_" plus the id from StateRepository
 * using isExists, which checks no age, unlike UserService, which accepts that same key for only
 * one hour. getProfileDontFetch stops at the cache. On a miss, getProfile starts a thread that
 * asks the TAMARIND_FIREBASE service and writes the result back under the same key. The context
 * passed to the first getInstance call is kept for every later call.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.UserProfile;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Optional;

public class UserProfileCacheService {

    /**
     * These are the values placed in Message.what, and the receiving Handler branches on them.
     */
    public final static int WHEN_DONE_SUCCESS = 0;
    public final static int WHEN_DONE_FAIL = 1;

    /**
     * Kept for as long as the singleton lives, because it is never replaced.
     */
    private Context context;

    private static UserProfileCacheService INSTANCE;
    /**
     * Synchronized so that concurrent first calls create only one instance; after that, the
     * context argument is ignored.
     */
    public static synchronized UserProfileCacheService getInstance(Context context) {
        if (INSTANCE != null) {
            return INSTANCE;
        } else {
            INSTANCE = new UserProfileCacheService(context);
            return INSTANCE;
        }
    }
    private UserProfileCacheService(Context context) {
        this.context = context;
    }

    /**
     * Runs wholly on the calling thread; the Handler receives its message later, on its own
     * looper. A broken cached JSON value ends in the catch block and reports WHEN_DONE_FAIL.
     */
    public void getProfileDontFetch(final String id, Handler whenDone) {
        try {
            final StateRepository sr = new StateRepository(context);
            String cacheId = "LAST_USER_PROFILE_" + id;
            if (sr.isExists(cacheId)) {
                UserProfile data = JsonUtils.jsonToObject(sr.getValueById(cacheId), new TypeToken<UserProfile>() {});
                Message msg = new Message(); //Message will pass back results
                msg.what = WHEN_DONE_SUCCESS;
                msg.obj = data;
                whenDone.sendMessage(msg);
            } else {
                Message msg = new Message(); //Message will pass back results
                msg.what = WHEN_DONE_FAIL;
                whenDone.sendMessage(msg);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            Message msg = new Message(); //Message will pass back results
            msg.what = WHEN_DONE_FAIL;
            whenDone.sendMessage(msg);
        }
    }
    public void getProfile(final String id, Handler whenDone) {
        try {
            final StateRepository sr = new StateRepository(context);
            String cacheId = "LAST_USER_PROFILE_" + id;
            if (sr.isExists(cacheId)) {
                UserProfile data = JsonUtils.jsonToObject(sr.getValueById(cacheId), new TypeToken<UserProfile>() {});
                Message msg = new Message(); //Message will pass back results
                msg.what = WHEN_DONE_SUCCESS;
                msg.obj = data;
                whenDone.sendMessage(msg);
            } else {
                // The remote lookup runs on a new thread, so the caller returns at once, and the
                // result arrives only through whenDone.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Optional<UserProfile> resultOptional = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getUserProfile(id);
                            if (resultOptional.isPresent()) {
                                //If successful return the found data
                                UserProfile data = resultOptional.get();
                                Message msg = new Message(); //Message will pass back results
                                msg.what = WHEN_DONE_SUCCESS;
                                msg.obj = data;
                                // The message is sent before the cache write. If the save then
                                // throws, the catch block sends a second message, WHEN_DONE_FAIL,
                                // after the success message.
                                whenDone.sendMessage(msg);

                                // save into cache
                                new StateRepository(UserProfileCacheService.this.context).save(new RealmState(cacheId, JsonUtils.objectToJson(data)));
                            } else {
                                Message msg = new Message(); //Message will pass back results
                                msg.what = WHEN_DONE_FAIL;
                                whenDone.sendMessage(msg);
                            }
                        } catch (Exception ex) {
                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            Message msg = new Message(); //Message will pass back results
                            msg.what = WHEN_DONE_FAIL;
                            whenDone.sendMessage(msg);
                        }
                    }
                });

                // The thread is neither kept nor joined, so a started fetch cannot be cancelled
                // through this class.
                thread.start();
            }
        } catch (Exception ex) {
            // This catch covers only failures that happen before the thread starts, such as
            // opening the repository or parsing the cached value; these report WHEN_DONE_FAIL on
            // the calling thread.
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            Message msg = new Message(); //Message will pass back results
            msg.what = WHEN_DONE_FAIL;
            whenDone.sendMessage(msg);
        }
    }
}
