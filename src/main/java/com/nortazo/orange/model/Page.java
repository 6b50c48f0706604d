package com.nortazo.orange.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of rows. last is the cursor of the store the rows came from (a Firestore
 * DocumentSnapshot, for example), handed back to fetch the next page; getLast returns it as the
 * caller's type.
 */
public class Page<T> {
    private List<T> rows = new ArrayList<>();
    private int page;
    private int pageSize;
    private long total;
    private Object last;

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

    public void setLast(Object last) {
        this.last = last;
    }

    @SuppressWarnings("unchecked")
    public <S> S getLast() {
        return (S) last;
    }
}
