package com.nortazo.orange.model.event;

import com.nortazo.orange.model.Chapter;

/**
 * position is the chapter's row in the table of contents.
 */
public class OnOpenChapterEvent {
    private Chapter chapter;
    private int position;

    public OnOpenChapterEvent(Chapter chapter, int position) {
        this.chapter = chapter;
        this.position = position;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public int getPosition() {
        return position;
    }
}
