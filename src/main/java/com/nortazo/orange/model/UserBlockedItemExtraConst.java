/*
 * Two key names for a blocked item's user photo and name.
 */
package com.nortazo.orange.model;

public class UserBlockedItemExtraConst {

    public static final String USER_PHOTO = "USER_PHOTO";
    public static final String USER_NAME = "USER_NAME";
}
