/*
 * Turns AppLovin MAX ad objects, ad errors and plain event maps into analytics events. logAd and
 * logAdError flatten an ad or an error into a key map and send it to Sensors Data through
 * logEvent. The four-argument logAd and logAdError also pass it to the game as a JSON string
 * through logTAEvent. logEventFirebase is a separate path that sends a map to Firebase Analytics,
 * and only when that library is on the classpath.
 */
package com.brireza.android.event;

import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brireza.android.SDKApplication;
import com.brireza.android.callback.SDKCallbackManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKEventManager {
    private static SDKEventManager manager;

    private SDKEventManager() {
    }

    /**
     * Created lazily on the first call; the inner null check stops a thread that waited on the
     * lock from creating a second instance.
     */
    public static SDKEventManager getInstance() {
        if (manager == null) {
            synchronized (SDKEventManager.class) {
                if (manager == null) {
                    manager = new SDKEventManager();
                }
            }
        }
        return manager;
    }

    /**
     * Like the two-argument logAd, but it adds the scene and the id and also sends the event to
     * the game. The scene key depends on the ad format's display name: page "shop" on a Rewarded
     * ad becomes reward_scence=shop, and on any other format inter_scence=shop. An empty page or
     * guid adds no key.
     */
    public void logAd(String eventName, MaxAd ad, String page, String guid) {
        if (ad == null) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        String adFormat = ad.getFormat().getDisplayName();
        map.put("displayName", adFormat);
        if (!TextUtils.isEmpty(page)) {
            if ("Rewarded".equals(adFormat)) {
                map.put("reward_scence", page);
            } else {
                map.put("inter_scence", page);
            }
        }
        if (!TextUtils.isEmpty(guid)) {
            map.put("uuid", guid);
        }
        map.put("adUnitId", ad.getAdUnitId());
        map.put("networkName", ad.getNetworkName());
        map.put("placement", ad.getPlacement());
        map.put("creativeId", ad.getCreativeId());
        map.put("revenue", ad.getRevenue());
        map.put("label", ad.getFormat().getLabel());
        map.put("networkPlacement", ad.getNetworkName());
        logEvent(eventName, map);
        logTAEvent(eventName, map);
    }

    /**
     * Sends only to Sensors Data, unlike the four-argument version; a null ad logs nothing.
     */
    public void logAd(String eventName, MaxAd ad) {
        if (ad == null) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("displayName", ad.getFormat().getDisplayName());
        map.put("adUnitId", ad.getAdUnitId());
        map.put("networkName", ad.getNetworkName());
        map.put("placement", ad.getPlacement());
        map.put("creativeId", ad.getCreativeId());
        map.put("revenue", ad.getRevenue());
        map.put("label", ad.getFormat().getLabel());
        map.put("networkPlacement", ad.getNetworkName());
        logEvent(eventName, map);
    }

    /**
     * A null error logs nothing; otherwise the code, message and load failure info go to both
     * Sensors Data and the game.
     */
    public void logAdError(String eventName, MaxError maxError) {
        if (maxError == null) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("errorCode", maxError.getCode());
        map.put("message", maxError.getMessage());
        map.put("failureInfo", maxError.getAdLoadFailureInfo());
        logEvent(eventName, map);
        logTAEvent(eventName, map);
    }

    /**
     * Wraps the map as eventName plus data and passes the JSON text to callbackToGame with type
     * taEvent.
     */
    public void logTAEvent(String eventName, HashMap<String, Object> map) {
        try {
            JSONObject data = new JSONObject(map);
            JSONObject json = new JSONObject();
            json.put("eventName", eventName);
            json.put("data", data);
            SDKCallbackManager.getInstance().callbackToGame("taEvent", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty name is dropped, and an empty or null map is tracked as an event with no
     * properties.
     */
    public void logEvent(String eventName, Map<String, Object> map) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        if (map == null || map.isEmpty()) {
            SensorsDataAPI.sharedInstance().track(eventName);
            return;
        }
        JSONObject jsonObject = new JSONObject(map);
        SensorsDataAPI.sharedInstance().track(eventName, jsonObject);
    }

    /**
     * Looks up the Firebase class by name first, so a build without the library returns quietly
     * instead of failing.
     */
    public void logEventFirebase(String eventName, Map<String, Object> map) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        SDKApplication application = SDKApplication.application;
        boolean hasFirebase;
        try {
            Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            hasFirebase = true;
        } catch (ClassNotFoundException e) {
            hasFirebase = false;
        }
        if (!hasFirebase) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(application);
        if (map == null || map.isEmpty()) {
            firebaseAnalytics.logEvent(eventName, null);
            return;
        }
        Bundle bundle = new Bundle();
        // Only String, Integer and Boolean values are copied and all others are skipped, so for
        // example a Double revenue of 0.5 or a Long never reaches Firebase.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            }
        }
        firebaseAnalytics.logEvent(eventName, bundle);
    }
}
