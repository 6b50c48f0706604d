/*
 * Returns the suggestion realtime service for the database URL held in the
 * "firebase_realtime_suggestion_uri" string resource, looked up through MainActivity's current
 * instance.
 */
package com.nortazo.orange.service;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.service.impl.FirebaseRealtimeSuggestionServiceImpl;
import com.nortazo.orange.utils.LangUtils;

public class RealtimeSuggestionServiceFactory {
    public static IFirebaseRealtimeSuggestionService pickService() {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        return FirebaseRealtimeSuggestionServiceImpl.getInstance(langUtils.getStringResourceByName("firebase_realtime_suggestion_uri"));
    }
}
