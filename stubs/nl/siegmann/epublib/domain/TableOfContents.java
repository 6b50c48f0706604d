// Stand-in for epublib's TableOfContents (not served here): the top entries of a book's table of
// contents.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class TableOfContents {
    private final List<TOCReference> tocReferences = new ArrayList<>();

    public List<TOCReference> getTocReferences() {
        return tocReferences;
    }
}
