/*
 * An event object that carries one book id, set once in the constructor and read back through its
 * getter.
 */
package com.nortazo.orange.model.event.realmtime;

public class OnDeleteRealtimeReadingProgressEvent {

    private String bookId;

    public OnDeleteRealtimeReadingProgressEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }


}
