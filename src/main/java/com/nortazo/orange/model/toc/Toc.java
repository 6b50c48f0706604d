package com.nortazo.orange.model.toc;

import java.util.List;

/**
 * An entry of a book file's table of contents (EPUB or PDF); page is the PDF page it points to.
 */
public class Toc {
    private String title;
    private String href;
    private Integer page;
    private List<Toc> children;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public List<Toc> getChildren() {
        return children;
    }

    public void setChildren(List<Toc> children) {
        this.children = children;
    }
}
