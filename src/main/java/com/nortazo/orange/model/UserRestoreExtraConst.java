/*
 * Four string keys naming one restore; GOOGLE_ACC_ID equals the value in UserBackupExtraConst.
 */
package com.nortazo.orange.model;

public final class UserRestoreExtraConst {

    public static final String RESTORE_TIME = "RESTORE_TIME";
    public static final String RESTORE_DEVICE_NAME = "RESTORE_DEVICE_NAME";
    public static final String GOOGLE_ACC_ID = "GOOGLE_ACC_ID";
    public static final String RESTORE_FILE_ID = "RESTORE_FILE_ID";
}
