/*
 * Areas of user data whose changes the client uploads once each update finishes, from bookshelf
 * through blocked list.
 */
package com.nortazo.orange.model.realtime;

/**
 * 前端更新的实时动作
 */
public enum UserdataStatusActionEnum {
    /**
     * 更新完后后前端上传一次
     */
    BOOKSHELF,
    MY_COLLECTION,
    FAVOURITE_COLLECTION,
    FAVOURITE_QUOTATION,
    MY_USERDETAIL,
    MY_COMMENT,
    MY_COMMENT_BOOKMARK,
    BLOCKED_LIST,
    ;
}
