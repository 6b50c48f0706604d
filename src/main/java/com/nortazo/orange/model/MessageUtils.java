/*
 * Builds android.os.Message objects whose what field carries a result code: SUCCESS 0, FAIL 1 or
 * OTHER 2.
 */
package com.nortazo.orange.model;

import android.os.Message;

/**
 * A class of message utils.
 */
public class MessageUtils {

    public static final int SUCCESS = 0;

    public static final int FAIL = 1;

    public static final int OTHER = 2;

    /**
     * Sets what to the caller's code as given, without forcing it to FAIL.
     */
    public static Message failedMessage(int what) {
        Message message = new Message();
        message.what = what;
        return message;
    }

    public static Message successMessage() {
        Message message = new Message();
        message.what = SUCCESS;
        return message;
    }
}
