/*
 * Turns ad revenue reported by the ad classes into Firebase Analytics events. It sends one event
 * per impression. It keeps a running total that is sent and cleared once it reaches 0.01. It sends
 * one-day milestone events when the day's accumulated revenue first crosses a threshold read from
 * SDKApplication.thresholds. The running total, the day's revenue and the day window are kept in
 * preferences through PreferenceUtil, so they survive restarts. The single instance is built when
 * the class is first used and captures SDKApplication.application then, so that field must already
 * be set.
 */
package com.brireza.android;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brireza.android.utils.DateUtil;
import com.brireza.android.utils.LogUtil;
import com.brireza.android.utils.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TaichiTool {
    private static final String TAG = "LayaTaichi";
    private final Application context;
    private static final TaichiTool INSTANCE = new TaichiTool();

    private TaichiTool() {
        context = SDKApplication.application;
    }

    public static TaichiTool getInstance() {
        return INSTANCE;
    }

    public void reportTotal(double revenue){
        // Adds this revenue to the carried-over remainder. Example: cached 0.004 plus 0.003 gives
        // 0.007, which is below 0.01, so it is stored. A later 0.004 makes 0.011, which is logged
        // as one event, and the cache is reset to 0.
        float total = (float) (PreferenceUtil.getFloat(context, "TaichiTroasCache", 0.0f) + revenue);
        if (total >= 0.01) {
            LogTaichiTroasFirebaseAdRevenueEvent(total);
            PreferenceUtil.putFloat(context, "TaichiTroasCache", 0.0f);
        } else {
            PreferenceUtil.putFloat(context, "TaichiTroasCache", total);
        }
    }

    /**
     * Logs the flushed total under a fixed event name with USD currency; value carries the float
     * total widened to double.
     */
    private void LogTaichiTroasFirebaseAdRevenueEvent(float total) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle taichiBundle = new Bundle();
        taichiBundle.putDouble("value", total);
        taichiBundle.putString("currency", "USD");
        String taichiEventName = "Total_Ads_Revenue_001";
        firebaseAnalytics.logEvent(taichiEventName, taichiBundle);
    }

    public void reportImpression(MaxAd maxAd){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle taichiBundle = new Bundle();
        // Per-impression revenue, network and format are taken straight from the MAX ad, with no
        // accumulation or threshold.
        taichiBundle.putDouble("value", maxAd.getRevenue());
        taichiBundle.putString("currency", "USD");
        taichiBundle.putString("adNetwork", maxAd.getNetworkName());
        taichiBundle.putString("adFormat", maxAd.getFormat().getDisplayName());
        firebaseAnalytics.logEvent("Ad_Impression_Revenue", taichiBundle);
    }

    public void reportThreshold(double revenue){
        String thresholds = SDKApplication.thresholds;
        // With no thresholds configured nothing is accumulated either, so the day's revenue only
        // counts from the first call after thresholds are present.
        if (TextUtils.isEmpty(thresholds)) return;
        float previousAdsLTV = PreferenceUtil.getFloat(context, "TaichitCPAOnedayAdRevenueCache", 0.0f);
        long start = PreferenceUtil.getLong(context, "onedaystart", 0);
        long end = PreferenceUtil.getLong(context, "onedayend", 0);
        // Both bounds at 0 means no window has been stored yet. That case, or a time outside the
        // stored window, restarts the day's revenue at 0 and replaces the bounds with those
        // DateUtil returns for the current moment.
        if (!(start == 0 && end == 0)) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis < start || currentTimeMillis > end) {
                previousAdsLTV = 0;
                PreferenceUtil.putLong(context, "onedaystart", DateUtil.getTimesMorning());
                PreferenceUtil.putLong(context, "onedayend",  DateUtil.getTimesNight());
            }
        } else {
            previousAdsLTV = 0;
            PreferenceUtil.putLong(context, "onedaystart", DateUtil.getTimesMorning());
            PreferenceUtil.putLong(context, "onedayend",  DateUtil.getTimesNight());
        }
        // The previous value is kept separately so the logger can tell which thresholds this one
        // revenue crossed.
        float currentAdsLTV = (float) (previousAdsLTV + revenue);

        PreferenceUtil.putFloat(context, "TaichitCPAOnedayAdRevenueCache", currentAdsLTV);
        LogTaichiTcpaFirebaseAdRevenueEvent(previousAdsLTV, currentAdsLTV, thresholds);
    }

    private void LogTaichiTcpaFirebaseAdRevenueEvent(float previousAdsLTV, float currentAdsLTV, String thresholds) {
        LogUtil.getInstance().e(TAG, "previousAdsLTV::"+previousAdsLTV+", currentAdsLTV::"+ currentAdsLTV);
        try {
            JSONObject jsonObject = new JSONObject(thresholds);
            double top50 = jsonObject.optDouble("top50");
            double top40 = jsonObject.optDouble("top40");
            double top30 = jsonObject.optDouble("top30");
            double top20 = jsonObject.optDouble("top20");
            double top10 = jsonObject.optDouble("top10");

            LogUtil.getInstance().e(TAG, top10+"::"+top20+"::"+top30+"::"+top40+"::"+top50);

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            double[] thresholdBases = {top50, top40, top30, top20, top10};
            // A threshold fires only when this call moves the total from below it to at or above
            // it, so it is not re-sent while the total stays above. One large revenue can fire
            // several tiers at once. Example: previous 0.08 plus revenue 0.05 gives 0.13, which
            // crosses top50 0.10 and top40 0.12 in the same call. A missing key makes optDouble
            // return NaN, and every comparison with NaN is false, so that tier never fires.
            for (int i = 0; i < thresholdBases.length; i++) {
                double thresholdBase = thresholdBases[i];
                if (previousAdsLTV < thresholdBase && currentAdsLTV >= thresholdBase){
                    Bundle taichiBundle = new Bundle();
                    taichiBundle.putDouble("value", thresholdBase);
                    taichiBundle.putString("currency", "USD");
                    String taichiEventName = "";
                    // The array index picks the event name, so the order of thresholdBases must
                    // match these cases.
                    switch (i) {
                        case 0:
                            taichiEventName = "AdLTV_OneDay_Top50Percent";
                            break;
                        case 1:
                            taichiEventName = "AdLTV_OneDay_Top40Percent";
                            break;
                        case 2:
                            taichiEventName = "AdLTV_OneDay_Top30Percent";
                            break;
                        case 3:
                            taichiEventName = "AdLTV_OneDay_Top20Percent";
                            break;
                        default:
                            taichiEventName = "AdLTV_OneDay_Top10Percent";
                            break;
                    }
                    LogUtil.getInstance().e(TAG, "TaichiEventName::"+taichiEventName);
                    firebaseAnalytics.logEvent(taichiEventName, taichiBundle);
                }
            }
        } catch (JSONException e) {
            LogUtil.getInstance().e(TAG, "error::" + e.getMessage());
            e.printStackTrace();
        }
    }
}
