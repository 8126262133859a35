/*
 * Wraps one AppLovin MAX interstitial. setUnitId then init(activity) creates the ad and starts the
 * first load, and the game then checks hasInterstitialAd or calls showInterstitialAd. After each
 * close the next ad is requested at once, and the close time is saved for the cdIng cooldown.
 * Failed loads are retried every 30 seconds through a single runnable on MyHandler's handler.
 * times counts consecutive failures, so the runnable stops reloading once six are counted, and a
 * successful load resets it. Display, close and click are sent to the game, and display revenue
 * goes to TaichiTool.
 */
package com.brireza.android.ad;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.brireza.android.MyHandler;
import com.brireza.android.TaichiTool;
import com.brireza.android.callback.SDKCallbackManager;
import com.brireza.android.event.SDKEventManager;
import com.brireza.android.model.ConfigBean;
import com.brireza.android.utils.LogUtil;
import com.brireza.android.utils.PreferenceUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

public class InterstitialAd {
    private static final String TAG = "LayaInterstitialAd";
    private String unitId = "";
    private MaxInterstitialAd interstitialAd;
    /**
     * Lower-cased network name of the loaded ad; empty until a load succeeds and cleared again
     * after each close.
     */
    public String network = "";
    private Activity activity;
    private static InterstitialAd INSTANCE = new InterstitialAd();

    private InterstitialAd() {
    }

    public static InterstitialAd getInstance(){
        return INSTANCE;
    }

    public void init(Activity activity){
        this.activity = activity;
        init();
    }

    /**
     * Without a unit id nothing is created, so hasInterstitialAd stays false and cdIng and
     * updateShowAdTime do nothing.
     */
    public void init(){
        if (TextUtils.isEmpty(unitId)) {
            LogUtil.getInstance().e(TAG, "unit is is empty");
            return;
        }
        interstitialAd = new MaxInterstitialAd(unitId, activity);

        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                SDKEventManager.getInstance().logAd("interstitial_onAdLoaded", ad);
                network = ad.getNetworkName().toLowerCase();
                LogUtil.getInstance().e(TAG, "onAdLoaded--" + ad.getAdUnitId()+"::"+network);
                // Resetting the failure count gives a later run of failures its full six retries
                // again.
                times = 0;
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                if (error != null) {
                    SDKEventManager.getInstance().logAdError("interstitial_onAdLoadFailed", error);
                    LogUtil.getInstance().e(TAG, "onAdLoadFailed--"+adUnitId+"::" + error.getCode() + "::" + error.getMessage()+"::"+error.getWaterfall());
                }
                // The retry is scheduled before the count is incremented; the runnable reads times
                // only when it runs 30 seconds later.
                startLoopLoadAd();
                times++;
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                SDKCallbackManager.getInstance().callbackToGame("onInterstitialAdShow", "");
                SDKEventManager.getInstance().logAd("interstitial_onAdDisplayed", ad);
                LogUtil.getInstance().e(TAG, "onAdDisplayed--" + ad.getAdUnitId());
                // The SensorsData timer started here and ended in onAdHidden measures how long the
                // interstitial stayed on screen.
                SensorsDataAPI.sharedInstance().trackTimerStart("InterPlay");
                TaichiTool.getInstance().reportImpression(ad);
                TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                TaichiTool.getInstance().reportTotal(ad.getRevenue());
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                SDKCallbackManager.getInstance().callbackToGame("onInterstitialAdClose", "");
                SDKEventManager.getInstance().logAd("interstitial_onAdHidden", ad);
                LogUtil.getInstance().e(TAG, "onAdHidden--" + ad.getAdUnitId());
                if (interstitialAd != null) {
                    // The next ad is requested as soon as this one closes, and the retry loop is
                    // armed in case it does not become ready.
                    interstitialAd.loadAd();
                    startLoopLoadAd();
                }
                // Saves the close time that cdIng measures the cooldown from.
                updateShowAdTime();
                SensorsDataAPI.sharedInstance().trackTimerEnd("InterPlay");
                network = "";
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                SDKCallbackManager.getInstance().callbackToGame("onInterstitialAdClicked", "");
                SDKEventManager.getInstance().logAd("interstitial_onAdClicked", ad);
                LogUtil.getInstance().e(TAG, "onAdClicked--" + ad.getAdUnitId());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if (error != null) {
                    SDKEventManager.getInstance().logAdError("interstitial_onAdDisplayFailed", error);
                    LogUtil.getInstance().e(TAG, "onAdDisplayFailed--" + ad.getAdUnitId()+":::"+error.getCode()+":::"+error.getMessage()+"::"+error.getWaterfall());
                }
            }
        });
        interstitialAd.loadAd();
        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                LogUtil.getInstance().e(TAG, "onAdRevenuePaid:" + ad.getAdUnitId());
                SDKEventManager.getInstance().logAd("interstitial_onAdRevenuePaid", ad);
            }
        });
    }

    /**
     * When the ad is not ready this requests a load and still returns false, so polling it also
     * drives loading.
     */
    public boolean hasInterstitialAd(){
        if (interstitialAd == null) {
            return false;
        }
        if (interstitialAd.isReady()) {
            return true;
        } else {
            interstitialAd.loadAd();
        }
        return false;
    }

    public void showInterstitialAd(){
        // When no ad is ready nothing is shown and no callback is sent; the call only triggers a
        // load through hasInterstitialAd.
        if (hasInterstitialAd()) {
            interstitialAd.showAd();
        }
    }

    /**
     * The configured distance is in seconds. For example, 45 gives 45000 ms, and cdIng stays true
     * until 45000 ms after the last close. A value of 0 falls back to 60000 ms. Before init has
     * created interstitialAd there is no close time, so it is false.
     */
    public boolean cdIng(){
        if (interstitialAd == null) return false;
        long distance = ConfigBean.getConfig().getProject().getDistance()*1000L;
        if (distance == 0) {
            distance = 60 * 1000L;
        }
        long last = PreferenceUtil.getLong(interstitialAd.getActivity(),"last_show_time");
        long current = System.currentTimeMillis();
        LogUtil.getInstance().e(TAG, "distance::" + distance + ", last::" + last + ", current::" + current);
        return current - last < distance;
    }

    public void updateShowAdTime(){
        if (interstitialAd == null) return;
        PreferenceUtil.putLong(interstitialAd.getActivity(),"last_show_time", System.currentTimeMillis());
    }

    public InterstitialAd setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    private void startLoopLoadAd() {
        // Removing the pending retry first keeps at most one queued, since several paths call
        // this.
        stopLoopLoadAd();
        MyHandler.getHandler().postDelayed(loadAdRunnable, 30*1000);
    }
    private void stopLoopLoadAd() {
        MyHandler.getHandler().removeCallbacks(loadAdRunnable);
    }

    /**
     * Counts consecutive load failures since the last successful load.
     */
    private int times = 0;


    private final Runnable loadAdRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: after six failed loads, times is 6, so the runnable returns without loading
            // or rescheduling until some other load succeeds and resets it. Otherwise
            // hasInterstitialAd requests a load when the ad is not ready, and the runnable is
            // posted again 30 seconds later.
            if (times > 5) return;
            if (!hasInterstitialAd()) {
                startLoopLoadAd();
            }
        }
    };

}
