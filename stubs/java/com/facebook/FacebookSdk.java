/* Stand-in for the Facebook SDK: no Facebook server is reached; settings are only logged. */
package com.facebook;

import android.util.Log;

public class FacebookSdk {

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i("StubFacebook", "setAutoLogAppEventsEnabled " + enabled);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        Log.i("StubFacebook", "setAdvertiserIDCollectionEnabled " + enabled);
    }
}
