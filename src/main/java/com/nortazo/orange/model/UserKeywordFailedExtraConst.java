/*
 * Four whole string keys, each value equal to its constant's name.
 */
package com.nortazo.orange.model;

public final class UserKeywordFailedExtraConst {

    public static final String VERSION_CODE = "VERSION_CODE";
    public static final String DEVICE_INFO = "DEVICE_INFO";
    public static final String USER_INFO = "USER_INFO";
    public static final String FCM_TOKEN = "FCM_TOKEN";
}
