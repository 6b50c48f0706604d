// Stand-in for com.google.android.play.core.review.ReviewManagerFactory (Google Play in-app
// review, com.google.android.play:review): the review flow needs the Play Store app, a host that
// isn't rebuilt here.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
