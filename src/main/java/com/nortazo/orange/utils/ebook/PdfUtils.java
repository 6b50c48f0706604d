/*
 * Builds a book's chapter list from a PDF's outline, read with PdfBox. Bookmarks are walked
 * recursively into a Toc tree whose hrefs name a page number. That tree is flattened depth-first
 * into Chapter objects using the same id, indentation and weight scheme as the EPUB code. A file
 * without an outline gives an empty list, as do a non-pdf extension and any exception.
 */
package com.nortazo.orange.utils.ebook;

import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.toc.Toc;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.FilenameUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentCatalog;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;

public final class PdfUtils {

    public static List<Chapter> getLocalChapters(String bookId, String bookpath) {
        try {
            final String extension = FilenameUtils.getExtension(bookpath);

            if (!"pdf".equals(extension)) {
                return new ArrayList<>();
            }
            List<Chapter> chapters = new LinkedList<>();
            PDDocument pdDocument = PDDocument.load(new File(bookpath));
            try {
                PDDocumentCatalog pdCatalog = pdDocument.getDocumentCatalog();
                PDDocumentOutline pdOutline = pdCatalog.getDocumentOutline();
                if (pdOutline != null) {
                    chapters = buildChapters(bookId, browseTocs(pdDocument, pdOutline, 0), new AtomicInteger(0), 0);
                }
            } finally {
                if (pdDocument != null) {
                    // Closing in finally releases the document whether or not walking the outline
                    // throws; the chapters are fully built before this runs.
                    pdDocument.close();
                }
            }

            return chapters;
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    private static List<Chapter> buildChapters(String bookId, final List<Toc> tocs, final AtomicInteger pos, final int depth) {
        List<Chapter> chapters = new LinkedList<>();
        for (int i = 0; i < tocs.size(); i++) {
            Toc toc = tocs.get(i);
            Chapter chapter = new Chapter();
            chapter.setId(String.format("%s_%s", bookId, DataUtils.MD5Hash(toc.getHref())));
            chapter.setBookId(bookId);
            String leftpad = buildLeftPad(depth);
            chapter.setName(String.format("%s%s", leftpad, toc.getTitle()));
            chapter.setHref(toc.getHref());
            // The shared counter numbers chapters 0, 1, 2 across all levels in pre-order, so a
            // parent at weight 5 has its first child at 6.
            chapter.setWeight(pos.getAndIncrement());
            chapter.setTime(System.currentTimeMillis());
            chapters.add(chapter);

            if (CollectionUtils.isNotEmpty(toc.getChildren())) {
                chapters.addAll(buildChapters(bookId, toc.getChildren(), pos, (depth + 1)));
            }
        }
        return chapters;
    }

    private static String buildLeftPad(int depth) {
        StringBuilder leftPad = new StringBuilder("");
        for (int i = 0; i < depth; i++) {
            leftPad.append("\t\t");
        }

        return leftPad.toString();
    }


    private static List<Toc> browseTocs(PDDocument pdDocument, PDOutlineNode bookmark, Integer level)
            throws IOException {

        int pageNr = 0;
        List<Toc> tocs = new LinkedList<>();
        String title;
        PDOutlineItem current = bookmark.getFirstChild();
        PDPage pdPageDestination;

        while (current != null) {
            // find the 1-based page number the bookmark points to
            Iterator<PDPage> pages = pdDocument.getDocumentCatalog().getPages().iterator();
            pageNr = 1;
            while (pages.hasNext()) {
                PDPage pdPage = pages.next();
                pdPageDestination = current.findDestinationPage(pdDocument);

                if (pdPage.equals(pdPageDestination)) {
                    break;
                } else {
                    // If no page matches, the count ends one past the last page: in a 10-page
                    // file, that bookmark gets page 11.
                    pageNr++;
                }
            }
            Toc toc = new Toc();
            title = current.getTitle();
            toc.setTitle(title);
            // The href always names "publication.pdf" plus the page, for example
            // "publication.pdf#page=3", whatever the file on disk is called.
            toc.setHref(String.format("publication.pdf#page=" + pageNr));
            toc.setPage(pageNr);
            // Each bookmark's children are collected before moving on to its next sibling; level
            // grows with depth but is only passed on to the next call.
            toc.setChildren(browseTocs(pdDocument, current, level + 1));
            tocs.add(toc);
            current = current.getNextSibling();
        }

        return tocs;
    }


}
