/*
 * Wraps a single Author value passed at construction, with no setter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Author;

public class OnUpdateAuthorEvent {
  private Author author;

  public OnUpdateAuthorEvent(Author author) {
    this.author = author;
  }

  public Author getAuthor() {
    return author;
  }
}
