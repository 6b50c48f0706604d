/*
 * Pairs a Comment with a boolean edit flag. Both are fixed at construction, and the flag is read
 * through isEdit.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Comment;

public class OnUpdateQuoteEvent {
  private Comment comment;
  private boolean isEdit;

  public OnUpdateQuoteEvent(Comment comment, boolean isEdit) {
    this.comment = comment;
    this.isEdit = isEdit;
  }

  public Comment getComment() {
    return comment;
  }

  public boolean isEdit() {
    return isEdit;
  }
}
