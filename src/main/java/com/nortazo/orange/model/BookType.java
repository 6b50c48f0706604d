/*
 * Kinds of book, with three static lists that classify them: which can be downloaded, which have
 * chapters spread over several files, and which do not get chapter sizes calculated. Each
 * predicate is a contains check, so a null or unlisted type returns false.
 */
package com.nortazo.orange.model;

import java.util.Arrays;
import java.util.List;

public enum BookType {
    epub,
    pdf,
    story_epub,
    summary_epub,
    audio,
    comic,
    poem,
    quotations,
    ;

    private static List<BookType> downloadableTypes = Arrays.asList(epub, pdf, story_epub, summary_epub, poem);
    private static List<BookType> multipleFilesChapter = Arrays.asList(audio, comic);
    private static List<BookType> notCalcSizeChapter = Arrays.asList(audio, comic);

    public static boolean supportDownload(BookType type) {
        return downloadableTypes.contains(type);
    }

    public static boolean hasMultipleChapters(BookType type) {
        return multipleFilesChapter.contains(type);
    }

    public static boolean canNotCalcSizeChapter(BookType type) {
        return notCalcSizeChapter.contains(type);
    }
}
