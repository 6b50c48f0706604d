/*
 * Tracks whether the current user has bookmarked a comment, using a record in a remote service and
 * a local state flag keyed by comment id. Add and delete each run on their own thread and act only
 * for a signed-in user. Each updates the remote record first, then the local flag, then clears the
 * user's bookmark-comment cache and posts an event and a toast message. All of these steps share
 * one try block, so a remote failure leaves the flag and cache untouched and posts nothing.
 */
package com.nortazo.orange.service;

import android.util.Log;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserBookmarkComment;
import com.nortazo.orange.model.event.OnAddBookmarkCommentEvent;
import com.nortazo.orange.model.event.OnDeleteBookmarkCommentEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.UUID;

public class CommentBookmarkService {

    /**
     * Eagerly created singleton with no fields; all state lives in the state store and the remote
     * service.
     */
    private static final CommentBookmarkService INSTANCE = new CommentBookmarkService();

    public static CommentBookmarkService getInstance() {
        return INSTANCE;
    }

    /**
     * Answers from the local flag alone with no remote call; onAddBookmark sets this key and
     * onDeleteBookmark removes it.
     */
    public boolean isLocalBookmark(Comment comment) {
        String key = "HAD_BOOKMARK_COMMENT_" + comment.getId();
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        return stateRepository.isExists(key);
    }

    /**
     * Asks the remote service directly and returns false for a null user or for any exception, so
     * false can mean either not bookmarked or that the lookup failed.
     */
    public boolean isRemoteBookmark(Comment comment, User user) {
        if (user == null) {
            return false;
        }
        try {
            return NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).isBookmarkComment(comment.getId(), user.getId());
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
        return false;
    }

    public void onDeleteBookmark(Comment comment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When no user is signed in, the thread ends without doing anything, not even
                    // showing a toast.
                    if (UserService.getInstance().isSignedIn()) {
                        User user = UserService.getInstance().getCurrentUser();

                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deleteBookmarkCommentByUserId(comment.getId(), user.getId());

                        String key = "HAD_BOOKMARK_COMMENT_" + comment.getId();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // The local flag is removed only after the remote delete returns without
                        // an exception.
                        stateRepository.delete(key);

                        // refresh cache
                        UserCacheService.getInstance().cleanBookmarkComment();

                        // Listeners receive the comment id; the toast is looked up by message id
                        // and shown in the delete style.
                        EventBusUtils.post(new OnDeleteBookmarkCommentEvent(comment.getId()));
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_bookmark_comment_unsaved", CuteToast.DELETE));
                    }
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }

    public void onAddBookmark(Comment comment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UserService.getInstance().isSignedIn()) {
                        User user = UserService.getInstance().getCurrentUser();

                        UserBookmarkComment bookmarkComment = new UserBookmarkComment();
                        // Each call generates a fresh random id, so the record id is not derived
                        // from the comment or the user.
                        bookmarkComment.setId(UUID.randomUUID().toString());
                        bookmarkComment.setCommentId(comment.getId());
                        bookmarkComment.setCommentType(comment.getType());
                        bookmarkComment.setUser(user);
                        bookmarkComment.setTime(DateTimeUtils.getNowTime());
                        bookmarkComment.setExtras(new HashMap<>());
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addBookmarkComment(bookmarkComment);

                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // The stored value is the string "true", but isLocalBookmark only checks
                        // whether the key exists; the time set next stamps when the bookmark was
                        // saved.
                        RealmState state = new RealmState("HAD_BOOKMARK_COMMENT_" + comment.getId(), Boolean.TRUE.toString());
                        state.setTime(DateTimeUtils.getNowTime());
                        stateRepository.save(state);

                        // refresh cache
                        UserCacheService.getInstance().cleanBookmarkComment();

                        EventBusUtils.post(new OnAddBookmarkCommentEvent(comment.getId()));
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_bookmark_comment_saved", CuteToast.SUCCESS));
                    }
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }
}
