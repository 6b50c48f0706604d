/*
 * Carries a comment id, a book id and an int delta, all set at construction. It also carries an
 * optional Long count, which stays null until setCount is called.
 */
package com.nortazo.orange.model.event;

public class OnUpdateCommentCountEvent {
  private String commentId;
  private String bookId;
  private int plus;
  /**
   * Boxed Long, so null can mean no count was supplied, unlike the primitive plus.
   */
  private Long count;

  public OnUpdateCommentCountEvent(String commentId, String bookId, int plus) {
    this.commentId = commentId;
    this.bookId = bookId;
    this.plus = plus;
  }

  public String getCommentId() {
    return commentId;
  }

  public String getBookId() {
    return bookId;
  }

  public int getPlus() {
    return plus;
  }

  public Long getCount() {
    return count;
  }

  public void setCount(Long count) {
    this.count = count;
  }
}
