/*
 * A mutable tree node whose children are themselves Toc entries, so a walk over the table of
 * contents recurses through getChildren.
 */
package com.nortazo.orange.model.webpub;

import java.util.List;

/**
 * An entry of the manifest's table of contents; chapterId ties it to the book's chapter.
 */
public class Toc {
    private String href;
    private String title;
    /**
     * Nothing here sets a default, so a leaf may hold null rather than an empty list; check before
     * iterating.
     */
    private List<Toc> children;
    private String chapterId;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Toc> getChildren() {
        return children;
    }

    public void setChildren(List<Toc> children) {
        this.children = children;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }
}
