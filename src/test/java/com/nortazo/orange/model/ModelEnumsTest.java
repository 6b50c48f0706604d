/*
 * Checks the model enums' lookups. FileExt.from maps a format to an extension but gives comic_json
 * for a comic even when the format is pdf, and rejects an unknown format with
 * IllegalArgumentException. BookSource.of finds a source by domain and returns null for a domain
 * it does not know.
 */
package com.nortazo.orange.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ModelEnumsTest {
    @Test
    public void fileExtFollowsFormatExceptForComics() {
        assertEquals(FileExt.epub, FileExt.from("epub", BookType.epub));
        assertEquals(FileExt.comic_json, FileExt.from("pdf", BookType.comic));
        assertEquals("application/pdf", FileExt.pdf.getMediaType());
    }

    @Test(expected = IllegalArgumentException.class)
    public void fileExtRefusesAnUnknownFormat() {
        FileExt.from("docx", BookType.epub);
    }

    @Test
    public void bookSourceIsFoundByDomain() {
        assertEquals(BookSource.isach, BookSource.of("isach.info"));
        assertEquals(BookSource.manual, BookSource.of(""));
        assertNull(BookSource.of("example.org"));
    }
}
