/*
 * Acts as the single entry point the game's activity drives for notifications, ads, remote config,
 * login, payment and version settings. init wires up each service in a fixed order, then loads the
 * bundled config. It also starts background work on the shared thread service: auto-login with
 * stored Facebook or Google accounts, and an optional version-config fetch whose fields rewrite
 * the in-memory ConfigBean project settings. Results reach the game as named events through
 * SDKCallbackManager.callbackToGame. Several values persist through PreferenceUtil so later
 * launches and offline fallbacks can reuse them. The activity stored by init is read by most later
 * calls, so init must run first.
 */
package com.brireza.android;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.gson.Gson;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Support;
import com.brireza.android.ad.BannerAd;
import com.brireza.android.ad.InterstitialAd;
import com.brireza.android.ad.RewardedAd;
import com.brireza.android.callback.SDKCallback;
import com.brireza.android.callback.SDKCallbackManager;
import com.brireza.android.event.SDKEventManager;
import com.brireza.android.login.UserLoginManager;
import com.brireza.android.model.ConfigBean;
import com.brireza.android.model.UserResponse;
import com.brireza.android.model.VersionModel;
import com.brireza.android.pay.LayaPayManager;
import com.brireza.android.thread.ThreadManager;
import com.brireza.android.utils.LogUtil;
import com.brireza.android.utils.PreferenceUtil;
import com.safedk.android.utils.Logger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreSDK {

    /**
     * Used both as the preference key holding the server's redeem value and as the analytics event
     * name logged when that value arrives.
     */
    public static final String SERVER_CONFIG="server_config";
    public static final String ADJUST_CONFIG="adjust_config";

    private static final String TAG="LayaSDK";
    /**
     * Request code handed to the Google sign-in flow; onActivityResult matches it to route the
     * result to Google handling, and sends every other code to the Facebook callback.
     */
    private static final int REQUEST_GG=666;

    private static CoreSDK instance;

    private Activity activity;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * The null check is repeated inside the lock so that two threads passing the first check
     * together still create only one instance.
     */
    public static CoreSDK getInstance(){
        if(instance==null){
            synchronized (CoreSDK.class){
                if(instance==null){
                    instance=new CoreSDK();
                }
            }
        }
        return instance;
    }

    /**
     * Private so callers can only reach the object through getInstance.
     */
    private CoreSDK(){}

    /**
     * The order matters: the activity field is set before anything else because the Firebase
     * listener, AppLovin setup, config loading and background requests all read it. The game
     * callback is registered last.
     */
    public void init(Activity activity, final SDKCallback callback){
        LogUtil.getInstance().e(TAG,"sdk_init::1.0.2");
        // Stays null until init runs, so toStore, helpshift and the network helpers depend on init
        // having been called first.
        this.activity=activity;
        onCreate(activity);

        initFB();
        UserLoginManager.getInstance().init(activity);

        // An AppLovin failure is only logged, so Firebase config and game initialisation still
        // run.
        try{
            initAppLovinSDK();
        }catch (Exception e){
            LogUtil.getInstance().e(TAG,e.getMessage());
        }

        initFirebaseConfig();
        gameInitSuccess();
        SDKCallbackManager.getInstance().init(callback);
    }

    /**
     * With a 3600-second minimum interval, a fetch within an hour of the last successful one is
     * served from the cached values instead of the network.
     */
    private void initFirebaseConfig() {
        mFirebaseRemoteConfig=FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings=new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        getFirebaseConfig();
    }

    private void getFirebaseConfig(){
        // Runs asynchronously; the listener fires later on completion. A failed fetch is silently
        // ignored, which leaves SDKApplication.thresholds at whatever value it already had.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if(task.isSuccessful()){
                            boolean updated=task.getResult();
                            LogUtil.getInstance().d(TAG,"Config params updated: "+updated);
                            // Every parameter is converted to a string and logged as one JSON
                            // object, for inspection only; nothing from this map is stored.
                            Map<String,FirebaseRemoteConfigValue> allValues=mFirebaseRemoteConfig.getAll();
                            Map<String,Object> params=new HashMap<>();
                            for(Map.Entry<String, FirebaseRemoteConfigValue> entry:allValues.entrySet()){
                                params.put(entry.getKey(),entry.getValue().asString());
                            }
                            LogUtil.getInstance().d(TAG,"Config::"+new JSONObject(params).toString());

                            // The device locale's country code is itself the Remote Config key: a
                            // device set to country "US" reads the parameter named "US".
                            String countryCode=activity.getResources().getConfiguration().locale.getCountry();
                            String thresholds=mFirebaseRemoteConfig.getString(countryCode);
                            // A missing key yields Remote Config's empty default string, so only
                            // countries with a configured value overwrite the thresholds.
                            if(!TextUtils.isEmpty(thresholds)){
                                SDKApplication.thresholds=thresholds;
                                LogUtil.getInstance().d(TAG,"thresholds::"+thresholds);
                            }
                        }
                    }
                });
    }

    /**
     * The class is looked up by name first so the Facebook flags are set only when the Facebook
     * SDK is present at runtime. A lookup failure just leaves both flags untouched.
     */
    private void initFB(){
        boolean hasFacebook=false;
        try{
            Class.forName("com.facebook.FacebookSdk");
            hasFacebook=true;
        }catch (Exception e){
            // Facebook SDK is not bundled
        }
        if(hasFacebook){
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        }
    }

    /**
     * This step fails early. If the bundled config or its project section is missing, the game
     * gets onPluginInitFailed with a setup message, and no background login, payment setup or
     * success callback happens.
     */
    private void gameInitSuccess(){
        LogUtil.getInstance().e(TAG,"game_init");
        try{
            ConfigBean config=ConfigBean.load(activity);
            if(config==null || config.getProject()==null){
                initFail("请依照文档将config.json文件放在项目的assets目录中");
                return;
            }
            // All network work runs off the calling thread in sequence. Facebook auto-login runs
            // first, then Google, then the version config only when the project enables it.
            ThreadManager.getInstance().getThreadService().execute(()->{
                fbLogin();
                ggLogin();
                if(config.getProject().isVersionConfig()){
                    getVersionConfig();
                }
            });

            // The payment manager is only initialised when the config carries a Google pay model
            // marked useful.
            if(config.getGooglePayModel()!=null&&config.getGooglePayModel().isUseful()){
                LayaPayManager.getInstance().init(activity);
            }
            String packageName=activity.getPackageName();
            try{
                // The app's versionName is sent with onPluginInitSuccess. If the package lookup
                // fails, the success callback is skipped and only a stack trace is printed.
                String versionName=activity.getPackageManager().getPackageInfo(packageName,0).versionName;
                SDKCallbackManager.getInstance().callbackToGame("onPluginInitSuccess",versionName);
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the server config query from the package name, the analytics distinct id and the
     * stored gaid and media_source preferences. It then fetches it on the thread service; a
     * failure while building is reported to the game as onPluginInitFailed.
     */
    private void initConfig() {
        try{
            String packageName=activity.getPackageName();
            String distinctId= SensorsDataAPI.sharedInstance().getDistinctId();
            String gaid=PreferenceUtil.getString(activity,"gaid");
            String sourceTracking=PreferenceUtil.getString(activity,"media_source");

            String url="https://gameapi.example/sdkconfig?package_name="+packageName+"&distinct_id="+distinctId+"&gaid="+gaid+"&idfv=&idfa=&attribution=adjust&media_source="+sourceTracking;
            ThreadManager.getInstance().getThreadService().execute(()->{
                getServerConfig(url);
            });
        }catch (Exception e){
            initFail(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Every initialisation failure reaches the game through this single event name.
     */
    private void initFail(String msg){
        SDKCallbackManager.getInstance().callbackToGame("onPluginInitFailed",msg);
    }

    /**
     * Returns silently when there is no config or no AppLovin section. The mediation provider is
     * set before initializeSdk, and ad units are created only inside the completion callback, once
     * the SDK is ready.
     */
    private void initAppLovinSDK(){
        ConfigBean config=ConfigBean.getConfig();
        if(config==null)return;
        ConfigBean.AppLovinBean bean=config.getApplovin();
        if(bean==null)return;
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        AppLovinSdk.initializeSdk(activity, configuration->{
            if(bean.isDebug()){
                AppLovinSdk.getInstance(activity).showMediationDebugger();
            }
            LogUtil.getInstance().d(TAG,"AppLovin SDK is initialized, start loading ads");

            String videoUnitId=bean.getVideo();
            // Each ad format is set up only when its unit id is non-null and non-empty, so a
            // config may enable any subset of rewarded, interstitial and banner.
            if(videoUnitId!=null&&!videoUnitId.isEmpty()){
                RewardedAd.getInstance().setUnitId(videoUnitId).init(activity);
            }

            String interstitialUnitId=bean.getInter();
            if(interstitialUnitId!=null&&!interstitialUnitId.isEmpty()){
                InterstitialAd.getInstance().setUnitId(interstitialUnitId).init(activity);
            }

            String bannerUnitId=bean.getBanner();
            if(bannerUnitId!=null&&!bannerUnitId.isEmpty()){
                // The banner is attached to the activity's root content view.
                BannerAd.getInstance().setUnitId(bannerUnitId).init(activity,(ViewGroup)activity.findViewById(android.R.id.content));
            }
        });

    }

    /**
     * Creates the notification channel that FCM messages are posted to; channels exist only from
     * Android O (API 26), so older devices skip the step. The channel uses low importance.
     */
    private void onCreate(final Activity activity) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationManager notificationManager
                    =activity.getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel=new NotificationChannel("fcm_default_channel",
                    "Notification",NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Logs every extra on the launching intent, such as the data carried when the app is
        // opened from a notification.
        if(activity.getIntent().getExtras()!=null){
            for(String key:activity.getIntent().getExtras().keySet()){
                Object value=activity.getIntent().getExtras().get(key);
                LogUtil.getInstance().d(TAG,"Key: "+key+" Value: "+value);
            }
        }

        // The FCM registration token is only logged here; on failure the exception is logged and
        // nothing else happens.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if(!task.isSuccessful()){
                    LogUtil.getInstance().e(TAG,"Fetching FCM registration token failed::"+task.getException());
                    return;
                }
                String token=task.getResult();
                LogUtil.getInstance().d(TAG,"FCM registration Token::"+token);
            }
        });
    }

    /**
     * Forwards sign-in results to the login manager. Only REQUEST_GG is treated as Google, and
     * everything else is passed to the Facebook login callback with its original codes.
     */
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if(requestCode==REQUEST_GG){
            Task<GoogleSignInAccount> task=GoogleSignIn.getSignedInAccountFromIntent(data);
            UserLoginManager.getInstance().handleSignInResult(task);
        }else{
            UserLoginManager.getInstance().fbLoginBack(requestCode,resultCode,data);
        }
    }

    public void onPause(final Activity activity) {

    }

    public void onResume(Activity activity) {

    }

    /**
     * Releases the payment manager with the activity; the other lifecycle hooks take no action.
     */
    public void onDestroy(Activity activity) {
        LayaPayManager.getInstance().onDestroy();
    }

    public void onStart(final Activity activity) {

    }

    public void onStop(final Activity activity) {

    }

    /**
     * Opens this app's page in the Play Store app: setPackage limits the intent to that store. If
     * the store is absent, the thrown exception is caught and only printed.
     */
    public void toStore() {
        try{
            String packageName=activity.getPackageName();
            Uri uri=Uri.parse("market://details?id="+packageName);
            Intent intent=new Intent(Intent.ACTION_VIEW,uri);
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Activity_startActivity(activity,intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Logs the call through the SafeDK logger before starting the activity; a null intent returns
     * without starting anything.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent==null){
            return;
        }
        activity.startActivity(intent);
    }

    public void review() {
    }

    /**
     * Reports a guest login to the game at once with result "1", then fetches the A/B version in
     * the background. The game receives abVersion later, and only on HTTP 200.
     */
    public void visitorLogin() {
        SDKCallbackManager.getInstance().callbackToGame("loginResult","1");
        ThreadManager.getInstance().getThreadService().execute(()->{
            getABVersion();
        });
    }

    public void loginByGG(){
        UserLoginManager.getInstance().loginByGoogle(REQUEST_GG);
    }

    /**
     * facebook登录
     */
    public void loginByFB(){
        UserLoginManager.getInstance().loginByFacebook();
    }

    /**
     * helpshift客服
     */
    public void helpshift(){
        // Opens the Helpshift FAQ screen with a default configuration on the stored activity.
        ApiConfig config=new ApiConfig.Builder().build();
        Support.showFAQs(activity,config);
    }

    /**
     * Runs on a worker thread and blocks on the network. The body is read from the error stream on
     * non-200 replies, but only a 200 body is forwarded to the game. Other replies and exceptions
     * are only logged.
     */
    private void getABVersion(){
        BufferedReader reader=null;
        String result = "";
        int responseCode=-1;
        try{
            StringBuffer sb=new StringBuffer();
            String packageName=activity.getPackageName();
            final String url="https://fc.example/2016-08-15/proxy/monitor/payout_pagsmile/?action=abversion&package="+packageName;
            LogUtil.getInstance().e(TAG,"getABVersion::"+url );
            URL netUrl=new URL(url );
            HttpURLConnection connection=(HttpURLConnection)netUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            responseCode=connection.getResponseCode();
            InputStream inputStream=null;
            if(responseCode==HttpURLConnection.HTTP_OK){
                inputStream=connection.getInputStream();
            }else{
                inputStream=connection.getErrorStream();
            }
            // If the connection returns no error stream, building the reader throws. The catch
            // below then logs the exception instead of crashing the worker.
            reader=new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while((line=reader.readLine())!=null){
                sb.append(line);
            }
            result=sb.toString();
            if(responseCode==HttpURLConnection.HTTP_OK){
                SDKCallbackManager.getInstance().callbackToGame("abVersion",result);
            }
            LogUtil.getInstance().e(TAG,"getABVersion::code="+responseCode+", result::"+result);
        }catch (Exception e){
            LogUtil.getInstance().e(TAG,"getABVersion::"+e);
        }finally{
            if(reader!=null){
                try{
                    reader.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the server for this app version's game config. Any config_key stored by an earlier run
     * is sent so the server can keep the device on the same variant. A 200 body is parsed; a
     * non-200 reply without an exception parses nothing.
     */
    private void getVersionConfig(){
        BufferedReader reader=null;
        String result="";
        int responseCode=-1;
        try{
            StringBuffer sb=new StringBuffer();
            String packageName=activity.getPackageName();
            String distinctId=SensorsDataAPI.sharedInstance().getDistinctId();
            PackageManager manager=activity.getPackageManager();
            PackageInfo info=manager.getPackageInfo(packageName,0);
            final String url="https://gameapi.example/game-config?package_name="+packageName+"&distinctId="+distinctId+"&app_version="+info.versionName;
            // The "version" preference is written by parseResult, so the first run sends no
            // config_key and later runs send the key last received.
            String config_key=PreferenceUtil.getString(activity,"version","");
            String real_url;
            if(!TextUtils.isEmpty(config_key)){
                real_url=url+"&config_key="+config_key;
            }else{
                real_url=url;
            }
            LogUtil.getInstance().e(TAG,"getVersionConfig::"+real_url );
            URL netUrl=new URL(real_url );
            HttpURLConnection connection=(HttpURLConnection)netUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            responseCode=connection.getResponseCode();
            InputStream inputStream=null;
            if(responseCode==HttpURLConnection.HTTP_OK){
                inputStream=connection.getInputStream();
            }else{
                inputStream=connection.getErrorStream();
            }
            reader=new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while((line=reader.readLine())!=null){
                sb.append(line);
            }
            result=sb.toString();
            if(responseCode==200){
                parseResult(result);
            }
            LogUtil.getInstance().e(TAG,"getVersionConfig::code="+responseCode+"result::"+result);
        }catch (Exception e){
            LogUtil.getInstance().e(TAG,"getVersionConfig::"+e.getMessage());
            // On any exception, the last cached body is replayed so offline launches still apply
            // the previous settings; with no cache, parseResult just logs.
            parseResult(PreferenceUtil.getString(activity,"version_config"));
        }finally{
            if(reader!=null){
                try{
                    reader.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Caches the raw body under "version_config" before parsing, so the offline fallback replays
     * exactly what was last received. The data object is forwarded to the game as-is. Only a reply
     * with code 0 changes the in-memory project settings.
     */
    private void parseResult(String result){
        if(TextUtils.isEmpty(result)){
            LogUtil.getInstance().d(TAG,"no net no msg");
        }else{
            try{
                PreferenceUtil.putString(activity,"version_config",result);
                JSONObject object=new JSONObject(result);
                JSONObject dataObj=object.optJSONObject("data");
                if(dataObj!=null){
                    SDKCallbackManager.getInstance().callbackToGame("versionConfig",dataObj.toString());
                }
                Gson gson=new Gson();
                VersionModel model=gson.fromJson(result,VersionModel.class);
                if(model.getCode()==0){
                    VersionModel.VersionData versionData=model.getData();
                    if(versionData!=null){
                        String versionConfig=versionData.getConfig_value();
                        // config_value holds JSON encoded as a string, so it is parsed a second
                        // time to reach the interstitial settings.
                        JSONObject jsonObject=new JSONObject(versionConfig);
                        String interSwitch=jsonObject.optString("inter_switch");
                        String interPolicy=jsonObject.optString("inter_policy");
                        LogUtil.getInstance().e(TAG,"interSwitch::"+interSwitch);
                        // Only the exact value "open" turns interstitials on; any other value,
                        // including a missing field (optString gives ""), turns them off.
                        ConfigBean.getConfig().getProject().setInterSwitch("open".equals(interSwitch));
                        // An empty policy keeps the existing one instead of clearing it.
                        if(!TextUtils.isEmpty(interPolicy)){
                            ConfigBean.getConfig().getProject().setInter_policy(interPolicy);
                        }

                        // The config key is attached to every later analytics event as the
                        // "$config_key" super property. It is stored under "version" for the next
                        // request and logged once as a version_config event.
                        String config_key=versionData.getConfig_key();
                        JSONObject superJson=new JSONObject();
                        superJson.put("$config_key",config_key);
                        SensorsDataAPI.sharedInstance().registerSuperProperties(superJson);
                        PreferenceUtil.putString(activity,"version",config_key);
                        Map<String,Object> params=new HashMap<>();
                        params.put("config_key",config_key);
                        SDKEventManager.getInstance().logEvent("version_config",params);
                        VersionModel.LevelConfigData data=versionData.getLevel_config();
                        // The daily interstitial limit is updated only when the reply includes a
                        // level config.
                        if(data!=null){
                            ConfigBean.getConfig().getProject().setInter_limit(data.getDaily_inter_limit());
                        }
                    }
                }
            }catch(JSONException|RuntimeException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a worker thread. On HTTP 200, the redeem field is stored under SERVER_CONFIG and
     * logged as an event; a missing field stores "" because of optString. Any exception becomes a
     * get_server_error event carrying its message.
     */
    private void getServerConfig(String url){
        LogUtil.getInstance().e(TAG,"getServerConfig::"+url);
        BufferedReader reader=null;
        String result="";
        int responseCode=-1;
        try{
            StringBuffer sb=new StringBuffer();
            URL netUrl=new URL(url );
            HttpURLConnection connection=(HttpURLConnection)netUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            responseCode=connection.getResponseCode();
            InputStream inputStream=null;
            if(responseCode==HttpURLConnection.HTTP_OK){
                inputStream=connection.getInputStream();
            }else{
                inputStream=connection.getErrorStream();
            }
            reader=new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while((line=reader.readLine())!=null){
                sb.append(line);
            }
            result=sb.toString();
            if(responseCode==200){
                JSONObject json=new JSONObject(result);
                String redeem=json.optString("redeem");
                PreferenceUtil.putString(activity,SERVER_CONFIG,redeem);
                Map<String,Object> params=new HashMap<>();
                params.put("redeem",redeem);
                SDKEventManager.getInstance().logEvent(SERVER_CONFIG,params);
            }
            LogUtil.getInstance().e(TAG,result);
        }catch (Exception e){
            e.printStackTrace();
            Map<String,Object> params=new HashMap<>();
            params.put("error_msg",e.getMessage());
            SDKEventManager.getInstance().logEvent("get_server_error",params);
        }finally{
            if(reader!=null){
                try{
                    reader.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Silently re-authenticates a stored Google account with the game server. It does nothing when
     * no Google user id is saved, and the token is added only when one is stored.
     */
    private void ggLogin(){
        String userId=PreferenceUtil.getString(activity,"google_user");
        if(TextUtils.isEmpty(userId))return;
        String ggToken=PreferenceUtil.getString(activity,"ggToken");
        String url="https://gameapi.example/login?action=google_login&uid="+ SensorsDataAPI.sharedInstance().getDistinctId()+"&package="+activity.getPackageName()+"&ggid="+userId;
        // logged without the token
        String logUrl=url;
        if(!TextUtils.isEmpty(ggToken)){
            url+="&ggtoken="+ggToken;
        }
        LogUtil.getInstance().e(TAG,"ggLogin url::"+logUrl);
        BufferedReader reader=null;
        String result="";
        int responseCode=-1;
        try{
            StringBuffer sb=new StringBuffer();
            URL netUrl=new URL(url);
            HttpURLConnection conn=(HttpURLConnection)netUrl.openConnection();
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            responseCode=conn.getResponseCode();
            InputStream inputStream=null;
            if(responseCode==HttpURLConnection.HTTP_OK){
                inputStream=conn.getInputStream();
            }else {
                inputStream=conn.getErrorStream();
            }
            reader=new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line=reader.readLine())!=null){
                sb.append(line);
            }
            result=sb.toString();
            LogUtil.getInstance().e(TAG,"ggLogin::"+result);
            // The HTTP status and the body's own code are checked separately. Body code 200 stores
            // the server token and reports loginSuccess with uid and autoLogin true. Body code 400
            // deletes the stored Google id and token, so later launches skip this call.
            if(responseCode==HttpURLConnection.HTTP_OK){
                Gson gson=new Gson();
                UserResponse userResponse=gson.fromJson(result, UserResponse.class);
                if(userResponse.getCode()==200){
                    UserResponse.UserModel userModel=userResponse.getData();
                    PreferenceUtil.putString(activity,"token",userModel.getToken());
                    JSONObject extraInfo=new JSONObject();
                    extraInfo.put("uid",userModel.getUid());
                    extraInfo.put("autoLogin",true);
                    SDKCallbackManager.getInstance().callbackToGame("loginSuccess",extraInfo.toString());
                }else if(userResponse.getCode()==400){
                    PreferenceUtil.remove(activity,"google_user");
                    PreferenceUtil.remove(activity,"ggToken");
                }
            }

        }catch (Exception e){
            LogUtil.getInstance().e(TAG,"ggLogin error::"+e.getMessage());
            e.printStackTrace();
        }finally{
            if(reader!=null){
                try{
                    reader.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors ggLogin for Facebook with its own preference keys. It runs before ggLogin on the
     * same worker, so a device with both accounts saved can report loginSuccess twice.
     */
    private void fbLogin(){
        String fbUser=PreferenceUtil.getString(activity,"facebook_user");
        if(TextUtils.isEmpty(fbUser))return;
        String fbToken=PreferenceUtil.getString(activity,"fbToken");
        String url="https://gameapi.example/login?action=facebook_login&uid="+ SensorsDataAPI.sharedInstance().getDistinctId()+"&package="+activity.getPackageName()+"&fbid="+fbUser;
        // logged without the token
        String logUrl=url;
        // As in ggLogin, the token is appended after logUrl is taken and only when a non-empty
        // token is stored.
        if(!TextUtils.isEmpty(fbToken)){
            url+="&fbtoken="+fbToken;
        }
        LogUtil.getInstance().e(TAG,"fbLogin url::"+logUrl);
        BufferedReader reader=null;
        String result="";
        int responseCode=-1;
        try{
            StringBuffer sb=new StringBuffer();
            URL netUrl=new URL(url);
            HttpURLConnection conn=(HttpURLConnection)netUrl.openConnection();
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            responseCode=conn.getResponseCode();
            InputStream inputStream=null;
            if(responseCode==HttpURLConnection.HTTP_OK){
                inputStream=conn.getInputStream();
            }else {
                inputStream=conn.getErrorStream();
            }
            reader=new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line=reader.readLine())!=null){
                sb.append(line);
            }
            result=sb.toString();
            LogUtil.getInstance().e(TAG,"fbLogin::"+result);
            if(responseCode==HttpURLConnection.HTTP_OK){
                Gson gson=new Gson();
                UserResponse userResponse=gson.fromJson(result, UserResponse.class);
                if(userResponse.getCode()==200){
                    UserResponse.UserModel userModel=userResponse.getData();
                    PreferenceUtil.putString(activity,"token",userModel.getToken());
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("uid",userModel.getUid());
                    jsonObject.put("autoLogin",true);
                    SDKCallbackManager.getInstance().callbackToGame("loginSuccess",jsonObject.toString());
                }else if(userResponse.getCode()==400){
                    PreferenceUtil.remove(activity,"facebook_user");
                    PreferenceUtil.remove(activity,"fbToken");
                }
            }
        }catch (Exception e){
            LogUtil.getInstance().e(TAG,"fbLogin error::"+e.getMessage());
            e.printStackTrace();
        }finally{
            if(reader!=null){
                try{
                    reader.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
}
