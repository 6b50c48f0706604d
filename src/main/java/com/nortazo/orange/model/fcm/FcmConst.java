/*
 * The string keys agreed on for message data. One ACTION key sits directly under the data section.
 * A group of id keys names the target, and a message should carry only one of them; each key's
 * string value is the same as its constant name.
 */
package com.nortazo.orange.model.fcm;

/**
 * 约定型常量
 */
public class FcmConst {

    /**
     * 固定字段，用于与firebase console对应<p>
     * 请fcm服务用这个key值，直接挂在data段下
     */
    public static final String ACTION = "ACTION";

    /**
     * 神域以下ID字段，只能为以下任一
     */
    public static final String BOOK_ID = "BOOK_ID";
    public static final String AUTHOR_ID = "AUTHOR_ID";
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String COLLECTION_ID = "COLLECTION_ID";
    /**
     * 错书汇报
     */
    public static final String ERROR_REPORT_ID = "ERROR_REPORT_ID";
    public static final String COMMENT_ID = "COMMENT_ID";
}
