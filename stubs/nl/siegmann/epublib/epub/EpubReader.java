// Stand-in for epublib's EpubReader (not served here): reads an EPUB from its zip: the package
// document named by META-INF/container.xml, and the table of contents from the NCX that the
// package names (the spine's toc, or the manifest item of the NCX type), with hrefs made relative
// to the package document's folder, as epublib gives them.
package nl.siegmann.epublib.epub;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fills in only the package document's resource and the NCX table of contents, leaving the rest of
 * the Book empty, unlike epublib's EpubReader, whose readEpub also loads the book's metadata,
 * spine, guide and every resource of the archive into the Book.
 */
public class EpubReader {

    public Book readEpub(InputStream in) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (!entry.isDirectory()) {
                files.put(entry.getName(), zip.readAllBytes());
            }
        }
        Book book = new Book();
        try {
            Element rootfile = first(parse(files, "META-INF/container.xml"), "rootfile");
            String opfPath = rootfile == null ? null : rootfile.getAttribute("full-path");
            Document opf = parse(files, opfPath);
            if (opf == null) {
                return book;
            }
            book.setOpfResource(new Resource(opfPath));
            String opfDir = folder(opfPath);
            Element spine = first(opf, "spine");
            String tocId = spine == null ? "" : spine.getAttribute("toc");
            String ncxHref = null;
            for (Element item : elements(opf.getDocumentElement(), "item")) {
                if (item.getAttribute("id").equals(tocId)
                        || (ncxHref == null && "application/x-dtbncx+xml".equals(item.getAttribute("media-type")))) {
                    ncxHref = item.getAttribute("href");
                }
            }
            if (ncxHref == null) {
                return book;
            }
            String ncxPath = resolve(opfDir, decode(ncxHref));
            Document ncx = parse(files, ncxPath);
            Element navMap = ncx == null ? null : first(ncx, "navMap");
            if (navMap != null) {
                readNavPoints(navMap, folder(ncxPath), opfDir, book.getTableOfContents().getTocReferences());
            }
        } catch (Exception e) {
            throw new IOException("Cannot read the EPUB", e);
        }
        return book;
    }

    private static void readNavPoints(Element parent, String ncxDir, String opfDir, List<TOCReference> out) throws IOException {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"navPoint".equals(local(n))) {
                continue;
            }
            Element point = (Element) n;
            Element label = first(point, "text");
            Element content = first(point, "content");
            String src = content == null ? "" : decode(content.getAttribute("src"));
            String path = resolve(ncxDir, src);
            TOCReference ref = new TOCReference(label == null ? "" : label.getTextContent().trim(),
                    path.startsWith(opfDir) ? path.substring(opfDir.length()) : path);
            readNavPoints(point, ncxDir, opfDir, ref.getChildren());
            out.add(ref);
        }
    }

    private static String decode(String href) throws IOException {
        return URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
    }

    private static Document parse(Map<String, byte[]> files, String path) throws Exception {
        byte[] bytes = path == null ? null : files.get(path);
        if (bytes == null) {
            return null;
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static String local(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static Element first(Node root, String name) {
        List<Element> found = elements(root, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The elements of that local name under root, in document order. */
    private static List<Element> elements(Node root, String name) {
        List<Element> found = new ArrayList<>();
        collect(root, name, found);
        return found;
    }

    private static void collect(Node node, String name, List<Element> found) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (name.equals(local(n))) {
                    found.add((Element) n);
                }
                collect(n, name, found);
            }
        }
    }

    private static String folder(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash + 1);
    }

    /** Joins a relative href to a folder, folding "." and ".." segments. */
    private static String resolve(String dir, String href) {
        String[] parts = (dir + href).split("/");
        Deque<String> out = new ArrayDeque<>();
        for (String p : parts) {
            if (p.equals("..")) {
                out.pollLast();
            } else if (!p.isEmpty() && !p.equals(".")) {
                out.addLast(p);
            }
        }
        return String.join("/", out);
    }
}
