package com.nortazo.orange.model;

import java.util.List;

/**
 * One page of rows: page is 0-based, total counts every row that matched.
 */
public class Page<T> {
    private List<T> rows;
    private int page;
    private int pageSize;
    private long total;

    public Page(List<T> rows, int page, int pageSize, long total) {
        this.rows = rows;
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public List<T> getRows() {
        return rows;
    }

    public long getTotal() {
        return total;
    }
}
