/*
 * Pairs a book id with a list of Chapter objects. The list reference is kept as passed, not
 * copied, so later changes to it show through the getter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Chapter;

import java.util.List;

public class OnUpdateChapterEvent {
  private String bookId;
  private List<Chapter> chapters;


  public OnUpdateChapterEvent(String bookId, List<Chapter> chapters) {
    this.bookId = bookId;
    this.chapters = chapters;
  }

  public String getBookId() {
    return bookId;
  }

  public List<Chapter> getChapters() {
    return chapters;
  }
}
