/*
 * Describes a message to show, either by message id or by literal text, with an int type and an
 * int length. The fromMsgId factories set only msgId and leave msg null. The fromMsg factories
 * leave msgId null and set msg. Each two-argument factory passes a length of 0 to its
 * three-argument form.
 */
package com.nortazo.orange.model.event;

public class OnShowToastEvent {
  private String msgId;
  private String msg;
  private int type;
  /**
   * Defaults to 0, the same value the shorter factories pass explicitly.
   */
  private int length = 0;

  public OnShowToastEvent(String msgId, int type) {
    this.msgId = msgId;
    this.type = type;
  }

  public String getMsgId() {
    return msgId;
  }

  public String getMsg() {
    return msg;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public static OnShowToastEvent fromMsgId(String msgId, int type) {
    return OnShowToastEvent.fromMsgId(msgId, type, 0);
  }

  public static OnShowToastEvent fromMsgId(String msgId, int type, int length) {
    OnShowToastEvent onShowToastEvent = new OnShowToastEvent(msgId, type);
    onShowToastEvent.setLength(length);
    return onShowToastEvent;
  }

  public static OnShowToastEvent fromMsg(String msg, int type) {
    return OnShowToastEvent.fromMsg(msg, type, 0);
  }

  public static OnShowToastEvent fromMsg(String msg, int type, int length) {
    OnShowToastEvent onShowToastEvent = new OnShowToastEvent(null, type);
    // msg has no setter, so this factory writes the private field directly, and it is the only
    // place msg is ever set.
    onShowToastEvent.msg = msg;
    onShowToastEvent.setLength(length);
    return onShowToastEvent;
  }
}
