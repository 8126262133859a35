/*
 * Relays calls from the game's JavaScript side to the native splash dialog and to SDKBridge, and
 * sends results back by running uleeSDK calls through ConchJNI.RunJS. Every method that touches
 * MainActivity.mSplashDialog or starts SDK work posts a task to the main-thread handler, so that
 * work runs later on the UI thread in posting order. The methods that call into JS run on the
 * caller's thread. The static callback turns SDK events for rewards, purchases, login, ad rules
 * and unfinished orders into those JS calls. MainActivity.mSplashDialog and mMainActivity must be
 * set before the posted tasks that read them run.
 */
package demo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brireza.android.SDKBridge;
import com.brireza.android.callback.SDKCallback;
import com.brireza.android.utils.LogUtil;

import java.util.Locale;

import layaair.game.browser.ConchJNI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Laya的JS桥接SDK调用通道
 */
public class JSBridge {

    /**
     * Bound to the main looper and shared by every method here, so posted tasks queue on the UI
     * thread one after another.
     */
    public static Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Read only by setLanguage's posted task, which dereferences it, so it has to be assigned
     * before that task runs.
     */
    public static Activity mMainActivity = null;

    /** 隐藏闪屏 */
    public static void hideSplash(){
        m_Handler.post(new Runnable(){
            @Override
            public void run() {
                MainActivity.mSplashDialog.dismissSplash();
            }
        });
    }

    public static void setFontColor(final String color) {
        m_Handler.post(new Runnable(){
            @Override
            public void run() {
                // Color.parseColor takes forms such as "#RRGGBB", and an unparsable string makes
                // it throw inside this posted task.
                MainActivity.mSplashDialog.setFontColor(Color.parseColor(color));
            }
        });
    }

    public static void setTips(final JSONArray jsonArray) {
        m_Handler.post(new Runnable(){
            @Override
            public void run() {
                try {
                    // If any element fails getString, the catch below skips setTips entirely, so
                    // the dialog keeps whatever tips it had before.
                    String[] strArray = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        strArray[i] = jsonArray.getString(i);
                    }
                    MainActivity.mSplashDialog.setTips(strArray);
                }catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    public static void bgColor(final String color) {
        m_Handler.post(new Runnable(){
            @Override
            public void run() {
                MainActivity.mSplashDialog.setBackgroundColor(Color.parseColor(color));
            }
        });
    }

    public static void loading(final double percent) {
        m_Handler.post(new Runnable(){
            @Override
            public void run() {
                // The cast truncates toward zero, so 45.9 shows as 45.
                MainActivity.mSplashDialog.setPercent((int)percent);
            }
        });
    }

    public static void showTextInfo(final boolean isShow) {
        m_Handler.post(new Runnable(){
            @Override
            public void run() {
                MainActivity.mSplashDialog.showTextInfo(isShow);
            }
        });
    }

    /** 显示/隐藏 BANNER广告 */
    public static void showBanner(final boolean isShow){
        Log.v("LayaBox", "showBanner::"+isShow);
        m_Handler.post(new Runnable(){
            @Override
            public void run() {
                if(isShow){
                    SDKBridge.showBannerAd();
                }else{
                    SDKBridge.dismissBannerAd();
                }
            }
        });
    }

    /** 显示视频激励广告 */
    public static void showVideo(){
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // When no rewarded ad is ready, the JS side still gets an immediate "0" result.
                if(SDKBridge.hasRewardedVideoAd())
                    SDKBridge.showRewardedVideoAd();
                else
                    videoComplete("0");
            }
        });
    }
    /** 激励视频完成回调 */
    public static void videoComplete(String isSuccess){
        // Reports "1" from onReward and "0" from onRewardedVideoAdClosed or when no ad is
        // available.
        ConchJNI.RunJS("uleeSDK.videoComplete('" + escapeJs(isSuccess) + "');");
    }

    /** 显示视频插屏广告 */
    public static void showInterstitialVideo(){
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // When no interstitial is ready, nothing happens and nothing is reported back to
                // JS.
                if(SDKBridge.hasInterstitialAd()){
                    SDKBridge.showInterstitialAd();
                }
            }
        });
    }

    /** 支付*/
    public static void pay(final String orderinfo){
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                SDKBridge.doPay(orderinfo);
            }
        });
    }

    /**支付成功或失败回调*/
    public static void payComplete(String code){
        // The code passed in is a JSON string built by the callback, and escapeJs keeps its quotes
        // inside the single-quoted JS literal.
        ConchJNI.RunJS("uleeSDK.payComplete('" + escapeJs(code) + "');");
    }

    /** 登录*/
    public static void loginUser(){
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                SDKBridge.login();
            }
        });
    }

    /** 登录回调 */
    public static void loginUserCallback(String code){
        ConchJNI.RunJS("uleeSDK.loginUserCallback('" + escapeJs(code) + "');");
        // After login is reported, this asks the SDK for unfinished purchases, and the answer
        // comes back through incompleteList and buPay.
        SDKBridge.queryIncomplete();
    }

    /** 游戏事件打点 */
    public static void recordEvent(final String event){
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // eventName#param
                if(event.contains("#")){
                    // With "a#b#c" the name is "a", the param is "b", and later parts are dropped.
                    // Split drops trailing empty strings, so "start#" gives a single element and
                    // is ignored. With "a##b" the param is "", so the event is logged with no
                    // param. Events without "#" are never logged.
                    String[] params = event.split("#");
                    if(params.length < 2)
                        return;
                    String eventName = params[0];
                    String param = params[1];
                    if(TextUtils.isEmpty(param)){
                        SDKBridge.logEvent(eventName);
                    }else{
                        SDKBridge.logEventNormal(eventName, param);
                    }
                }
            }
        });
    }

    /**设置语言*/
    public static void setLanguage(){
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                Locale locale = mMainActivity.getResources().getConfiguration().locale;
                String lang = locale.getLanguage();
                String country = locale.getCountry();
                // Chinese with country TW or HK maps to "cn_f", and any other Chinese locale such
                // as CN maps to "en". "ja" stays "ja", and every other language becomes "en". The
                // break inside the if leaves the switch early.
                switch(lang)
                {
                    case "zh" :
                        if("TW".equals(country) || "HK".equals(country)){
                            lang = "cn_f";
                            break;
                        }
                        lang = "en";
                        break;
                    case "ja" : lang="ja"; break;
                    case "en" : lang="en"; break;
                    default   : lang="en"; break;
                }

                LogUtil.getInstance().e("LayaBox", locale.getLanguage()+"::"+country+"::"+lang);
                receiveLanguage(lang);
            }
        });
    }

    public static void receiveLanguage(String lang){
        ConchJNI.RunJS("uleeSDK.receiveLanguage('" + escapeJs(lang) + "');");
    }

    public static void interstitialAdRuleCallback(String rule){
        // The rule string from the abVersion callback is passed through unchanged.
        ConchJNI.RunJS("uleeSDK.interstitialAdRuleCallback('" + escapeJs(rule) + "');");
    }

    public static void appraise(){
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                SDKBridge.toStore();
            }
        });
    }

    public static void backPayComplete(final JSONArray data) {
        m_Handler.post(new Runnable(){
            @Override
            public void run() {
                // The JSON array is serialized back to text before it is handed to the SDK.
                SDKBridge.purchaseComplete(data.toString());
            }
        });
    }

    public static void buPay(String data) {
        // Called once per unfinished order by incompleteList, so the JS side can deliver it again.
        ConchJNI.RunJS("uleeSDK.buPay('" + escapeJs(data) + "');");
    }

    /** 转义后放入JS单引号字符串 */
    private static String escapeJs(String s) {
        // Null becomes "null". Backslashes are doubled first so the backslashes added for quotes
        // and line breaks are not doubled again. For example, it's becomes it\'s.
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }



    //-------------------------CALLBACK-------------------------------
    /** 创建SDK接口 */
    public static SDKCallback callback = new SDKCallback() {
        /**
         * 视频广告回调
         */
        @Override
        public void onReward(){
            JSBridge.videoComplete("1");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            JSBridge.videoComplete("0");
        }

        /**
         * 购买成功回调
         */
        @Override
        public void paidSuccess(String data) {
            try {
                // Each element of the purchase array gives one payComplete call. For example,
                // [{"product":"gem"}] sends {"code":"1", "productid":"gem",
                // "data":[{"product":"gem"}]}. A missing product gives "", and a parse error part
                // way through leaves the earlier elements already sent.
                JSONArray dataArray = new JSONArray(data);
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);
                    String product = "\"" + obj.optString("product") + "\"";
                    String response = "{\"code\":\"1\", \"productid\":" + product + ", \"data\":[" + obj.toString() + "]}";
                    Log.v("LayaBox", "paidSuccess::"+response);
                    JSBridge.payComplete(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void paidError(String orderInfo) {
            // A failure is always sent as code "0" with no product or order data.
            JSBridge.payComplete("{\"code\":\"0\"}");
        }

        /**登陆回调*/
        @Override
        public void loginResult(String code) {
            // Going through loginUserCallback also starts the query for unfinished purchases.
            loginUserCallback(code);
        }

        @Override
        public void abVersion(String rule){
            JSBridge.interstitialAdRuleCallback(rule);
        }

        /**需要补发的订单数据*/
        @Override
        public void incompleteList(String data) {
            try {
                // Same shape as paidSuccess but without "code", and each order goes through buPay.
                JSONArray dataArray = new JSONArray(data);
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);
                    String product = "\"" + obj.optString("product") + "\"";
                    String response = "{\"productid\":" + product + ", \"data\":[" + obj.toString() + "]}";
                    Log.v("LayaBox", "incompleteList::"+response);
                    JSBridge.buPay(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
