/*
 * Resolves a review id to a Review, first from the local StateRepository and otherwise from the
 * server, saving what the server returns. getReview works on a new thread and reports through the
 * given Handler. cleanBeforeTime prunes the saved entries by their key prefix.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.Review;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

/**
 * Loads a review by id, keeping it under "REVIEW_DATA_" plus its id until it is edited or
 * cleaned.
 */
public class OpenReviewService {
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    /**
     * Prefix of every key getReview saves; cleanBeforeTime deletes by it.
     */
    public static final String REVIEW_DATA_ = "REVIEW_DATA_";

    private static final OpenReviewService INSTANCE = new OpenReviewService();

    public static OpenReviewService getInstance() {
        return INSTANCE;
    }

    /**
     * Sends WHEN_DONE_SUCCESS with the review in obj, or WHEN_DONE_FAIL when no review has the id.
     * The lookup runs on a new thread; the Handler delivers on its own looper.
     */
    public void getReview(final Context context, final String reviewId, final Handler whenDone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                // Starts as failure, so an exception or an empty result still sends a reply.
                msg.what = WHEN_DONE_FAIL;
                try {
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    String key = REVIEW_DATA_ + reviewId;
                    Review review = null;
                    // A saved entry is used without asking the server again, until it is cleaned.
                    if (stateRepository.isExists(key)) {
                        review = JsonUtils.jsonToObject(stateRepository.getValueById(key), new TypeToken<Review>() {
                        });
                    } else {
                        List<Review> reviews = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getReviews(Collections.singletonList(reviewId));
                        if (!reviews.isEmpty()) {
                            review = reviews.get(0);
                            // The review is saved only when the server returned one, so an unknown
                            // id is asked of the server again next time.
                            stateRepository.save(new RealmState(key, JsonUtils.objectToJson(review)));
                        }
                    }
                    if (review != null) {
                        msg.what = WHEN_DONE_SUCCESS;
                        msg.obj = review;
                    }
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
                // Sent once per call, delivered on the Handler's looper.
                whenDone.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Drops the reviews kept before the given time, on a new thread.
     */
    public void cleanBeforeTime(final long deleteBeforeTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new StateRepository(MyApplication.getAppContext().getApplicationContext())
                            .deleteBeforeTime(REVIEW_DATA_, deleteBeforeTime);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }
}
