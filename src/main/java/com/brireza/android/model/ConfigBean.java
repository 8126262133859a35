package com.brireza.android.model;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The SDK configuration read from assets/config.json.
 */
public class ConfigBean {

    private static ConfigBean config;

    private Project project;
    private AppLovinBean applovin;
    private GooglePayModel googlePayModel;

    /**
     * Reads assets/config.json and keeps it for getConfig. A missing or unreadable file gives
     * null.
     */
    public static ConfigBean load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("config.json"), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, ConfigBean.class);
        } catch (Exception e) {
            config = null;
        }
        return config;
    }

    public static ConfigBean getConfig() {
        return config;
    }

    public Project getProject() {
        return project;
    }

    public AppLovinBean getApplovin() {
        return applovin;
    }

    public GooglePayModel getGooglePayModel() {
        return googlePayModel;
    }

    public static class Project {
        private boolean versionConfig;
        private boolean interSwitch;
        private String inter_policy;
        private int inter_limit;
        /** Seconds between two interstitials. */
        private int distance;

        public boolean isVersionConfig() {
            return versionConfig;
        }

        public boolean isInterSwitch() {
            return interSwitch;
        }

        public void setInterSwitch(boolean interSwitch) {
            this.interSwitch = interSwitch;
        }

        public void setInter_policy(String inter_policy) {
            this.inter_policy = inter_policy;
        }

        public void setInter_limit(int inter_limit) {
            this.inter_limit = inter_limit;
        }

        public int getDistance() {
            return distance;
        }
    }

    public static class AppLovinBean {
        private boolean debug;
        private String video;
        private String inter;
        private String banner;

        public boolean isDebug() {
            return debug;
        }

        public String getVideo() {
            return video;
        }

        public String getInter() {
            return inter;
        }

        public String getBanner() {
            return banner;
        }
    }

    public static class GooglePayModel {
        private boolean useful;
        private String[] productIDs;
        private String[] subIDs;

        public boolean isUseful() {
            return useful;
        }

        public String[] getProductIDs() {
            return productIDs;
        }

        public String[] getSubIDs() {
            return subIDs;
        }
    }
}
