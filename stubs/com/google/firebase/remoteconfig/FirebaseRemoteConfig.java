// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config,
// which is not served here): the values are those of the JSON file that the system property
// orange.firebase.remoteconfig.file names ({"key": value}); with none, every key is unset.
// fetchAndActivate reads the file; while a config-update listener is registered, the file is
// checked every few seconds and a change is reported to the listener on that checking thread.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseRemoteConfig {
    public static final String FILE_PROPERTY = "orange.firebase.remoteconfig.file";
    static final long CHECK_PERIOD_MILLIS = 5000;
    private static FirebaseRemoteConfig instance;

    private final File file;
    private final List<ConfigUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> seen = new HashMap<>();
    private Timer timer;

    private FirebaseRemoteConfig(String fileName) {
        file = fileName == null ? null : new File(fileName);
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(System.getProperty(FILE_PROPERTY));
        }
        return instance;
    }

    /** The file is read on each fetch, so the minimum fetch interval holds back nothing. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads the file and makes its values active; true when they differ from the active ones. */
    public synchronized Task<Boolean> fetchAndActivate() {
        try {
            Map<String, String> fetched = read();
            seen = fetched;
            boolean changed = !fetched.equals(active);
            active = fetched;
            return Tasks.forResult(changed);
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(new FirebaseRemoteConfigException("Cannot read " + file + ": " + e.getMessage()));
        }
    }

    public Task<Void> ensureInitialized() {
        return Tasks.forResult(null);
    }

    public synchronized void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        listeners.add(listener);
        if (timer == null && file != null) {
            timer = new Timer("remote-config-updates", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkForUpdate();
                }
            }, CHECK_PERIOD_MILLIS, CHECK_PERIOD_MILLIS);
        }
    }

    /** The active value, "" when the key is unset. */
    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    private void checkForUpdate() {
        Set<String> updated = new HashSet<>();
        try {
            Map<String, String> fetched = read();
            synchronized (this) {
                Set<String> keys = new HashSet<>(fetched.keySet());
                keys.addAll(seen.keySet());
                for (String key : keys) {
                    if (!Objects.equals(fetched.get(key), seen.get(key))) updated.add(key);
                }
                seen = fetched;
            }
        } catch (IOException | RuntimeException e) {
            Log.w("FirebaseRemoteConfig", "Cannot read " + file, e);
            for (ConfigUpdateListener listener : listeners) {
                listener.onError(new FirebaseRemoteConfigException("Cannot read " + file + ": " + e.getMessage()));
            }
            return;
        }
        if (updated.isEmpty()) return;
        for (ConfigUpdateListener listener : listeners) {
            listener.onUpdate(new ConfigUpdate(updated));
        }
    }

    /** Each value as a string: a JSON string as is, any other JSON value as its JSON text. */
    private Map<String, String> read() throws IOException {
        Map<String, String> values = new HashMap<>();
        if (file == null || !file.isFile()) return values;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject json = new Gson().fromJson(reader, JsonObject.class);
            if (json == null) return values;
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonNull()) continue;
                values.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return values;
    }
}
