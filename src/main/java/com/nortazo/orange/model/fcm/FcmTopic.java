package com.nortazo.orange.model.fcm;

/**
 * 用于FCM msg租Topic
 */
public enum FcmTopic {

    /**
     * 神域的topic，用于向所有用户推topic
     */
    all;

    }
