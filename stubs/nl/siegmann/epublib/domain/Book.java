// Stand-in for epublib's Book (not served here): an EPUB as far as its package document and table
// of contents.
package nl.siegmann.epublib.domain;

public class Book {
    private final TableOfContents tableOfContents = new TableOfContents();
    private Resource opfResource;

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }

    public Resource getOpfResource() {
        return opfResource;
    }

    public void setOpfResource(Resource opfResource) {
        this.opfResource = opfResource;
    }
}
