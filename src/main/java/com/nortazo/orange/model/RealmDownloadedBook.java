package com.nortazo.orange.model;

/**
 * A book downloaded to this device: the book as JSON, its status and the bytes its files take.
 */
public class RealmDownloadedBook {
    private String id;
    private String bookData;
    private String status;
    private long totalSize;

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
