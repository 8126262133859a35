package com.brireza.android;

import android.app.Application;

import com.brireza.android.event.UMEventManager;
import com.brireza.android.model.ConfigBean;

/**
 * Application of the SDK. It publishes itself for the parts that have no activity, hands itself to
 * the Umeng wrapper and loads assets/config.json before the first activity starts.
 */
public class SDKApplication extends Application {

    public static SDKApplication application;

    /**
     * Ad revenue tiers (JSON) for the device's country, written by CoreSDK from remote config.
     */
    public static String thresholds;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        UMEventManager.getInstance().init(this);
        ConfigBean.load(this);
    }
}
