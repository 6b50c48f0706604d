/*
 * Holds a single tab position, fixed at construction and read back through its one getter.
 */
package com.nortazo.orange.model.event;

public class OnShowCommentTypeFilterEvent {
  private int tabPosition;

  public OnShowCommentTypeFilterEvent(int tabPosition) {
    this.tabPosition = tabPosition;
  }

  public int getTabPosition() {
    return tabPosition;
  }
}
