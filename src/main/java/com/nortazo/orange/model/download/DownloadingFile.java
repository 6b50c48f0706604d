/*
 * Mutable, serializable description of one file download: ids of the file, book and chapter, a
 * name, status text, a note, total and downloaded sizes, three data strings and a time. fromRealm
 * builds one by copying every field from a RealmDownloadingFile, which itself extends this class.
 * equals and hashCode use id alone.
 */
package com.nortazo.orange.model.download;

import java.io.Serializable;
import java.util.Objects;

/**
 * The in-memory copy of a RealmDownloadingFile that the download worker and lists use. Entries
 * are equal when their ids are equal.
 */
public class DownloadingFile implements Serializable {
    private String id;
    private String fileId;
    private String bookId;
    private String chapterId;
    private String fileName;
    private String status;
    private String note;
    /**
     * fileSize is a boxed Long and may be null, while downloadSize is a primitive that starts at
     * 0, so an entry can have an unknown total but always has a downloaded count.
     */
    private Long fileSize;
    private long downloadSize;
    private String bookData;
    private String chapterData;
    private String fileData;
    /**
     * Primitive as well, so an unset time reads as 0.
     */
    private long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getBookData() {
        return bookData;
    }

    public void setBookData(String bookData) {
        this.bookData = bookData;
    }

    public String getChapterData() {
        return chapterData;
    }

    public void setChapterData(String chapterData) {
        this.chapterData = chapterData;
    }

    public String getFileData() {
        return fileData;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Copies field by field into a fresh DownloadingFile; a null argument throws
     * NullPointerException at the first getter call. Strings and boxed Longs are immutable, so
     * sharing them does not tie the copy to its source.
     */
    public static DownloadingFile fromRealm(RealmDownloadingFile realm) {
        DownloadingFile result = new DownloadingFile();
        result.id = realm.getId();
        result.fileId = realm.getFileId();
        result.bookId = realm.getBookId();
        result.chapterId = realm.getChapterId();
        result.fileName = realm.getFileName();
        result.status = realm.getStatus();
        result.note = realm.getNote();
        // A null size from the source is stored as is, since both sides are Long and nothing is
        // unboxed.
        result.fileSize = realm.getFileSize();
        result.downloadSize = realm.getDownloadSize();
        result.bookData = realm.getBookData();
        result.chapterData = realm.getChapterData();
        result.fileData = realm.getFileData();
        result.time = realm.getTime();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a copy made by fromRealm never equals its
        // RealmDownloadingFile source, even with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        DownloadingFile that = (DownloadingFile) o;
        // Two entries with null ids count as equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
