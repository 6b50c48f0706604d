/*
 * Holds one book id as an entry of a collection's book list, serializable, with a getter and
 * setter.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

public class CollectionBook implements Serializable {
    private String bookId;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
