/*
 * Turns an EPUB's table of contents into a flat, ordered list of chapters for a book. The file is
 * read with epublib, and each toc reference is copied recursively into a Toc tree whose hrefs get
 * the package document's folder as a prefix and go through a percent escaper. That tree is then
 * flattened depth-first into Chapter objects. A non-epub extension or any exception yields an
 * empty list.
 */
package com.nortazo.orange.utils.ebook;

import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.toc.Toc;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.FilenameUtils;
import com.google.common.net.PercentEscaper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.commons.collections4.CollectionUtils;

public final class EpubUtils {

    public static List<Chapter> getLocalChapters(final String bookId, String bookpath) {
        try {
            final String extension = FilenameUtils.getExtension(bookpath);

            if (!"epub".equals(extension)) {
                return new ArrayList<>();
            }

            Book book;
            try (InputStream epubInputStream = new FileInputStream(bookpath)) {
                book = (new EpubReader()).readEpub(epubInputStream);
            }

            // The toc's hrefs are relative to the package document; the reader names resources from the archive's root.
            String opfHref = book.getOpfResource().getHref();
            // This keeps everything up to the last "/": "OEBPS/content.opf" gives "OEBPS/". A
            // package at the archive root has no "/", so lastIndexOf returns -1 and the prefix is
            // empty.
            String opfDir = opfHref.substring(0, opfHref.lastIndexOf('/') + 1);
            // One counter is shared by every recursion level, so weights number the entries 0, 1,
            // 2 in reading order.
            return buildChapters(bookId, browseTocs(book.getTableOfContents().getTocReferences(), opfDir), new AtomicInteger(0), 0);
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    private static List<Chapter> buildChapters(String bookId, final List<Toc> tocs, final AtomicInteger pos, final int depth) {
        List<Chapter> chapters = new LinkedList<>();
        for (int i = 0; i < tocs.size(); i++) {
            Toc toc = tocs.get(i);
            Chapter chapter = new Chapter();
            // The id depends only on the book id and the href, so two toc entries pointing at the
            // same href get the same id.
            chapter.setId(String.format("%s_%s", bookId, DataUtils.MD5Hash(toc.getHref())));
            chapter.setBookId(bookId);
            String leftpad = buildLeftPad(depth);
            chapter.setName(String.format("%s%s", leftpad, toc.getTitle()));
            chapter.setHref(toc.getHref());
            chapter.setWeight(pos.getAndIncrement());
            chapter.setTime(System.currentTimeMillis());
            chapters.add(chapter);

            if (CollectionUtils.isNotEmpty(toc.getChildren())) {
                // Children are appended right after their parent, giving pre-order: a parent at
                // weight 3 has its first child at weight 4.
                chapters.addAll(buildChapters(bookId, toc.getChildren(), pos, (depth + 1)));
            }
        }
        return chapters;
    }

    /**
     * Adds two tab characters per level, so depth 2 puts four tabs before the title and depth 0
     * puts none.
     */
    private static String buildLeftPad(int depth) {
        StringBuilder leftPad = new StringBuilder("");
        for (int i = 0; i < depth; i++) {
            leftPad.append("\t\t");
        }

        return leftPad.toString();
    }

    private static List<Toc> browseTocs(List<TOCReference> tocReferences, String opfDir) {
        List<Toc> tocs = new LinkedList<>();
        if (!CollectionUtils.isEmpty(tocReferences)) {
            for (TOCReference reference : tocReferences) {
                tocs.add(addTocChild(reference, opfDir));
            }
        }

        return tocs;
    }

    private static Toc addTocChild(TOCReference tocReference, String opfDir) {
        String title = tocReference.getTitle();
        Toc tocChild = new Toc();
        tocChild.setTitle(title);
        tocChild.setHref(encodeHref(opfDir + tocReference.getCompleteHref()));
        tocChild.setChildren(new LinkedList<>());

        if (CollectionUtils.isNotEmpty(tocReference.getChildren())) {
            for (TOCReference reference : tocReference.getChildren()) {
                Toc newChild = addTocChild(reference, opfDir);
                tocChild.getChildren().add(newChild);
            }
        }

        return tocChild;
    }

    private static String encodeHref(String href) {
        try {
            final String separator = "#";
            String path = href;
            String id = "";
            if (href.contains(separator)) {
                String[] parts = href.split(separator);
                path = parts[0];
                id = parts[1];
            }
            PercentEscaper percentEscaper = new PercentEscaper(
                    "-._~!$'()*,;&=@:+" + "/" + "?" + "%",
                    false);
            // Only the path part goes through the escaper, which leaves the listed characters and
            // letters and digits as they are; the fragment is appended without escaping.
            return percentEscaper.escape(path) + (href.contains(separator) ? separator : "") + id;
        } catch (Exception e) {
            // An href ending in "#" splits into a single part, so reading parts[1] throws and the
            // href is returned unchanged.
            return href;
        }
    }

}
