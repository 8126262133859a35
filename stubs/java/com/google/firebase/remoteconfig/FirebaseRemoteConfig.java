/*
 * Stand-in for Firebase Remote Config: fetchAndActivate serves the parameters of the template
 * stubs/data/remote_config.json (one key per country code).
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, FirebaseRemoteConfigValue> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the settings, so no minimum fetch interval applies here, unlike Firebase.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new Task<>(null, null);
    }

    /** The task's result tells whether the fetched values changed the active ones. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, FirebaseRemoteConfigValue> fetched = new HashMap<>();
        // Runs on the calling thread and reads a bundled resource on every call, where Firebase
        // fetches the template from its server.
        try (InputStream in = FirebaseRemoteConfig.class.getClassLoader().getResourceAsStream("remote_config.json")) {
            JSONObject template = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, new FirebaseRemoteConfigValue(String.valueOf(template.get(key))));
            }
        } catch (Exception e) {
            Log.e("StubRemoteConfig", "template unreadable", e);
            return new Task<>(null, e);
        }
        boolean changed = !fetched.equals(active);
        active.clear();
        active.putAll(fetched);
        Log.i("StubRemoteConfig", "activated " + active.keySet());
        return new Task<>(changed, null);
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        return new HashMap<>(active);
    }

    /** "" for a key the config lacks. */
    public synchronized String getString(String key) {
        FirebaseRemoteConfigValue value = active.get(key);
        return value == null ? "" : value.asString();
    }
}
