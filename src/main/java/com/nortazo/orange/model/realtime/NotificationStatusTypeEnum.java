/*
 * Three notification categories: system, the user's own actions, and activity of related people.
 */
package com.nortazo.orange.model.realtime;

/**
 * 通知类型
 */
public enum NotificationStatusTypeEnum {

    /**
     * 前端通知
     */
    SYSTEM,

    /**
     * 用户个人操作通知
     */
    MYSELF,

    /**
     * 与我相关人员的动态通知
     */
    ACTIVITY,
    ;


}
