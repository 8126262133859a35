package com.brireza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.brireza.android.model.ConfigBean;
import com.brireza.android.utils.PreferenceUtil;

import demo.AppTestBase;
import demo.MainActivity;
import demo.MyApplication;
import gameserver.GameServerStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/** Start-up, version config and login rules of CoreSDK. */
public class CoreSDKRulesTest extends AppTestBase {

    /** An application and activity whose assets hold no config.json. */
    public static class NoConfigApplication extends MyApplication {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    public static class NoConfigActivity extends MainActivity {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    @Config(application = NoConfigApplication.class)
    public void missingConfig_failsInitAndStartsNothingElse() {
        Robolectric.buildActivity(NoConfigActivity.class).setup();
        settle();
        assertNull(ConfigBean.getConfig());
        assertFalse(messages("StubAppLovin").contains("initializeSdk"));
        assertTrue(messages("StubBilling").isEmpty());
        assertTrue(messages("StubGameServer").stream().noneMatch(m -> m.startsWith("/")));
    }

    @Test
    public void versionConfig_isAppliedOnlyWhenCodeIsZero() throws Exception {
        startApp();
        Method parseResult = CoreSDK.class.getDeclaredMethod("parseResult", String.class);
        parseResult.setAccessible(true);
        ConfigBean.Project project = ConfigBean.getConfig().getProject();
        project.setInterSwitch(false);
        String data = "\"data\":{\"config_key\":\"k2\",\"config_value\":\"{\\\"inter_switch\\\":\\\"open\\\",\\\"inter_policy\\\":\\\"p2\\\"}\",\"level_config\":{\"daily_inter_limit\":7}}}";

        parseResult.invoke(CoreSDK.getInstance(), "{\"code\":1," + data);
        assertFalse(project.isInterSwitch());
        assertEquals("cutgrass_b", PreferenceUtil.getString(activity, "version"));

        parseResult.invoke(CoreSDK.getInstance(), "{\"code\":0," + data);
        assertTrue(project.isInterSwitch());
        assertEquals("p2", field(project, "inter_policy"));
        assertEquals(7, field(project, "inter_limit"));
        assertEquals("k2", PreferenceUtil.getString(activity, "version"));

        parseResult.invoke(CoreSDK.getInstance(), "{\"code\":0,\"data\":{\"config_key\":\"k3\"}}");
        assertEquals("k2", PreferenceUtil.getString(activity, "version"));
    }

    @Test
    public void versionConfig_replaysTheCachedReplyWhenTheServerCannotBeReached() throws Exception {
        startApp();
        controller.pause().stop().destroy();
        offline(this::startApp);
        assertTrue(messages("LayaSDK").stream().anyMatch(m -> m.startsWith("getVersionConfig::Connection refused")));
        assertTrue(ConfigBean.getConfig().getProject().isInterSwitch());
    }

    @Test
    public void autoLogin_forgetsTheStoredUserWhenTheServerRefusesItsToken() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceUtil.putString(app, "google_user", "g-never-seen");
        PreferenceUtil.putString(app, "ggToken", "not-issued-here");
        startApp();
        await("LayaSDK", m -> m.startsWith("ggLogin::{\"code\":400"));
        settle();
        assertEquals("", PreferenceUtil.getString(app, "google_user"));
        assertEquals("", PreferenceUtil.getString(app, "ggToken"));
    }

    @Test
    public void googleSignIn_cancelAndErrorStoreNoUserAndAFailedLoginFetchesNoStorage() throws Exception {
        startApp();
        CoreSDK.getInstance().onActivityResult(activity, 666, Activity.RESULT_CANCELED, new Intent());
        CoreSDK.getInstance().onActivityResult(activity, 666, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("", PreferenceUtil.getString(activity, "google_user"));
        assertTrue(messages("StubGameServer").stream().noneMatch(m -> m.startsWith("/login-server.example/")));

        offline(() -> {
            CoreSDK.getInstance().onActivityResult(activity, 666, Activity.RESULT_OK, new Intent().putExtra("id", "g-offline"));
            settle();
        });
        // The failed login goes no further than the login server.
        assertEquals(List.of("12501: Sign in cancelled", "8: Internal error"), messages("AdjustLoginManager"));
    }

    /** Runs the step with the game servers out of reach: the setting points at a closed port. */
    private static void offline(Runnable step) throws Exception {
        String port = System.getProperty(GameServerStub.PORT_PROPERTY);
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(GameServerStub.PORT_PROPERTY, String.valueOf(closed.getLocalPort()));
        }
        try {
            step.run();
        } finally {
            System.setProperty(GameServerStub.PORT_PROPERTY, port);
        }
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
