/*
 * Loads and shows one AppLovin MAX rewarded ad for a single unit id, and reports its life cycle to
 * the game, to analytics and to revenue reporting. Callers set the unit id with setUnitId and then
 * call init with an Activity. init builds the ad, registers one listener that forwards each event,
 * and starts the first load. A 5-second retry loop on the shared MyHandler keeps calling loadAd
 * until an ad is ready, and each hidden ad starts the next load. The game calls showRewardedVideo
 * to play an ad, and after the ad closes it receives either onReward or onRewardedVideoAdClosed.
 */
package com.brireza.android.ad;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.brireza.android.MyHandler;
import com.brireza.android.TaichiTool;
import com.brireza.android.callback.SDKCallbackManager;
import com.brireza.android.event.SDKEventManager;
import com.brireza.android.utils.LogUtil;
import com.brireza.android.utils.PreferenceUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

public class RewardedAd {

    private static final String TAG = "LayaRewardedAd";
    /**
     * Created eagerly, and the private constructor leaves getInstance as the only way to reach it,
     * so the activity, ad and reward state are shared by all callers.
     */
    private static RewardedAd INSTANCE = new RewardedAd();

    private Activity activity;

    private RewardedAd() {
    }

    public static RewardedAd getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the activity that MaxRewardedAd.getInstance is given, then builds the ad; if
     * setUnitId has not been called first, init only logs an error and creates no ad.
     */
    public void init(Activity act) {
        activity = act;
        init();
    }

    private MaxRewardedAd videoAd;
    /**
     * Empty until setUnitId is called, and init skips creating the ad while it is empty.
     */
    private String unitId = "";
    /**
     * Lower-cased network name of the last loaded ad as reported by MAX; it is reset to an empty
     * string when an ad is hidden, so it only describes the ad that is waiting or playing.
     */
    public String network = "";
    /**
     * Set in onUserRewarded and read and cleared in onAdHidden, so each closed ad sends the game
     * either onReward or onRewardedVideoAdClosed, never both. An ad that fails to display sends
     * onRewardedVideoAdClosed.
     */
    private boolean rewarded = false;

    /**
     * Can be called again after setUnitId; each call asks MAX for the ad of the current unit id
     * and registers the listener on it again.
     */
    public void init() {
        if (TextUtils.isEmpty(unitId)) {
            LogUtil.getInstance().e(TAG, "unit is is empty");
        } else {
            videoAd = MaxRewardedAd.getInstance(unitId, activity);
            videoAd.setListener(new MaxRewardedAdListener() {
                @Override
                public void onRewardedVideoStarted(MaxAd ad) {
                    // Tells the game that playback began; whether it gets a reward is decided
                    // later, in onAdHidden.
                    SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdPlayStart", "");
                    SDKEventManager.getInstance().logAd("reward_onRewardedVideoStarted", ad);
                    LogUtil.getInstance().e(TAG, "onRewardedVideoStarted" + "--" + ad.getAdUnitId());
                    // Paired with trackTimerEnd in onAdHidden, so the VideoPlay timer measures how
                    // long the ad stays on screen.
                    SensorsDataAPI.sharedInstance().trackTimerStart("VideoPlay");
                }

                @Override
                public void onRewardedVideoCompleted(MaxAd ad) {
                    SDKEventManager.getInstance().logAd("reward_onRewardedVideoCompleted", ad);
                    LogUtil.getInstance().e(TAG, "onRewardedVideoCompleted" + "--" + ad.getAdUnitId());
                }

                @Override
                public void onUserRewarded(MaxAd ad, MaxReward reward) {
                    SDKEventManager.getInstance().logAd("reward_onUserRewarded", ad);
                    LogUtil.getInstance().e(TAG, "onUserRewarded" + "--" + ad.getAdUnitId());
                    // Only marks the reward here; the game hears of it in onAdHidden, after the ad
                    // has closed.
                    rewarded = true;
                }

                @Override
                public void onAdLoaded(MaxAd ad) {
                    SDKEventManager.getInstance().logAd("reward_onAdLoaded", ad);
                    network = ad.getNetworkName().toLowerCase();
                    LogUtil.getInstance().e(TAG, "onAdLoaded" + "--" + ad.getAdUnitId() + "::" + network);
                    // A ready ad ends the retry loop, so no further loadAd calls are queued until
                    // the next hide or load failure.
                    stopLoopLoadAd();
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    SDKEventManager.getInstance().logAd("reward_onAdDisplayed", ad);
                    LogUtil.getInstance().e(TAG, "onAdDisplayed" + "--" + ad.getAdUnitId());
                    // The impression and the ad's revenue value are handed to TaichiTool at
                    // display time, separately from onAdRevenuePaid.
                    TaichiTool.getInstance().reportImpression(ad);
                    TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                    TaichiTool.getInstance().reportTotal(ad.getRevenue());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    SDKEventManager.getInstance().logAd("reward_onAdHidden", ad);
                    LogUtil.getInstance().e(TAG, "onAdHidden" + "--" + ad.getAdUnitId());
                    if (videoAd != null) {
                        // Starts loading the next ad at once and arms the 5-second loop as a
                        // fallback in case that load does not report back as loaded.
                        videoAd.loadAd();
                        startLoopLoadAd();
                    }
                    SensorsDataAPI.sharedInstance().trackTimerEnd("VideoPlay");
                    // Stores the close time under last_show_time in the preferences of the ad's
                    // activity.
                    updateShowAdTime();
                    network = "";
                    if (rewarded) {
                        SDKCallbackManager.getInstance().callbackToGame("onReward", "");
                        rewarded = false;
                    } else {
                        SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdClosed", "");
                    }
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdPlayClicked", "");
                    SDKEventManager.getInstance().logAd("reward_onAdClicked", ad);
                    LogUtil.getInstance().e(TAG, "onAdClicked" + "--" + ad.getAdUnitId());
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                    // The null check only guards the logging; the retry is armed either way.
                    if (maxError != null) {
                        SDKEventManager.getInstance().logAdError("reward_onAdLoadFailed", maxError);
                        LogUtil.getInstance().e(TAG, "onAdLoadFailed" + "--" + adUnitId + "::" + maxError.getCode() + "::" + maxError.getMessage() + "::" + maxError.getAdLoadFailureInfo());
                    }
                    // Retries after 5 seconds; the timer runs hasRewardedVideo, which calls loadAd
                    // again.
                    startLoopLoadAd();
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
                    if (maxError != null) {
                        SDKEventManager.getInstance().logAdError("reward_onAdDisplayFailed", maxError);
                        LogUtil.getInstance().e(TAG, "onAdDisplayFailed" + "--" + ad.getAdUnitId() + ":::" + maxError.getCode() + ":::" + maxError.getMessage() + "::" + maxError.getAdLoadFailureInfo());
                    }
                    // The ad never showed, so the game is told it closed without a reward.
                    SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdClosed", "");
                }
            });
            // First load plus the retry loop; if this load succeeds, onAdLoaded cancels the
            // pending retry.
            videoAd.loadAd();
            startLoopLoadAd();
        }
        // Sits outside the unit-id branch, so an ad created by an earlier init still gets the
        // revenue listener when unitId is now empty.
        if (videoAd != null) {
            videoAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    LogUtil.getInstance().e(TAG, "onAdRevenuePaid:" + ad.getAdUnitId());
                    SDKEventManager.getInstance().logAd("reward_onAdRevenuePaid", ad);
                }
            });
        }
    }

    /**
     * Reports whether an ad can be shown now. As a side effect it asks a created but unready ad to
     * load, and this is how the retry loop actually loads. It returns false before init has
     * created the ad.
     */
    public boolean hasRewardedVideo() {
        if (videoAd == null) {
            return false;
        }
        if (videoAd.isReady()) {
            return true;
        }
        videoAd.loadAd();
        return false;
    }

    public void showRewardedVideo() {
        // When no ad is ready, nothing is shown and the game gets no callback; the check has
        // already started a load.
        if (hasRewardedVideo()) {
            videoAd.showAd();
        }
    }

    /**
     * Returns this so the call can be chained with init.
     */
    public RewardedAd setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    /**
     * Does nothing before the ad exists, because the activity is taken from the ad.
     */
    public void updateShowAdTime() {
        if (videoAd == null) {
            return;
        }
        PreferenceUtil.putLong(videoAd.getActivity(), "last_show_time", System.currentTimeMillis());
    }

    private void startLoopLoadAd() {
        // Removing first keeps at most one pending retry on the handler, so repeated failures and
        // hides do not stack timers.
        stopLoopLoadAd();
        MyHandler.getHandler().postDelayed(loadAdRunnable, 5000);
    }

    private void stopLoopLoadAd() {
        MyHandler.getHandler().removeCallbacks(loadAdRunnable);
    }

    // Keeps rescheduling itself every 5 seconds until an ad is ready.
    private final Runnable loadAdRunnable = new Runnable() {
        @Override
        public void run() {
            // hasRewardedVideo calls loadAd when the ad is not ready, so each tick is one load
            // attempt, for example at 5 s, 10 s and 15 s, until onAdLoaded fires or isReady
            // returns true.
            if (!hasRewardedVideo()) {
                startLoopLoadAd();
            }
        }
    };


}
