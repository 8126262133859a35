package com.brireza.android;

import com.brireza.android.ad.BannerAd;
import com.brireza.android.ad.InterstitialAd;
import com.brireza.android.ad.RewardedAd;
import com.brireza.android.event.UMEventManager;
import com.brireza.android.model.ConfigBean;
import com.brireza.android.pay.LayaPayManager;

/**
 * The static calls JSBridge makes, each handed to the part of the SDK that does it.
 */
public class SDKBridge {

    private SDKBridge() {
    }

    public static void showBannerAd() {
        BannerAd.getInstance().showBannerAd();
    }

    public static void dismissBannerAd() {
        BannerAd.getInstance().hideBannerAd();
    }

    public static boolean hasRewardedVideoAd() {
        return RewardedAd.getInstance().hasRewardedVideo();
    }

    public static void showRewardedVideoAd() {
        RewardedAd.getInstance().showRewardedVideo();
    }

    /**
     * An interstitial needs a ready ad, the inter switch of the version config, and the cooldown
     * since the last one to be over.
     */
    public static boolean hasInterstitialAd() {
        InterstitialAd ad = InterstitialAd.getInstance();
        return ad.hasInterstitialAd()
                && ConfigBean.getConfig().getProject().isInterSwitch()
                && !ad.cdIng();
    }

    public static void showInterstitialAd() {
        InterstitialAd.getInstance().showInterstitialAd();
    }

    public static void doPay(String productId) {
        LayaPayManager.getInstance().getProduct(productId);
    }

    public static void login() {
        CoreSDK.getInstance().visitorLogin();
    }

    public static void queryIncomplete() {
        LayaPayManager.getInstance().queryIncomplete();
    }

    public static void purchaseComplete(String json) {
        LayaPayManager.getInstance().completePurchase(json);
    }

    public static void logEvent(String name) {
        UMEventManager.getInstance().logEvent(name);
    }

    public static void logEventNormal(String name, String param) {
        UMEventManager.getInstance().logEvent(name, param);
    }

    public static void toStore() {
        CoreSDK.getInstance().toStore();
    }
}
