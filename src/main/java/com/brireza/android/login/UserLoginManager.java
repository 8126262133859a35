/*
 * Signs a player in with Google or Facebook, exchanges the result with a login server over HTTP,
 * and reports the outcome to the game through SDKCallbackManager. init must run before anything
 * else, because it stores the Activity and builds the Google client and Facebook CallbackManager
 * that the other methods use. Google results come back through handleSignInResult; Facebook
 * results come back through fbLoginBack, which feeds the callback registered in loginByFacebook
 * and then getLoginInfo's Graph request. Both paths save the provider user id in preferences and
 * run login on a ThreadManager thread, which chains into getStorage and then loginSuccess.
 * Failures send loginCancel or loginError, with loginType 1 for Facebook and 2 for Google.
 */
package com.brireza.android.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.brireza.android.R;
import com.brireza.android.callback.SDKCallbackManager;
import com.brireza.android.model.UserResponse;
import com.brireza.android.thread.ThreadManager;
import com.brireza.android.utils.LogUtil;
import com.brireza.android.utils.PreferenceUtil;
import com.safedk.android.utils.Logger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class UserLoginManager {

    private static final String TAG = "AdjustLoginManager";

    private static UserLoginManager instance;

    /**
     * This is the Activity from the last init, and it stays null until init runs. It owns the
     * sign-out listener, starts the sign-in intent, and supplies the preferences and package name.
     */
    private Activity context;
    private FirebaseAuth mAuth;
    /**
     * It receives Facebook activity results through fbLoginBack and hands them to the callback
     * registered in loginByFacebook.
     */
    private CallbackManager fbCallbackManager;
    private GoogleSignInClient client;

    private UserLoginManager() {

    }

    /**
     * Lazily creates one shared instance on the first call. Later calls return that same object,
     * carrying whatever state the last init left in it.
     */
    public static UserLoginManager getInstance() {
        if (null == instance) {
            instance = new UserLoginManager();
        }

        return instance;
    }

    /**
     * Calling init again replaces the Activity and creates a new Google client and a new
     * CallbackManager. A Facebook callback registered on the old manager then no longer receives
     * results passed to fbLoginBack.
     */
    public void init(Activity activity) {
        this.context = activity;
        this.mAuth = FirebaseAuth.getInstance();
        String webClientId = activity.getString(R.string.default_web_client_id);
        // requestIdToken with the web client id makes the signed-in account carry an ID token,
        // which handleSignInResult forwards to the server as id_token.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(webClientId)
                .build();
        this.client = GoogleSignIn.getClient(activity, gso);
        this.fbCallbackManager = CallbackManager.Factory.create();

    }


    public void loginByGoogle(int requestCode) {
        // Signing out first clears the cached account, so the user picks an account again. The
        // intent starts only after sign-out completes, and the listener is scoped to the Activity.
        // The caller must pass the resulting Task to handleSignInResult.
        client.signOut().addOnCompleteListener(this.context, task -> {
            Intent signInIntent = client.getSignInIntent();
            safedk_Activity_startActivityForResult(context, signInIntent, requestCode);
        });

    }

    /**
     * getResult throws ApiException when sign-in failed. On success, the account id is stored
     * under google_user, which getStorage later reads. Only name and email are percent-encoded in
     * the query; the id and token are appended as they are.
     */
    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String accountId = account.getId();
            PreferenceUtil.putString(this.context, "google_user", accountId);
            String idToken = account.getIdToken();
            String name = account.getDisplayName();
            String email = account.getEmail();
            String url = "https://login-server.example/login?action=google_login&uid=" + SensorsDataAPI.sharedInstance().getDistinctId() + "&package=" + this.context.getPackageName() + "&ggid=" + accountId + "&id_token=" + idToken + "&name=" + encode(name) + "&email=" + encode(email);
            // The network call runs off the calling thread, and login itself sends the final
            // callback to the game.
            ThreadManager.getInstance().getThreadService().execute(() -> {
                this.login(url, name, email);
            });

        } catch (ApiException e) {
            String msg = e.getLocalizedMessage();
            LogUtil.getInstance().e(TAG, msg);
            // When the exception has no message, the game receives no callback at all.
            if (null == msg) {
                return;
            }
            // Any message containing 12501 is reported as loginCancel, and every other message
            // becomes loginError. JSONObject.quote escapes quotes and backslashes in the message,
            // so the payload stays valid JSON.
            if (msg.contains("12501")) {
                SDKCallbackManager.getInstance().callbackToGame("loginCancel", "{\"loginType\":2}");
            } else {
                SDKCallbackManager.getInstance().callbackToGame("loginError", "{\"loginType\":2, \"errorMsg\":" + JSONObject.quote(msg) + "}");
            }
        }
    }

    public void loginByFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A still-valid current Facebook token is logged out first, so the login below asks again
        // for email and public_profile.
        if (accessToken != null && !accessToken.isExpired()) {
            LoginManager.getInstance().logOut();
        }
        List<String> permissionNeeds = Arrays.asList("email", "public_profile");
        LoginManager.getInstance().logInWithReadPermissions(this.context, permissionNeeds);
        // The callback is registered after the login is started on each call. Results arrive only
        // once the host forwards onActivityResult to fbLoginBack.
        LoginManager.getInstance().registerCallback(this.fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getLoginInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                SDKCallbackManager.getInstance().callbackToGame("loginCancel", "{\"loginType\":1}");
                LogUtil.getInstance().e(TAG, "FB_Cancel");
            }

            @Override
            public void onError(FacebookException error) {
                // A null error sends nothing to the game.
                if (null != error) {
                    String msg = error.getLocalizedMessage();
                    LogUtil.getInstance().e(TAG,"Error::" + msg);
                    SDKCallbackManager.getInstance().callbackToGame("loginError", "{\"loginType\":1, \"errorMsg\":" + JSONObject.quote(msg) + "}");
                }

            }
        });
    }

    public void fbLoginBack(int requestCode, int resultCode, Intent data) {
        // This must be called from the host Activity's onActivityResult; without it, none of the
        // Facebook callbacks fire.
        this.fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void getLoginInfo(AccessToken accessToken) {
        LogUtil.getInstance().e(TAG,"FB_TOKEN received");
        // The Graph callback gets either a user object or a response carrying an error. Only the
        // object branch continues to the server login.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (JSONObject object, GraphResponse response) -> {
            if (null != object) {
                String id = object.optString("id");
                // The Facebook id is stored under facebook_user, which getStorage reads later as
                // userid.
                PreferenceUtil.putString(this.context, "facebook_user", id);
                String name = object.optString("name");
                String gender = object.optString("gender");
                String email = object.optString("email");
                String locale = object.optString("locale");
                // The picture url sits at picture.data.url, and each level is null-checked, so a
                // missing level leaves avatar empty.
                JSONObject jsonObject = object.optJSONObject("picture");
                String avatar = "";
                if (jsonObject != null) {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        avatar = dataObject.optString("url");
                    }
                }
                LogUtil.getInstance().e(TAG, object.toString());
                String url = "https://login-server.example/login?action=facebook_login&uid=" + SensorsDataAPI.sharedInstance().getDistinctId() + "&package=" + this.context.getPackageName() + "&id_token=" + accessToken.getToken() + "&fbid=" + id + "&name=" + encode(name) + "&email=" + encode(email);
                ThreadManager.getInstance().getThreadService().execute(() -> {
                    this.login(url, name, email);

                });
            } else {
                // If there is neither a user object nor a response error, nothing is reported to
                // the game.
                if (null != response && null != response.getError()) {
                    LogUtil.getInstance().e(TAG,"FB_Response::" + response.getError().toString());
                    String msg = response.getError().getErrorMessage();
                    SDKCallbackManager.getInstance().callbackToGame("loginError", "{\"loginType\":1, \"errorMsg\":" + JSONObject.quote(msg) + "}");
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link,gender,birthday,email,picture,locale,updated_time,timezone,age_range,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Builds the payload later sent with loginSuccess, then GETs the url. Tokens are stored only
     * when the HTTP status is 200 and the body's code field is also 200.
     */
    private void login(String url, String name, String email) {
        JSONObject object = new JSONObject();
        // The provider is inferred from the url text: facebook_login means Facebook, and anything
        // else is treated as Google.
        boolean fb = url.contains("facebook_login");
        // Cleared only when the tokens are stored; otherwise the game gets loginError with it.
        String error = "login failed";
        BufferedReader reader = null;
        try {
            object.put("uid", SensorsDataAPI.sharedInstance().getDistinctId());
            object.put("autoLogin", false);
            object.put("name", name);
            object.put("email", email);
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            // Only a read timeout of five seconds is set; the connect timeout keeps the
            // connection's default.
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            InputStream inputStream;
            if (code == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                // A non-200 body is read from the error stream. If that stream is null,
                // constructing the reader throws, and the catch turns this into the error message.
                inputStream = connection.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            // readLine drops the line breaks, so the body is joined into one string before
            // parsing.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            LogUtil.getInstance().e(TAG, "login::" + code);
            // For example, HTTP 200 with a body code of 500 leaves error as "login failed", and
            // HTTP 404 skips parsing and gives the same result.
            if (code == HttpURLConnection.HTTP_OK) {
                Gson gson = new Gson();
                UserResponse userResponse = gson.fromJson(result, UserResponse.class);
                int resultCode = userResponse.getCode();
                if (resultCode == 200) {
                    UserResponse.UserModel userModel = userResponse.getData();
                    PreferenceUtil.putString(this.context, "token", userModel.getToken());
                    if (fb) {
                        PreferenceUtil.putString(this.context, "fbToken", userModel.getFbtoken());
                    } else {
                        PreferenceUtil.putString(this.context, "ggToken", userModel.getGgtoken());
                    }
                    error = null;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null exception message into the text "null", so errorMsg
            // still carries something.
            error = String.valueOf(e.getMessage());
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only a login that stored its tokens goes on to getStorage and loginSuccess.
            if (null == error) {
                this.getStorage(object, fb);
            } else {
                // The loginType mirrors the url check: 1 when fb is true, otherwise 2.
                SDKCallbackManager.getInstance().callbackToGame("loginError", "{\"loginType\":" + (fb ? 1 : 2) + ", \"errorMsg\":" + JSONObject.quote(error) + "}");
            }

        }

    }

    /**
     * Adds loginType to the payload, plus a storage field when the server answers HTTP 200 with
     * code 0 and a data object. Unlike login, success here is code 0, not 200.
     */
    private void getStorage(JSONObject jsonObject, boolean fb) {
        BufferedReader reader = null;
        try {
            // Build.MODEL adds the device model, and userid comes from the preference saved
            // earlier in the same login flow.
            String url = "https://login-server.example/sdk_storage/get?package_name=" + this.context.getPackageName() + "&model=" + Build.MODEL;
            if (fb) {
                url = url + "&usertype=facebook&userid=" + PreferenceUtil.getString(this.context, "facebook_user");
                jsonObject.put("loginType", 1);
            } else {
                url = url + "&usertype=google&userid=" + PreferenceUtil.getString(this.context, "google_user");
                jsonObject.put("loginType", 2);
            }
            LogUtil.getInstance().e(TAG,"getStorage::url::" + url);
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            InputStream inputStream;
            if (code == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            LogUtil.getInstance().e(TAG, "getStorage::" + result);
            if (code == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObj = new JSONObject(result);
                JSONObject dataObj = jsonObj.optJSONObject("data");
                int resultCode = jsonObj.optInt("code");
                if (resultCode == 0) {
                    if (null != dataObj) {
                        jsonObject.put("storage", dataObj);
                    }
                }

            }
        } catch (Exception e) {
            // Any exception only leaves out the storage field; the login is still reported as a
            // success.
            e.printStackTrace();
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Sent from finally on every path, so storage failures never block the login. The
            // payload holds uid, autoLogin false, name, email and loginType, plus storage when it
            // was returned.
            SDKCallbackManager.getInstance().callbackToGame("loginSuccess", jsonObject.toString());
        }
    }

    // Percent-encodes a query value; null is sent as the text "null"
    private static String encode(String value) {
        try {
            // For example, the name Ann Lee is sent as Ann+Lee, and an @ in an email becomes %40.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    // Logs the call and starts the activity unless the intent is null
    public static void safedk_Activity_startActivityForResult(Activity activity, Intent intent,
            int requestCode) {
        // This log line is written even when the intent turns out to be null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

}
