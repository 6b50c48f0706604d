/*
 * The fixed set of action names. The last one, by its own note, asks the client to clear its realm
 * and shared preference caches.
 */
package com.nortazo.orange.model.fcm;

public enum ActionEnum {

    OPEN_BOOK,

    OPEN_AUTHOR,

    OPEN_CATEGORY,

    OPEN_COLLECTION,

    OPEN_ERROR_REPORT,

    OPEN_COMMENT_DETAIL,

    /**
     * 通知客户端清理本地数据缓存<p>
     * - realm<p>
     * - shared preference
     */
    CLEAN_LOCAL_CACHE;

}
