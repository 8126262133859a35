/* Stand-in for the Facebook SDK: app events are only logged. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only logs; the SDK sends the purchase event to Facebook.
     */
    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i("StubFacebook", "logPurchase " + amount + " " + currency + " " + parameters);
    }
}
