package com.nortazo.orange.model;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of rows. last is the Firestore document that the page ended on, handed back to fetch
 * the next page.
 */
public class Page<T> {
    private List<T> rows = new ArrayList<>();
    private int page;
    private int pageSize;
    private long total;
    private DocumentSnapshot last;

    public Page(int page, int pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }

    public Page(List<T> rows, int page, int pageSize, long total) {
        this.rows = rows;
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public List<T> getRows() {
        return rows;
    }

    public void setRows(List<T> rows) {
        this.rows = rows;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setLast(DocumentSnapshot last) {
        this.last = last;
    }

    public DocumentSnapshot getLast() {
        return last;
    }
}
