// Stand-in for com.google.android.play.core.review.ReviewInfo (Google Play in-app review): the
// token of one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
