/*
 * Carries only a book id, serializable, with a getter and setter.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

public class BookHighlight implements Serializable {
    private String bookId;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
