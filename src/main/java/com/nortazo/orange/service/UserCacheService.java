/*
 * Clears locally cached state in StateRepository by key prefix, and asks open screens to reset by
 * posting event objects through EventBusUtils. Each repository method builds a fresh
 * StateRepository from the application context and deletes every stored entry whose key begins
 * with the given prefix. Each screen method only posts an event, so what gets reset depends on
 * whichever subscribers are registered when it is posted. Errors never reach callers: the comment
 * and profile methods log a warning, while the event posts and cleanCacheData drop them silently.
 */
package com.nortazo.orange.service;

import android.util.Log;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.event.OnCleanAllCommunityEvent;
import com.nortazo.orange.model.event.OnCleanBlockedListCommunityEvent;
import com.nortazo.orange.model.event.OnCleanBookmarkCommunityEvent;
import com.nortazo.orange.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.common.EventBusUtils;

public class UserCacheService {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and never returns
     * null.
     */
    private final static UserCacheService INSTANCE = new UserCacheService();

    public static UserCacheService getInstance() {
        return INSTANCE;
    }

    /**
     * Deletion is by prefix, so with id "12" the keys cached for "123" are removed as well; a null
     * id gives the prefix "LAST_USER_PROFILE_null".
     */
    public void cleanAfterChangeProfile(String id) {
        try {
            new StateRepository(MyApplication.getAppContext().getApplicationContext()).deleteBeginsWith("LAST_USER_PROFILE_" + id);
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
    /**
     * All three deletions share one try block, so if the first one throws, the later ones are
     * skipped.
     */
    public void cleanAfterChangeComment() {
        try {
            final StateRepository sr = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            sr.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
            sr.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
            sr.deleteBeginsWith("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT");
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * cleanCacheData removes this same prefix as part of its full sweep.
     */
    public void cleanBookmarkComment() {
        try {
            final StateRepository sr = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            sr.deleteBeginsWith("LAST_COMMENT_DATA_BOOKMARK");
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The event carries no data, and a failure to post it is silently ignored.
     */
    public void cleanAllActivityScreen() {
        try {
            EventBusUtils.post(new OnCleanAllCommunityEvent());
        } catch (Exception ex) {
        }
    }

    public void cleanMyselfActivityScreen() {
        try {
            EventBusUtils.post(new OnCleanMyselfCommunityEvent());
        } catch (Exception ex) {
        }
    }

    public void cleanBookmarkCommentScreen() {
        try {
            EventBusUtils.post(new OnCleanBookmarkCommunityEvent());
        } catch (Exception ex) {
        }
    }

    public void cleanBlockedListScreen() {
        try {
            EventBusUtils.post(new OnCleanBlockedListCommunityEvent());
        } catch (Exception ex) {
        }
    }

    /**
     * Because matching is by prefix, a shorter prefix also covers longer ones; for example,
     * LAST_DATA_TOP already removes LAST_DATA_TOP_KEYWORDS_ keys, so the order of these calls does
     * not change the result. An exception at any step skips every later prefix, and nothing is
     * logged. Cached user profiles under LAST_USER_PROFILE_ are not among these prefixes, so they
     * survive this call.
     */
    public void cleanCacheData() {
        try {
            final StateRepository sr = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            sr.deleteBeginsWith("LAST_DATA_CATEGORY_KT");
            sr.deleteBeginsWith("LAST_DATA_CATEGORY_K");
            sr.deleteBeginsWith("LAST_DATA_TOP");
            sr.deleteBeginsWith("LAST_DATA_RECENT");
            sr.deleteBeginsWith("LAST_DATA_HIGHLIGHT");
            sr.deleteBeginsWith("LAST_DATA_TODAY");
            // This prefix also matches LAST_DATA_RELATED_BOOK_DETAIL_COMMENT keys, which
            // cleanAfterChangeComment clears separately.
            sr.deleteBeginsWith("LAST_DATA_RELATED_");
            sr.deleteBeginsWith("LAST_DATA_CATEGORY_STUDY_ENGLISH_");
            sr.deleteBeginsWith("LAST_DATA_MOST_STAR_STUDY_ENGLISH_");
            sr.deleteBeginsWith("LAST_DATA_DANH_NGON_HIGHLIGHT");
            sr.deleteBeginsWith("LAST_DATA_DANH_NGON_CATEGORY_DETAIL");
            sr.deleteBeginsWith("LAST_DATA_CATEGORY_DETAIL");
            sr.deleteBeginsWith("LAST_DATA_TOP_KEYWORDS_");
            sr.deleteBeginsWith("LAST_DATA_RECENT_KEYWORDS_");
            sr.deleteBeginsWith("LAST_NOTIFICATION_DATA_");
            sr.deleteBeginsWith("LAST_ERROR_REPORT_HISTORY");
            sr.deleteBeginsWith("LAST_DATA_SUGGESTION");
            sr.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
            sr.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
            sr.deleteBeginsWith("LAST_COMMENT_DATA_BOOKMARK");
            sr.deleteBeginsWith("LAST_DATA_USER_FAVOURITE");
            sr.deleteBeginsWith("LAST_DATA_USER_FAVOURITE_COUNT");
            sr.deleteBeginsWith("LAST_DATA_USER_COLLECTION_COUNT_PRIVATE");
            sr.deleteBeginsWith("LAST_DATA_USER_COMMENT_COUNT_PRIVATE");
            sr.deleteBeginsWith("LAST_DATA_USER_COLLECTION_COUNT_PUBLIC");
            sr.deleteBeginsWith("LAST_DATA_USER_COMMENT_COUNT_PUBLIC");

            // These prefixes have no LAST_ part, so none of the entries above already covers them.
            sr.deleteBeginsWith("BOOK_DATA_");
            sr.deleteBeginsWith("REVIEW_DATA_");
            sr.deleteBeginsWith("COMMENT_DATA_");
            sr.deleteBeginsWith("LAST_BOOK_NAVIGATE");
        } catch (Exception ex) {
        }
    }
}
