package com.nortazo.orange.model.download;

import com.nortazo.orange.model.BookType;

/**
 * One entry of the SETTING_ENABLE_BOOK_DOWNLOADED setting: whether books of a type may be
 * downloaded.
 */
public class DownloadConfigItem {
    private BookType type;
    private boolean enable;

    public BookType getType() {
        return type;
    }

    public boolean isEnable() {
        return enable;
    }
}
