/* Stand-in for the AppLovin MAX SDK: a banner view of the stand-in network, a plain coloured strip. */
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final MaxAd ad;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.ad = new MaxAd(adUnitId, MaxAdFormat.BANNER);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * Empty, so no revenue is ever reported here, while the SDK calls this listener when a banner
     * earns revenue.
     */
    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
    }

    public void loadAd() {
        Log.i("StubMaxAd", "loadAd " + ad.getAdUnitId());
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(ad));
    }
}
