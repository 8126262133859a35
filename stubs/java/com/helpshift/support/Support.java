/* Stand-in for the Helpshift support SDK: the request to open the FAQ screen is logged. */
package com.helpshift.support;

import android.app.Activity;
import android.util.Log;

public class Support {

    public static void showFAQs(Activity activity, ApiConfig config) {
        Log.i("StubHelpshift", "showFAQs from " + activity.getClass().getName());
    }
}
