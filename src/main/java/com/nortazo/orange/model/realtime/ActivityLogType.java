/*
 * The kinds of activity log entry, covering reactions to comments and liking a collection.
 */
package com.nortazo.orange.model.realtime;

public enum ActivityLogType {

    /**
     * 喜欢评论
     */
    LIKE,
    /**
     * 回复评论
     */
    REPLY,
    /**
     * 取消喜欢
     */
    UNLIKE,
    /**
     * 新建评论
     */
    BOOKMARK,

    /**
     * 喜欢书单
     */
    LIKE_COLLECTION;
}
