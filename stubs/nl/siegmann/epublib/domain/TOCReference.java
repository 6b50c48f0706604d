// Stand-in for epublib's TOCReference (not served here): one entry of the table of contents, its
// title, the href of its resource (relative to the package document) with the fragment, and its
// children.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class TOCReference {
    private final String title;
    private final String completeHref;
    private final List<TOCReference> children = new ArrayList<>();

    public TOCReference(String title, String completeHref) {
        this.title = title;
        this.completeHref = completeHref;
    }

    public String getTitle() {
        return title;
    }

    public String getCompleteHref() {
        return completeHref;
    }

    public List<TOCReference> getChildren() {
        return children;
    }
}
