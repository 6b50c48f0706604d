/*
 * Deletes stored table-of-contents entries (keys with prefix "TOC_DATA_") older than a given time,
 * using StateRepository on a separate thread.
 */
package com.nortazo.orange.service;

import android.util.Log;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.repository.StateRepository;

public class LocalTocService {

    private static final LocalTocService INSTANCE = new LocalTocService();

    public static LocalTocService getInstance() {
        return INSTANCE;
    }

    public void cleanBeforeTime(final long deleteBeforeTime) {
        try {
            // Returns at once without waiting. Errors inside the thread are only logged, and the
            // outer catch covers a failure to start the thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new StateRepository(MyApplication.getAppContext().getApplicationContext())
                                .deleteBeforeTime("TOC_DATA_", deleteBeforeTime);
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

}
