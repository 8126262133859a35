package com.brireza.android.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import com.brireza.android.model.ConfigBean;
import com.brireza.android.utils.PreferenceUtil;

import demo.AppTestBase;
import demo.JSBridge;

import org.junit.Test;

import java.lang.reflect.Field;

/** What keeps an interstitial from showing. */
public class InterstitialAdTest extends AppTestBase {

    @Test
    public void cooldown_isTheConfiguredDistanceOrSixtySeconds() throws Exception {
        startApp();
        PreferenceUtil.putLong(activity, "last_show_time", System.currentTimeMillis() - 45_000);
        assertFalse(InterstitialAd.getInstance().cdIng());

        Field distance = ConfigBean.Project.class.getDeclaredField("distance");
        distance.setAccessible(true);
        distance.setInt(ConfigBean.getConfig().getProject(), 0);
        assertTrue(InterstitialAd.getInstance().cdIng());
    }

    @Test
    public void interSwitchOff_keepsAReadyAdFromShowing() {
        startApp();
        ConfigBean.getConfig().getProject().setInterSwitch(false);
        JSBridge.showInterstitialVideo();
        settle();
        assertTrue(InterstitialAd.getInstance().hasInterstitialAd());
        assertFalse(messages("StubMaxAd").contains("showAd cutgrass_inter_01"));
    }
}
