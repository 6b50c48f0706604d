/*
 * Carries one report's fields through plain getters and setters. Setters store references as
 * given, with no checks, so the lists and maps passed in stay shared with the caller.
 */
package com.nortazo.orange.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An error report or a book request. Reports are equal when their ids are equal.
 */
public class ErrorReport implements Serializable {
    private String id;
    private String bookId;
    private ErrorReportTypeEnum type;
    private String content;
    private User user;
    private Map<String, Object> extras;
    /**
     * Admin comments are themselves ErrorReport objects, so each nested comment uses the same
     * id-only equality as its parent report.
     */
    private List<ErrorReport> adminComments;
    private Long time;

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

    public ErrorReportTypeEnum getType() {
        return type;
    }

    public void setType(ErrorReportTypeEnum type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public List<ErrorReport> getAdminComments() {
        return adminComments;
    }

    public void setAdminComments(List<ErrorReport> adminComments) {
        this.adminComments = adminComments;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps a subclass instance from equalling
        // a plain ErrorReport, so equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        ErrorReport that = (ErrorReport) o;
        // Only id is compared: type, content, user and time play no part. Two reports whose ids
        // are both null are equal, because Objects.equals treats two nulls as equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone so the hash agrees with equals. Every report with a null id gets the
        // same hash value.
        return Objects.hash(id);
    }
}
