package com.brireza.android.model;

/**
 * Reply of the game-config service: {"code":0,"data":{"config_key":…,"config_value":"{…}",
 * "level_config":{"daily_inter_limit":…}}}.
 */
public class VersionModel {
    private int code;
    private VersionData data;

    public int getCode() {
        return code;
    }

    public VersionData getData() {
        return data;
    }

    public static class VersionData {
        private String config_key;
        /** A JSON object in a string: inter_switch, inter_policy. */
        private String config_value;
        private LevelConfigData level_config;

        public String getConfig_key() {
            return config_key;
        }

        public String getConfig_value() {
            return config_value;
        }

        public LevelConfigData getLevel_config() {
            return level_config;
        }
    }

    public static class LevelConfigData {
        private int daily_inter_limit;

        public int getDaily_inter_limit() {
            return daily_inter_limit;
        }
    }
}
