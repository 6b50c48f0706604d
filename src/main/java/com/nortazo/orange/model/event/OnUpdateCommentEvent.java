/*
 * Holds an optional book id, which the no-argument constructor leaves null.
 */
package com.nortazo.orange.model.event;

public class OnUpdateCommentEvent {
  private String bookId;

  public OnUpdateCommentEvent() {
  }

  public OnUpdateCommentEvent(String bookId) {
    this.bookId = bookId;
  }

  public String getBookId() {
    return bookId;
  }
}
