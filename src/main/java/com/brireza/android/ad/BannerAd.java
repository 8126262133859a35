/*
 * Manages one AppLovin MAX banner for the game. setUnitId must come before init, which creates the
 * view and starts loading. showBannerAd and hideBannerAd then attach the view at the bottom of the
 * given container or the activity content and toggle its visibility on the UI thread. isHidden
 * records whether the game wants the banner shown, and isLoadFailed whether the last load failed;
 * the load listener uses both to show a banner that arrives after the game asked for it. Display
 * events feed revenue reporting in TaichiTool, and show, close and click are reported back to the
 * game through SDKCallbackManager.
 */
package com.brireza.android.ad;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.brireza.android.TaichiTool;
import com.brireza.android.callback.SDKCallbackManager;
import com.brireza.android.event.SDKEventManager;
import com.brireza.android.utils.LogUtil;

public class BannerAd {
    private static final String TAG = "LayaBannerAd";
    private Activity activity = null;
    private ViewGroup viewGroup = null;
    private String unitId = "";
    private int width;
    private int height;
    private MaxAdView bannerAd;
    /**
     * Starts true, so a show before any load has started only hides the view. loadAd clears it and
     * a failed load sets it again.
     */
    private boolean isLoadFailed = true;
    /**
     * Stays true until the game calls showBannerAd and is set back by hideBannerAd, so a later
     * load does not bring the banner up on its own.
     */
    private boolean isHidden = true;
    private static BannerAd INSTANCE = new BannerAd();
    private BannerAd() {}

    public static BannerAd getInstance(){
        return INSTANCE;
    }

    /**
     * Without a unit from setUnitId, loadAd returns before creating a view, bannerAd stays null,
     * and every later show and hide does nothing. Width and height are set after the load starts;
     * they are only read when the view is attached.
     */
    public void init(Activity activity,ViewGroup viewGroup){
        this.activity = activity;
        this.viewGroup = viewGroup;
        loadAd();
        width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Banner height is 90 dp on tablets and 50 dp otherwise, converted to pixels for the
        // layout params.
        height = AppLovinSdkUtils.dpToPx(activity, AppLovinSdkUtils.isTablet(activity) ? 90 : 50);
    }

    private void loadAd(){
        if (TextUtils.isEmpty(unitId)) {
            LogUtil.getInstance().e(TAG, "unit is is empty");
            return;
        }
        // Cleared before the request, so a show issued while the load is pending attaches and
        // shows the view instead of hiding it.
        isLoadFailed = false;
        bannerAd = new MaxAdView(unitId, activity);
        bannerAd.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
                LogUtil.getInstance().e(TAG, "onAdExpanded:" + ad.getAdUnitId());
                SDKEventManager.getInstance().logAd("banner_onAdExpanded", ad);
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                LogUtil.getInstance().e(TAG, "onAdCollapsed:" + ad.getAdUnitId());
                SDKEventManager.getInstance().logAd("banner_onAdCollapsed", ad);

            }

            @Override
            public void onAdLoaded(final MaxAd ad) {
                LogUtil.getInstance().e(TAG, "onAdLoaded--" + ad.getAdUnitId());
                // A successful load after a failure makes the banner showable again. If the game
                // already asked for it, it is shown with isAutoRetry true, so onBannerShow is not
                // sent a second time.
                isLoadFailed = false;
                if (!isHidden) {
                    showBannerAd(true);
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, final MaxError error) {
                if (error != null) {
                    SDKEventManager.getInstance().logAdError("banner_onAdLoadFailed", error);
                    LogUtil.getInstance().e(TAG, "load_failed--"+adUnitId+"::" + error.getCode() + "::" + error.getMessage()+"::"+error.getAdLoadFailureInfo());
                }
                // The failure is recorded even when no error object came with it, so the next show
                // hides the view.
                isLoadFailed = true;
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                SDKEventManager.getInstance().logAd("banner_onAdDisplayed", ad);
                LogUtil.getInstance().e(TAG, "onAdDisplayed:" + ad.getAdUnitId());
                // Each displayed banner's revenue goes to the impression event, the one-day
                // thresholds and the running total, in that order.
                TaichiTool.getInstance().reportImpression(ad);
                TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                TaichiTool.getInstance().reportTotal(ad.getRevenue());
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                SDKEventManager.getInstance().logAd("banner_onAdHidden", ad);
                LogUtil.getInstance().e(TAG, "onAdHidden:" + ad.getAdUnitId());
                // A hide from MAX is handled like a game hide: it clears the show request and
                // sends onBannerClose.
                hideBannerAd();
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                SDKEventManager.getInstance().logAd("banner_onAdClicked", ad);
                LogUtil.getInstance().e(TAG, "onAdClicked:" + ad.getAdUnitId());
                SDKCallbackManager.getInstance().callbackToGame("onBannerClicked", "");
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if (error != null) {
                    SDKEventManager.getInstance().logAdError("banner_onAdDisplayFailed", error);
                    LogUtil.getInstance().e(TAG, "onAdDisplayFailed:" + ad.getAdUnitId() + "::" + error.getCode() + "::" + error.getMessage() + "::"+error.getAdLoadFailureInfo());
                }
            }
        });
        // Load the ad
        bannerAd.loadAd();
        // This listener only logs; revenue reporting to TaichiTool happens in onAdDisplayed.
        bannerAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                LogUtil.getInstance().e(TAG, "onAdRevenuePaid:" + ad.getAdUnitId());
                SDKEventManager.getInstance().logAd("banner_onAdRevenuePaid", ad);
            }
        });
    }

    /**
     * Only checks that init supplied an activity, which runOnUiThread needs.
     */
    private boolean isAvailable(){
        return activity != null;
    }

    /**
     * Records the game's request and sends onBannerShow once the view is shown. When the last load
     * failed, the view is only hidden and no callback is sent.
     */
    public void showBannerAd(){
        isHidden = false;
        showBannerAd(false);
    }

    private void showBannerAd(boolean isAutoRetry) {
        if (bannerAd != null && isAvailable()) {
            if (isLoadFailed) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerAd.setVisibility(View.GONE);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        bannerAd.setVisibility(View.VISIBLE);
                        // A view attached by an earlier show only has its visibility changed.
                        // Adding a view that already has a parent throws, so this check keeps it
                        // from being added twice.
                        if (bannerAd.getParent() != null) {
                            if (!isAutoRetry) {
                                SDKCallbackManager.getInstance().callbackToGame("onBannerShow", "");
                            }
                            return;
                        }
                        // FrameLayout and RelativeLayout containers get params pinning the banner
                        // to the bottom at full width. Any other container gets bottom-centred
                        // FrameLayout params, and with no container the banner is added to the
                        // activity content the same way.
                        if (viewGroup != null) {
                            if (viewGroup instanceof FrameLayout) {
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
                                viewGroup.addView(bannerAd, params);
                            } else if (viewGroup instanceof RelativeLayout) {
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                viewGroup.addView(bannerAd, params);
                            } else {
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                                params.bottomMargin = 0;
                                params.gravity = Gravity.CENTER | Gravity.BOTTOM;
                                viewGroup.addView(bannerAd, params);
                            }
                        } else {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                            params.bottomMargin = 0;
                            params.gravity = Gravity.CENTER | Gravity.BOTTOM;
                            activity.addContentView(bannerAd, params);
                        }
                        if (!isAutoRetry) {
                            SDKCallbackManager.getInstance().callbackToGame("onBannerShow", "");
                        }
                    }
                });
            }
        }
    }

    /**
     * isHidden changes only when the UI thread runs this runnable. onBannerClose is sent on each
     * call that finds a view, whether or not it was visible.
     */
    public void hideBannerAd(){
        if (bannerAd != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isHidden = true;
                    bannerAd.setVisibility(View.GONE);
                    SDKCallbackManager.getInstance().callbackToGame("onBannerClose", "");
                }
            });
        }
    }

    /**
     * Returns this so it can be chained before init. A new value has no effect until loadAd runs
     * again, and only init calls it.
     */
    public BannerAd setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }
}
