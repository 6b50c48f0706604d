// Stand-in for epublib's Resource (not served here): a file of the EPUB, named by its href (the
// package document's is its path from the archive's root).
package nl.siegmann.epublib.domain;

public class Resource {
    private final String href;

    public Resource(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }
}
