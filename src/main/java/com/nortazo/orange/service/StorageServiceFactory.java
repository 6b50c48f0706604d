/*
 * Builds the storage service from the firebase_storage_uri string resource, which is read through
 * MainActivity.mainActivityInstance.
 */
package com.nortazo.orange.service;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.service.impl.FirebaseStorageServiceImpl;
import com.nortazo.orange.utils.LangUtils;

public class StorageServiceFactory {
    public static IFirebaseStorageService pickService() {
        return FirebaseStorageServiceImpl.getInstance(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("firebase_storage_uri"));
    }
}
