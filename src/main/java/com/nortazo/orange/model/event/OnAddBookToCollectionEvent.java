/*
 * Holds a book id, a collection id and a cover URL, all set once by the constructor and read only
 * through getters.
 */
package com.nortazo.orange.model.event;

public class OnAddBookToCollectionEvent {

    private String bookId, collectionId, coverUrl;

    /**
     * Arguments go book, collection, cover; all three are String, so swapping them still compiles.
     */
    public OnAddBookToCollectionEvent(String bookId, String collectionId, String coverUrl) {
        this.bookId = bookId;
        this.collectionId = collectionId;
        this.coverUrl = coverUrl;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
