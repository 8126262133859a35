package com.brireza.android.model;

/**
 * Reply of the login server: {"code":200,"data":{"uid":…,"token":…,"fbtoken"|"ggtoken":…}}.
 */
public class UserResponse {
    private int code;
    private UserModel data;

    public int getCode() {
        return code;
    }

    public UserModel getData() {
        return data;
    }

    public static class UserModel {
        private String uid;
        private String token;
        private String fbtoken;
        private String ggtoken;

        public String getUid() {
            return uid;
        }

        public String getToken() {
            return token;
        }

        public String getFbtoken() {
            return fbtoken;
        }

        public String getGgtoken() {
            return ggtoken;
        }
    }
}
