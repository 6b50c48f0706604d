/*
 * Returns the keyword realtime service for the database URL held in the
 * "firebase_realtime_keyword_uri" string resource, looked up through MainActivity's current
 * instance.
 */
package com.nortazo.orange.service;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.service.impl.FirebaseRealtimeKeywordServiceImpl;
import com.nortazo.orange.utils.LangUtils;

public class RealtimeKeywordServiceFactory {
    public static IFirebaseRealtimeKeywordService pickService() {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        return FirebaseRealtimeKeywordServiceImpl.getInstance(langUtils.getStringResourceByName("firebase_realtime_keyword_uri"));
    }
}
