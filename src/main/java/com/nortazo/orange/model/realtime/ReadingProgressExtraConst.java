/*
 * Key names for the extra map of a reading-progress record. They cover book, author and device
 * details, the media type, and the file and chapter ids that mark the position reached.
 */
package com.nortazo.orange.model.realtime;

public final class ReadingProgressExtraConst {

    public static final String BOOK_NAME = "BOOK_NAME";
    public static final String BOOK_TYPE = "BOOK_TYPE";

    public static final String AUTHOR_NAME = "AUTHOR_NAME";
    public static final String DEVICE_NAME = "DEVICE_NAME";
    /**
     * 媒体文件类型<p>
     * epub、cbz<p>
     * audiobook
     */
    public static final String MEDIA_TYPE = "MEDIA_TYPE";
    public static final String FILE_NUM_ID = "FILE_NUM_ID";
    public static final String CHAPTER_ID = "CHAPTER_ID";

}
