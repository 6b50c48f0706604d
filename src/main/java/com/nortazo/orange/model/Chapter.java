/*
 * Carries one chapter's ids, name, href, ordering weight, time values, file and flags, with plain
 * accessors. Equality and hashing depend on id alone, so bookId plays no part in them.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Chapters are equal when their ids are equal. first, last and lastOpened are list flags set by
 * the table of contents.
 */
public class Chapter implements Serializable {
    private String id;
    /**
     * Not part of equals, so chapters with the same id under two different book ids are equal.
     */
    private String bookId;
    private String name;
    private String href;
    /**
     * Boxed Integer, null until set.
     */
    private Integer weight;
    /**
     * time and duration are Long while startTime is Integer; this class sets no units for any of
     * them.
     */
    private Long time;
    private Long duration;
    private Integer startTime;
    /**
     * The model package's File type.
     */
    private File chapterFile;
    /**
     * All four flags start false.
     */
    private boolean offline;
    private boolean first;
    private boolean last;
    private boolean lastOpened;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Integer getStartTime() {
        return startTime;
    }

    public void setStartTime(Integer startTime) {
        this.startTime = startTime;
    }

    public File getChapterFile() {
        return chapterFile;
    }

    public void setChapterFile(File chapterFile) {
        this.chapterFile = chapterFile;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public boolean isLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(boolean lastOpened) {
        this.lastOpened = lastOpened;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals a Chapter.
        if (o == null || getClass() != o.getClass()) return false;
        Chapter chapter = (Chapter) o;
        // Compares ids only; two chapters with null ids are equal.
        return Objects.equals(id, chapter.id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals.
        return Objects.hash(id);
    }
}
