/*
 * Pairs a Comment with an Android Activity, both stored by reference. Holding the Activity keeps
 * it reachable for as long as this event object itself is referenced.
 */
package com.nortazo.orange.model.event;

import android.app.Activity;

import com.nortazo.orange.model.Comment;

public class OnOpenQuoteEvent {
    private Comment comment;
    private Activity activity;

    public OnOpenQuoteEvent(Comment comment, Activity activity) {
        this.comment = comment;
        this.activity = activity;
    }

    public Comment getComment() {
        return comment;
    }

    public Activity getActivity() {
        return activity;
    }
}
