/*
 * Stand-in for the AppLovin MAX SDK: what interstitial and rewarded ads share. loadAd makes the ad
 * ready on the main thread; showAd on a ready ad plays it through to onAdHidden at once.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

abstract class FullscreenAd {
    private static final String TAG = "StubMaxAd";
    private final MaxAd ad;
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    protected MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready = false;
    private boolean loading = false;

    FullscreenAd(String adUnitId, MaxAdFormat format, Activity activity) {
        this.ad = new MaxAd(adUnitId, format);
        this.activity = activity;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        if (ready || loading) {
            return;
        }
        loading = true;
        Log.i(TAG, "loadAd " + ad.getAdUnitId());
        main.post(() -> {
            loading = false;
            ready = true;
            listener.onAdLoaded(ad);
        });
    }

    public void showAd() {
        if (!ready) {
            return;
        }
        ready = false;
        Log.i(TAG, "showAd " + ad.getAdUnitId());
        listener.onAdDisplayed(ad);
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
        play(ad);
        listener.onAdHidden(ad);
    }

    /** What happens between display and close. */
    void play(MaxAd ad) {
    }
}
