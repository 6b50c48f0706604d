/*
 * Wraps one string of content, set once and exposed by a getter.
 */
package com.nortazo.orange.model.event;

public class OnTranslateEvent {
  private String content;

  public OnTranslateEvent(String content) {
    this.content = content;
  }

  public String getContent() {
    return content;
  }
}
