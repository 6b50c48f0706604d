/*
 * Clears the Firestore local persistence at most once every CLEAN_CACHE_INTERVAL_IN_DAYS days,
 * keeping the time of the last clean in a StateRepository entry. The first call only records the
 * current time. Later calls clear once more than Const.ONE_DAY * 2 has passed since that time,
 * then store the new time. The whole check runs on a new thread, so runCheck returns at once.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.orange.Const;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;

public class CacheCleanerFirestoreService {
    public static final int CLEAN_CACHE_INTERVAL_IN_DAYS = 2;

    private Context context;

    public CacheCleanerFirestoreService(Context context) {
        this.context = context;
    }

    public void runCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(context.getApplicationContext());
                    long currentTimeMillis = System.currentTimeMillis();
                    if (stateRepository.isExists("LAST_CLEAN_DATA_TIME_FIRESTORE")) {
                        // A stored value that is not a number throws NumberFormatException here,
                        // which the outer catch logs, and nothing is cleared.
                        long lastCleanDataTime = Long.valueOf(stateRepository.getValueById("LAST_CLEAN_DATA_TIME_FIRESTORE")) ;

                        // Example: last clean at time T and now T plus three days; the difference
                        // exceeds two days, so persistence is cleared.
                        if (currentTimeMillis - lastCleanDataTime > Const.ONE_DAY * CLEAN_CACHE_INTERVAL_IN_DAYS) {
                            try {
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).clearPersistence();
                                // The time is saved only after clearPersistence returns normally.
                                // If clearing throws, the old time stays and the next call tries
                                // again.
                                stateRepository.save(new RealmState("LAST_CLEAN_DATA_TIME_FIRESTORE", String.valueOf(currentTimeMillis)));
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    } else {
                        stateRepository.save(new RealmState("LAST_CLEAN_DATA_TIME_FIRESTORE", String.valueOf(currentTimeMillis)));
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }
}
