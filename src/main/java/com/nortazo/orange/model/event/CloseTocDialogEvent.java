/*
 * Holds one chapter id, set only by the constructor and read back through its getter, with no
 * setter.
 */
package com.nortazo.orange.model.event;

public class CloseTocDialogEvent {

    private String chapterId;

    public CloseTocDialogEvent(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterId() {
        return chapterId;
    }
}
