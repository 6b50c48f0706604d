/*
 * Holds one total percent value, and the no-argument constructor leaves it at 0.
 */
package com.nortazo.orange.model.event;

public class OnUpdateBackupProgressEvent {
  private int totalPercent;

  public OnUpdateBackupProgressEvent() {
  }

  public OnUpdateBackupProgressEvent(int totalPercent) {
    this.totalPercent = totalPercent;
  }

  public int getTotalPercent() {
    return totalPercent;
  }
}
