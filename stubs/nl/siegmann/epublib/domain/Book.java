// Stand-in for epublib's Book (not served here): an EPUB as far as its table of contents.
package nl.siegmann.epublib.domain;

public class Book {
    private final TableOfContents tableOfContents = new TableOfContents();

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }
}
