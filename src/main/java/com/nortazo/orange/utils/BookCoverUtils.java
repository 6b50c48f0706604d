/*
 * Chooses a book's cover image. Offline books with a local cover file use that path, and poem
 * books use the configured poem image. Other books use the cover's URL, or an empty string when
 * there is no cover. getCoverUrlOnline applies the same rules without the local-file step.
 */
package com.nortazo.orange.utils;

import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.File;
import com.nortazo.orange.service.ConfigCacheService;

import org.apache.commons.lang3.StringUtils;

public final class BookCoverUtils {

    public static String getCoverUrl(Book book) {
        if (book.isOffline()) {
            File file = book.getCover();
            if (file != null && StringUtils.isNotBlank(file.getLocalFile())) {
                return file.getLocalFile();
            }
        }
        if (BookType.poem == book.getBookType()) {
            return ConfigCacheService.getSettingPoemImageUrl();
        }
        if (book.getCover() != null) {
            return book.getCover().getUrl();
        }
        return "";
    }

    public static String getCoverUrlOnline(Book book) {
        if (BookType.poem == book.getBookType()) {
            return ConfigCacheService.getSettingPoemImageUrl();
        }
        if (book.getCover() != null) {
            return book.getCover().getUrl();
        }
        return "";
    }
}
