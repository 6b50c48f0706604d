/*
 * Chooses the chapter extractor by file extension: EPUB and PDF each have their own, and any other
 * extension yields an empty list.
 */
package com.nortazo.orange.utils.ebook;

import android.content.Context;

import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.utils.FilenameUtils;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.util.ArrayList;
import java.util.List;

public class TocUtils {

    public static List<Chapter> getLocalChapters(final Context context, final String bookId, String bookpath) {
        final String extension = FilenameUtils.getExtension(bookpath);
        if ("epub".equals(extension)) {
            return EpubUtils.getLocalChapters(bookId, bookpath);
        } else if ("pdf".equals(extension)) {
            // PdfBox on Android needs its resource loader initialised with a context before any
            // document is loaded.
            PDFBoxResourceLoader.init(context);
            return PdfUtils.getLocalChapters(bookId, bookpath);
        }
        return new ArrayList<>();
    }

}
