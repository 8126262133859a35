package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.brireza.android.CoreSDK;
import com.brireza.android.SDKApplication;
import com.brireza.android.SDKBridge;
import com.brireza.android.ad.RewardedAd;
import com.brireza.android.model.ConfigBean;
import com.brireza.android.utils.PreferenceUtil;
import com.facebook.login.LoginManager;
import com.ixlaro.centimetre.cutgrass.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/** One test for each job of the program, run from where the job starts. */
public class JobsTest extends AppTestBase {

    @Test
    public void startUp_showsSplashAndRunsInitToTheVersionConfig() throws Exception {
        // thresholds is static and lives across tests in one JVM, so clearing it first makes the
        // top50 check below prove that this start filled it.
        SDKApplication.thresholds = null;
        startApp();
        assertTrue(MainActivity.mSplashDialog.isShowing());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("fcm_default_channel"));
        // Waiting for the FCM token line makes the checks below run only after that line has been
        // logged during start-up.
        await("LayaSDK", m -> m.startsWith("FCM registration Token::"));
        // containsAll ignores order and any extra lines; it needs only a load request for each of
        // the rewarded, interstitial and banner units.
        assertTrue(messages("StubMaxAd").containsAll(List.of(
                "loadAd cutgrass_rewarded_01", "loadAd cutgrass_inter_01", "loadAd cutgrass_banner_01")));
        // thresholds holds a JSON string; with a delta of 0 the top50 value must be exactly 0.01.
        assertEquals(0.01, new JSONObject(SDKApplication.thresholds).getDouble("top50"), 0);
        assertTrue(ConfigBean.getConfig().getProject().isInterSwitch());
        assertEquals("cutgrass_b", PreferenceUtil.getString(activity, "version"));
        await("LayaPayManager", m -> m.startsWith("INAPPListJson==") && m.contains("gems_android_499"));
        assertEquals("1.0.6", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
    }

    @Test
    public void splash_showsWhatTheGameAsksAndCloses() {
        startApp();
        JSBridge.setFontColor("#FF0000");
        JSBridge.setTips(new JSONArray().put("Mow in stripes").put("Sharpen the blade"));
        JSBridge.bgColor("#00FF00");
        // 55.9 must show as "55%", not "56%", so the fraction is cut off rather than rounded.
        JSBridge.loading(55.9);
        JSBridge.showTextInfo(false);
        // The bridge calls above are read back only after settle(); the asserts below check views,
        // not the calls.
        settle();
        SplashDialog splash = MainActivity.mSplashDialog;
        TextView tips = splash.findViewById(R.id.splash_tips);
        TextView percent = splash.findViewById(R.id.splash_percent);
        // One font colour applies to both the tips and the percent text.
        assertEquals(Color.RED, tips.getCurrentTextColor());
        assertEquals(Color.RED, percent.getCurrentTextColor());
        assertEquals("Mow in stripes", tips.getText().toString());
        assertEquals(Color.GREEN, ((ColorDrawable) splash.findViewById(R.id.splash_root).getBackground()).getColor());
        assertEquals("55%", percent.getText().toString());
        // INVISIBLE, not GONE, so the tips keep their place in the layout while hidden.
        assertEquals(View.INVISIBLE, tips.getVisibility());
        JSBridge.hideSplash();
        settle();
        assertFalse(splash.isShowing());
    }

    @Test
    public void banner_isAttachedAtTheBottomAndHiddenAgain() {
        startApp();
        JSBridge.showBanner(true);
        settle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View banner = null;
        // Keeps the last MaxAdView child of the content view; if there is none, banner stays null
        // and the assertNotNull below fails.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaxAdView) {
                banner = content.getChildAt(i);
            }
        }
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The layout params are cast to FrameLayout's, so the banner must sit directly in the
        // content FrameLayout with bottom gravity.
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        JSBridge.showBanner(false);
        settle();
        // GONE, not INVISIBLE: a hidden banner gives its space back.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void rewardedVideo_completesWithOneAndWithZeroWhenNoAdIsReadyOrItFailsToDisplay() throws Exception {
        startApp();
        // The second call runs while the first ad is still reloading.
        JSBridge.showVideo();
        JSBridge.showVideo();
        settle();
        // The first call completes with '1'; the second finds no ad ready and answers '0' at once,
        // in call order.
        assertEquals(List.of("uleeSDK.videoComplete('1');", "uleeSDK.videoComplete('0');"), js());

        // Reflection reaches the listener held by the wrapper's rewarded ad, so a display failure
        // can be fired by hand.
        Field videoAd = RewardedAd.class.getDeclaredField("videoAd");
        videoAd.setAccessible(true);
        Field listener = MaxRewardedAd.class.getSuperclass().getDeclaredField("listener");
        listener.setAccessible(true);
        ((MaxRewardedAdListener) listener.get(videoAd.get(RewardedAd.getInstance())))
                .onAdDisplayFailed(new MaxAd("cutgrass_rewarded_01", MaxAdFormat.REWARDED), null);
        // Index 2 is the third JS call, after the two above; a failed display must also answer
        // '0'.
        assertEquals("uleeSDK.videoComplete('0');", js().get(2));
    }

    @Test
    public void interstitial_isShownOnceThenWaitsForTheCooldown() {
        startApp();
        JSBridge.showInterstitialVideo();
        settle();
        JSBridge.showInterstitialVideo();
        settle();
        // Two requests in a row give one showAd line, because the second falls within the
        // cooldown.
        assertEquals(1, messages("StubMaxAd").stream().filter("showAd cutgrass_inter_01"::equals).count());
    }

    @Test
    public void pay_unpaidCancelsTheOrderAndPaidIsVerified() throws Exception {
        startApp();
        JSBridge.pay("coins_android_099");
        assertEquals("uleeSDK.payComplete('{\"code\":\"0\"}');", awaitJs("uleeSDK.payComplete("));
        // The server must first see the order created for this product and then cancelled.
        await("StubGameServer", m -> m.contains("action=create") && m.contains("product_id=coins_android_099"));
        await("StubGameServer", m -> m.contains("action=cancel"));

        // The flag covers only the next flow, because launchBillingFlow resets it through
        // takePayNext.
        BillingClient.payNextFlow();
        JSBridge.pay("gems_android_499");
        JSONObject paid = new JSONObject(argument(awaitJs("uleeSDK.payComplete('{\"code\":\"1\"")));
        assertEquals("gems_android_499", paid.getString("productid"));
        // order_type carries the SKU type of the catalogue entry, here inapp.
        assertEquals("inapp", paid.getJSONArray("data").getJSONObject(0).getString("order_type"));
        await("StubGameServer", m -> m.equals("answer 200 {\"code\":200,\"product\":\"gems_android_499\"}"));
    }

    @Test
    public void incompletePurchases_areRedeliveredAfterLoginButNotTheOneJustDelivered() {
        startApp();
        // Each pay needs its own payNextFlow(); the second purchase would otherwise be cancelled.
        BillingClient.payNextFlow();
        JSBridge.pay("coins_android_099");
        awaitJs("uleeSDK.payComplete('{\"code\":\"1\", \"productid\":\"coins_android_099\"");
        BillingClient.payNextFlow();
        JSBridge.pay("gems_android_499");
        awaitJs("uleeSDK.payComplete('{\"code\":\"1\", \"productid\":\"gems_android_499\"");
        // Advances the main looper's clock by 3 seconds so that delayed tasks posted by the two
        // purchases run before login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Neither purchase has been consumed, so both are still owned; login must redeliver only
        // coins and skip gems, the purchase delivered last.
        JSBridge.loginUser();
        awaitJs("uleeSDK.buPay(");
        settle();
        List<String> redelivered = js().stream().filter(m -> m.startsWith("uleeSDK.buPay(")).collect(Collectors.toList());
        assertEquals(1, redelivered.size());
        assertTrue(redelivered.get(0).startsWith("uleeSDK.buPay('{\"productid\":\"coins_android_099\""));
    }

    @Test
    public void backPayComplete_consumesInAppAndAcknowledgesSubscriptions() throws Exception {
        startApp();
        BillingClient.payNextFlow();
        JSBridge.pay("coins_android_099");
        JSONObject paid = new JSONObject(argument(awaitJs("uleeSDK.payComplete('{\"code\":\"1\"")));
        String token = paid.getJSONArray("data").getJSONObject(0).getString("token");
        JSBridge.backPayComplete(new JSONArray()
                .put(new JSONObject().put("order_type", "inapp").put("token", token))
                .put(new JSONObject().put("order_type", "subs").put("token", "sub-token")));
        settle();
        // The consume line ends in 0 (OK) because the token is owned; the acknowledge line ends in
        // 8 (ITEM_NOT_OWNED) because sub-token is unknown, but it still shows that the call was
        // made.
        assertTrue(messages("StubBilling").contains("consume " + token + " 0"));
        assertTrue(messages("StubBilling").contains("acknowledge sub-token 8"));
    }

    @Test
    public void visitorLogin_answersOneThenTheAbRule() throws Exception {
        startApp();
        JSBridge.loginUser();
        String rule = awaitJs("uleeSDK.interstitialAdRuleCallback(");
        // The login answer '1' must be the first JS call, ahead of the interstitial rule.
        assertEquals("uleeSDK.loginUserCallback('1');", js().get(0));
        assertEquals("B", new JSONObject(argument(rule)).optString("version"));
    }

    @Test
    public void recordEvent_reachesUmengWithItsParameter() {
        startApp();
        // "level_up#3" is split at '#' into the event name level_up and the parameter 3.
        JSBridge.recordEvent("level_up#3");
        settle();
        assertTrue(messages("StubUmeng").contains("onEvent level_up 3"));
    }

    @Test
    public void setLanguage_answersTheDeviceLanguage() {
        startApp();
        JSBridge.setLanguage();
        settle();
        // The exact list means this is the only JS call; 'en' follows from the test device's
        // default English locale.
        assertEquals(List.of("uleeSDK.receiveLanguage('en');"), js());
    }

    @Test
    public void appraise_opensThePlayStorePage() {
        startApp();
        JSBridge.appraise();
        settle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The market URL carries the app's package, and setting the Play Store package on the
        // intent makes only that app handle it.
        assertEquals("market://details?id=com.ixlaro.centimetre.cutgrass", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void adImpression_reportsRevenueToFirebase() {
        startApp();
        JSBridge.showVideo();
        settle();
        List<String> events = messages("StubFirebaseAnalytics");
        assertTrue(events.stream().anyMatch(m -> m.startsWith("Ad_Impression_Revenue ")));
        assertTrue(events.stream().anyMatch(m -> m.startsWith("Total_Ads_Revenue_001 ")));
        // One impression of 0.012 already counts for the top-50% event, whose threshold was 0.01
        // at start-up.
        assertTrue(events.stream().anyMatch(m -> m.startsWith("AdLTV_OneDay_Top50Percent ")));
    }

    @Test
    public void googleSignIn_logsInStoresTheUserAndLogsInAgainAtTheNextStart() {
        startApp();
        // A random id keeps server records from earlier runs from matching this user.
        String id = "g-" + UUID.randomUUID();
        CoreSDK.getInstance().loginByGG();
        settle();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in screen must be started for a result with request code 666; the result below
        // is delivered back under that request.
        assertEquals(666, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", id).putExtra("id_token", "id-token").putExtra("display_name", "Ann Lee").putExtra("email", "ann@example.com"));
        // The server storage lookup must carry the new id, which shows that the sign-in result
        // reached the login flow.
        await("StubGameServer", m -> m.startsWith("/login-server.example/sdk_storage/get") && m.contains(id));
        settle();
        assertEquals(id, PreferenceUtil.getString(activity, "google_user"));
        assertFalse(PreferenceUtil.getString(activity, "token").isEmpty());
        assertFalse(PreferenceUtil.getString(activity, "ggToken").isEmpty());

        // A full destroy and a second start check that the stored google_user and tokens log in
        // again without the sign-in screen.
        controller.pause().stop().destroy();
        startApp();
        await("LayaSDK", m -> m.startsWith("ggLogin::{\"code\":200"));
    }

    @Test
    public void facebookSignIn_logsInStoresTheUserAndLogsInAgainAtTheNextStart() {
        startApp();
        String id = "fb-" + UUID.randomUUID();
        CoreSDK.getInstance().loginByFB();
        settle();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // Facebook's own request code routes the result back to the login manager.
        assertEquals(LoginManager.REQUEST_CODE, login.requestCode);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "fb-access").putExtra("user_id", id));
        await("StubGameServer", m -> m.startsWith("/login-server.example/sdk_storage/get") && m.contains(id));
        settle();
        assertEquals(id, PreferenceUtil.getString(activity, "facebook_user"));
        assertFalse(PreferenceUtil.getString(activity, "token").isEmpty());
        assertFalse(PreferenceUtil.getString(activity, "fbToken").isEmpty());

        controller.pause().stop().destroy();
        startApp();
        await("LayaSDK", m -> m.startsWith("fbLogin::{\"code\":200"));
    }

    @Test
    public void helpshift_asksForTheFaqScreen() {
        startApp();
        CoreSDK.getInstance().helpshift();
        // The exact list means one FAQ request, made from MainActivity.
        assertEquals(List.of("showFAQs from demo.MainActivity"), messages("StubHelpshift"));
    }

    @Test
    public void onDestroy_stopsThePeriodicPurchaseCheck() {
        startApp();
        JSBridge.loginUser();
        // Login is awaited to its last callback, so whatever it starts is running before the
        // destroy.
        awaitJs("uleeSDK.interstitialAdRuleCallback(");
        controller.pause().stop().destroy();
        // Clearing controller leaves nothing that could use the destroyed activity again.
        controller = null;
        // A stopped timer takes no new task.
        assertThrows(IllegalStateException.class, SDKBridge::queryIncomplete);
    }
}
