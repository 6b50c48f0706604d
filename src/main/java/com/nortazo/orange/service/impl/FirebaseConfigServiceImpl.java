/*
 * Loads Firebase Remote Config once per process and blocks until the fetched values are active. It
 * exposes three keys: one as a plain string, one as a map from app version to a flag, and one as a
 * parsed JSON map. The static block runs init when the class loads. Init sets the fetch limits,
 * fetches and activates, and waits for initialization. Only on its first success does it set the
 * shared initialized flag and register a real-time update listener. Each getter reruns init while
 * that flag is false, then reads the active value, and turns any failure into
 * IMaintenanceException.
 */
package com.nortazo.orange.service.impl;

import android.util.Log;

import com.nortazo.orange.exception.IMaintenanceException;
import com.nortazo.orange.model.FilterCopyrightCondition;
import com.nortazo.orange.model.event.OnUpdateRemoteConfigEvent;
import com.nortazo.orange.service.IFirebaseConfigService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FirebaseConfigServiceImpl implements IFirebaseConfigService {
    public static final String COMMON_CONFIG = "common_config";
    public static final String MAX_AD_CONTENT_RATING = "max_ad_content_rating";
    public static final String FILTER_COPYRIGHT_CONDITION = "filter_copyright_condition";
    /**
     * 10800 seconds is three hours; a fetch within that time of the previous one is served from
     * the cached values.
     */
    public static final int MINIMUM_FETCH_INTERVAL_IN_SECONDS = 10800;
    public static final int FETCH_TIMEOUT_IN_SECONDS = 60;
    /**
     * The static init, every getter and the update listener all share this field.
     */
    public static FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Becomes true only after a run of init gets past the fetch and initialization waits, and
     * nothing sets it back to false.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    static {
        // Runs on the thread that first loads the class and blocks it during the fetch and the
        // initialization wait. Init logs its own failures, so loading the class does not fail
        // because of them.
        init();
    }

    private static void init() {
        try {
            // The field is assigned before any blocking step. If a later step fails, it stays
            // non-null and the getters call init again until it completes.
            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(MINIMUM_FETCH_INTERVAL_IN_SECONDS)
                    .setFetchTimeoutInSeconds(FETCH_TIMEOUT_IN_SECONDS)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            Task<Boolean> activateTask = firebaseRemoteConfig.fetchAndActivate();
            // A failed fetch throws here, which skips the flag and the listener, so a later getter
            // retries the whole sequence.
            Tasks.await(activateTask);
            Task<Void> initializationTask = firebaseRemoteConfig.ensureInitialized();
            Tasks.await(initializationTask);
            // Of the runs that reach this point, only the first sets the flag and goes on to
            // register the listener, so at most one listener is added.
            if (!initialized.compareAndSet(false, true)) {
                return;
            }
            firebaseRemoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
                @Override
                public void onUpdate(ConfigUpdate configUpdate) {
                    try {
                        // A pushed update only signals that new values exist, so they are fetched
                        // and activated before subscribers are told which keys changed.
                        Task<Boolean> activateTask = firebaseRemoteConfig.fetchAndActivate();
                        Tasks.await(activateTask);
                        EventBusUtils.post(new OnUpdateRemoteConfigEvent(configUpdate.getUpdatedKeys()));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }

                @Override
                public void onError(FirebaseRemoteConfigException e) {
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public String getMaxAdContentRating() throws IMaintenanceException {
        try {
            // This re-runs init until an earlier run has completed.
            if (null == firebaseRemoteConfig || !initialized.get()) {
                init();
            }
            // If the retried init failed again, this still reads whatever values the instance
            // holds. Only a null instance makes it throw.
            return firebaseRemoteConfig.getString(MAX_AD_CONTENT_RATING);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            throw new IMaintenanceException(e);
        }
    }

    @Override
    public Map<String, Boolean> getFilterCopyrightCondition() throws IMaintenanceException {
        try {
            if (null == firebaseRemoteConfig || !initialized.get()) {
                init();
            }
            String json = firebaseRemoteConfig.getString(FILTER_COPYRIGHT_CONDITION);
            // An exception from parsing, or a null list reaching the loop below, ends in the catch
            // and becomes IMaintenanceException.
            List<FilterCopyrightCondition> filterCopyrightConditionList = JsonUtils.jsonToObject(json, new TypeToken<List<FilterCopyrightCondition>>() {
            });
            Map<String, Boolean> result = new HashMap<>();
            // Entries are keyed by app version, and for a repeated version the later entry wins.
            // For example, entries (1.0, true) then (1.0, false) give {1.0=false}.
            for (FilterCopyrightCondition filterCopyrightCondition : filterCopyrightConditionList) {
                result.put(filterCopyrightCondition.getAppVersion(), filterCopyrightCondition.isFilterEnable());
            }
            return result;
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            throw new IMaintenanceException(e);
        }
    }

    @Override
    public Map<String, Object> getCommonConfig() throws IMaintenanceException {
        try {
            if (null == firebaseRemoteConfig || !initialized.get()) {
                init();
            }
            String json = firebaseRemoteConfig.getString(COMMON_CONFIG);
            // Returns the parsed object as it is; the catch turns any parse exception into
            // IMaintenanceException.
            return JsonUtils.jsonToObject(json, new TypeToken<Map<String, Object>>() {
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            throw new IMaintenanceException(e);
        }
    }
}
