/*
 * Returns the main realtime service for the database URL in the "firebase_realtime_uri" string
 * resource. The comment, notification-status, profile and reading-progress listeners all get their
 * service here.
 */
package com.nortazo.orange.service;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.service.impl.FirebaseRealtimeServiceImpl;
import com.nortazo.orange.utils.LangUtils;

public class RealtimeServiceFactory {
    public static IFirebaseRealtimeService pickService() {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        return FirebaseRealtimeServiceImpl.getInstance(langUtils.getStringResourceByName("firebase_realtime_uri"));
    }
}
