/*
 * Names seven string keys describing one backup: time, path, device, size, hash, account and file
 * id.
 */
package com.nortazo.orange.model;

public final class UserBackupExtraConst {

    public static final String BACKUP_TIME = "BACKUP_TIME";
    public static final String BACKUP_PATH = "BACKUP_PATH";
    public static final String BACKUP_DEVICE_NAME = "BACKUP_DEVICE_NAME";
    public static final String BACKUP_SIZE = "BACKUP_SIZE";
    public static final String BACKUP_FILE_HASH = "BACKUP_FILE_HASH";
    /**
     * Shares its value with UserRestoreExtraConst.GOOGLE_ACC_ID.
     */
    public static final String GOOGLE_ACC_ID = "GOOGLE_ACC_ID";
    public static final String BACKUP_FILE_ID = "BACKUP_FILE_ID";
}
