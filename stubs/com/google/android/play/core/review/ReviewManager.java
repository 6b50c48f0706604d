// Stand-in for com.google.android.play.core.review.ReviewManager (Google Play in-app review): a
// request gives a ReviewInfo, and the flow completes at once with no dialog, as the Play Store
// does when it shows none.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Tasks.forResult(null);
    }
}
