/*
 * Pairs a book id with a file path string; both are set once by the constructor and exposed only
 * through getters.
 */
package com.nortazo.orange.model.event;

public class OnOpenBookFailedEvent {
    private String bookId;
    private String filePath;

    public OnOpenBookFailedEvent(String bookId, String filePath) {
        this.bookId = bookId;
        this.filePath = filePath;
    }

    public String getBookId() {
        return bookId;
    }

    public String getFilePath() {
        return filePath;
    }
}
