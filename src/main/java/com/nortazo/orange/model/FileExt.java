/*
 * Maps book file formats to media types, and picks the constant for a format name and book type.
 */
package com.nortazo.orange.model;

import java.util.Arrays;
import java.util.List;

public enum FileExt {
    pdf("application/pdf"),
    epub("application/epub+zip"),
    json("application/audiobook+json"),
    comic_json("application/divina+json");

    FileExt(String mediaType) {
        this.mediaType = mediaType;
    }

    private String mediaType;

    public String getMediaType() {
        return mediaType;
    }

    /**
     * Returns epub, pdf and json; comic_json is left out.
     */
    public static List<String> supportFormats() {
        return Arrays.asList(epub.name(), pdf.name(), json.name());
    }

    public static FileExt from(String format, BookType bookType) {
        if (BookType.comic == bookType) return comic_json;
        // Throws for a null or unmatched format name.
        return FileExt.valueOf(format);
    }
}
