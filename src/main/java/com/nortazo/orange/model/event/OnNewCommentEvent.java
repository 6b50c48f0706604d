/*
 * Carries an optional book id; the no-argument constructor leaves getBookId returning null.
 */
package com.nortazo.orange.model.event;

public class OnNewCommentEvent {
    private String bookId;

    public OnNewCommentEvent() {
    }

    public OnNewCommentEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
