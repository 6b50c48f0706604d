package com.nortazo.orange.model;

/**
 * A downloaded book: the book as JSON, its size on this device and its status ("DOWNLOADED").
 */
public class RealmDownloadedBook {
    private String id;
    private String bookData;
    private long totalSize;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookData() {
        return bookData;
    }

    public void setBookData(String bookData) {
        this.bookData = bookData;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
