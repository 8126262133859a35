/* Stand-in for the SensorsData analytics SDK: one stable distinct id; events are only logged. */
package com.sensorsdata.analytics.android.sdk;

import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

public class SensorsDataAPI {
    private static final String TAG = "StubSensorsData";
    private static final SensorsDataAPI INSTANCE = new SensorsDataAPI();
    /**
     * A new random id each time the process starts; the SDK keeps its anonymous id across
     * launches.
     */
    private final String distinctId = UUID.randomUUID().toString();

    public static SensorsDataAPI sharedInstance() {
        return INSTANCE;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public void track(String eventName) {
        Log.i(TAG, "track " + eventName);
    }

    public void track(String eventName, JSONObject properties) {
        Log.i(TAG, "track " + eventName + " " + properties);
    }

    public void registerSuperProperties(JSONObject properties) {
        Log.i(TAG, "registerSuperProperties " + properties);
    }

    public void trackTimerStart(String eventName) {
        Log.i(TAG, "trackTimerStart " + eventName);
    }

    public void trackTimerEnd(String eventName) {
        Log.i(TAG, "trackTimerEnd " + eventName);
    }
}
