/*
 * Pairs a Review with a boolean edit flag. Both are set once at construction, and the flag is read
 * through isEdit.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Review;

public class OnUpdateReviewEvent {
  private Review review;
  private boolean isEdit;

  public OnUpdateReviewEvent(Review review, boolean isEdit) {
    this.review = review;
    this.isEdit = isEdit;
  }

  public Review getReview() {
    return review;
  }

  public boolean isEdit() {
    return isEdit;
  }
}
