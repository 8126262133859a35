/*
 * Runs in-app and subscription purchases through the Play Billing client and pairs each step with
 * calls to a payment server. A purchase starts in getProduct or doSub: the SKU's details are
 * fetched, the billing flow is launched with a fresh UUID as the profile id, and a create request
 * is sent on a worker thread. The PurchasesUpdatedListener built in init receives the result, and
 * handlePayment sends each completed purchase to the server for verification. Unfinished purchases
 * are found by doCheck, verified in one batch and handed to the game, which later calls
 * completePurchase to acknowledge or consume them. The fields details, orderId, purchasing and
 * preOrder are shared by all these steps, so each purchase depends on the one before having
 * finished.
 */
package com.brireza.android.pay;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.brireza.android.MyHandler;
import com.brireza.android.callback.SDKCallbackManager;
import com.brireza.android.event.SDKEventManager;
import com.brireza.android.model.ConfigBean;
import com.brireza.android.thread.ThreadManager;
import com.brireza.android.utils.LogUtil;
import com.brireza.android.utils.PreferenceUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding one BillingClient. init must run before the public entry points
 * do anything, because each of them first checks initSuccess.
 */
public class GooglePayManager {

    private static final String TAG = "AdjustGooglePayManager";

    private BillingClient mBillingClient;
    /**
     * SkuDetails of the product most recently launched by doQuery or doQueryAndSub. reportEvent
     * and logPurchaseToFB read it, so those need a purchase to have been started first.
     */
    private SkuDetails details;
    private Activity activity;
    private String orderId = "";
    private boolean subsAvailable = false;
    private boolean initSuccess = false;
    /**
     * True from the moment a billing flow is about to launch until 2 s after the purchase listener
     * fires. While it is true, doCheck and backAndGetSubStatus do nothing.
     */
    private boolean purchasing = false;
    /**
     * Order id of the last purchase the server confirmed in verifyOrder. verifyList uses it to
     * drop that order from the incomplete list so the game is not told about it twice.
     */
    private String preOrder = "";
    /**
     * Stays null when the Facebook app-events class is not on the classpath. logPurchaseToFB
     * checks for that.
     */
    private AppEventsLogger logger;

    private static GooglePayManager instance;

    private GooglePayManager() {
    }

    /**
     * Lazy singleton with no synchronization. It assumes all callers run on one thread, such as
     * the UI thread.
     */
    public static GooglePayManager getInstance() {
        if (instance == null) {
            instance = new GooglePayManager();
        }
        return instance;
    }

    /**
     * Must be called before any other public method. It stores the Activity used for billing flows
     * and preferences, wires the purchase listener, and starts a connection that ends in
     * getProducts.
     */
    public void init(Activity a) {
        this.activity = a;

        // Facebook SDK is optional
        boolean hasFacebook = false;
        // Probes for the class by name. If it is missing, the exception is swallowed and the
        // logger stays null, so purchase logging to Facebook is skipped quietly.
        try {
            Class.forName("com.facebook.appevents.AppEventsLogger");
            hasFacebook = true;
        } catch (Exception e) {
        }
        if (hasFacebook) {
            logger = AppEventsLogger.newLogger(a);
        }

        // Play calls this once for each billing flow result. Every branch except a null list on OK
        // ends by scheduling the reset of purchasing.
        PurchasesUpdatedListener listener = (billingResult, list) -> {
            LogUtil.getInstance().e(TAG, "response==" + billingResult.getResponseCode() + ", msg::" + billingResult.getDebugMessage());
            // Built when the callback fires, so it carries the orderId field of the most recent
            // launch, which is the attempt this result belongs to.
            String path = "https://pay-api.example/google_pay?action=cancel&order_id=" + orderId;
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    // Returning here also skips the delayed reset at the end, so purchasing stays
                    // true after an OK result with no list.
                    if (list == null) {
                        return;
                    }
                    handlePayment(list);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    reportEvent("purchase_fail", "cancel");
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    ThreadManager.getInstance().getThreadService().execute(() -> cancelOrder(path));
                    break;
                // The product is already owned, most likely by an unconsumed earlier purchase. The
                // server order is cancelled and checkHistory is run so the owned purchase goes
                // through the unfinished-order path instead.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    reportEvent("purchase_fail", "item_already_owned");
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    ThreadManager.getInstance().getThreadService().execute(() -> cancelOrder(path));
                    checkHistory();
                    break;
                // Any other response code is reported as a failure event whose fail type joins the
                // debug message and the numeric code, for example "Service unavailable::2".
                default:
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    ThreadManager.getInstance().getThreadService().execute(() -> cancelOrder(path));
                    reportEvent("purchase_fail", billingResult.getDebugMessage() + "::" + billingResult.getResponseCode());
                    break;
            }


            // Delaying the reset by 2000 ms keeps doCheck and backAndGetSubStatus from starting a
            // history scan while the verify request from handlePayment is just being queued.
            MyHandler.getHandler().postDelayed(() -> purchasing = false, 2000);

        };
        // Set before the connection is known to succeed. The public methods check only this flag
        // and reconnect themselves when the client is not ready.
        initSuccess = true;

        mBillingClient = BillingClient.newBuilder(a)
                .setListener(listener)
                .enablePendingPurchases()
                .build();
        // A newly built client is normally not ready, so the usual path is startConnection, with
        // getProducts running in the setup callback.
        if (mBillingClient.isReady()) {
            getProducts();
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Runs whatever the setup result was. getProducts tries to connect again
                    // itself if the client is still not ready.
                    getProducts();
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

    }

    /**
     * Entry point for a scan of unfinished purchases, for example when the game resumes. It does
     * nothing before init or while a purchase is in flight.
     */
    public void doCheck() {
        if (!initSuccess) {
            return;
        }
        if (purchasing) {  // skip while a purchase is still being processed
            return;
        }
        // Same connect-then-run pattern as the other entry points. A disconnect callback is
        // ignored, so the scan simply does not happen.
        if (mBillingClient.isReady()) {
            checkHistory();
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    checkHistory();
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Looks up owned one-time products, and through getSubState owned subscriptions. Each
     * non-empty result is sent separately to handlePurchase, so one call can produce two
     * verify_list requests.
     */
    private void checkHistory() {

        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                // purchases.size() is read before the response code is checked, so this line
                // relies on the list being non-null even when the query fails.
                LogUtil.getInstance().e(TAG, "checkHistory::" + result.getResponseCode() + "::" + purchases.size());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchases.isEmpty()) {
                        return;
                    }
                    handlePurchase(purchases);
                }
            }
        });

        // Started right after the INAPP query without waiting for it; the two asynchronous queries
        // may finish in either order.
        getSubState(false);
    }

    /**
     * Handles purchases delivered by the listener after a billing flow. For each PURCHASED entry
     * it builds a verify URL and a one-element JSON array, and sends them to verifyOrder on a
     * worker thread.
     */
    private void handlePayment(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // return, not continue, so an entry without SKUs or without account identifiers
                // stops the rest of the list from being processed.
                if (purchase.getSkus().isEmpty()) {
                    return;
                }

                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers == null) {
                    return;
                }
                //这里也要上报
                logPurchaseToFB();
                // Logged to Facebook before verification, using the price of details rather than
                // of this purchase's own SKU.
                try {
                    // Reads back the order id that was set as the profile id at launch. This local
                    // variable hides the orderId field, so the verify request matches the Play
                    // purchase and not whatever launch came last.
                    String orderId = accountIdentifiers.getObfuscatedProfileId();
                    // orderId is passed as the third argument of the gaid lookup.
                    String gaid = PreferenceUtil.getString(activity, "gaid", orderId);
                    String userId = accountIdentifiers.getObfuscatedAccountId();
                    String originalJson = purchase.getOriginalJson();
                    String sku = purchase.getSkus().get(0);


                    LogUtil.getInstance().e(TAG, "handlePayment==" + purchase.getOriginalJson());

                    String token = purchase.getPurchaseToken();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", token);
                    jsonObject.put("product", sku);
                    // Subscriptions are told apart from one-time products by the presence of the
                    // autoRenewing key in Play's raw purchase JSON.
                    if (originalJson.contains("autoRenewing")) {
                        // Only unacknowledged subscriptions are verified; an acknowledged one is
                        // skipped with no callback. One-time products in the else branch are
                        // always verified, because consuming them removes them from later queries.
                        if (!purchase.isAcknowledged()) {
                            jsonObject.put("order_type", "subs");
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(jsonObject);
                            // The token and identifiers go as query parameters. The JSON array,
                            // which holds token, product and order_type, is passed to verifyOrder
                            // separately and later handed to the game with paidSuccess.
                            String path = "https://pay-api.example/google_pay?action=verify&order_id=" + orderId + "&gaid=" + gaid + "&uid=" + userId + "&package=" + activity.getPackageName() + "&product_id=" + sku +
                                    "&order_type=subs&token=" + token;
                            ThreadManager.getInstance().getThreadService().execute(() -> verifyOrder(path, jsonArray.toString(), orderId));
                        }

                    } else {
                        jsonObject.put("order_type", "inapp");
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonObject);
                        String path = "https://pay-api.example/google_pay?action=verify&order_id=" + orderId + "&gaid=" + gaid + "&uid=" + userId + "&package=" + activity.getPackageName() + "&product_id=" + sku +
                                "&order_type=inapp&token=" + token;
                        ThreadManager.getInstance().getThreadService().execute(() -> verifyOrder(path, jsonArray.toString(), orderId));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }


    }

    /**
     * Sends a purchase event with the price of details converted from micros. Nothing is sent when
     * there is no logger or no product has been queried yet.
     */
    private void logPurchaseToFB() {
        if (logger == null) {
            return;
        }
        if (details == null) {
            return;
        }

        double micros = details.getPriceAmountMicros();

        // Converts micros to units through a double, e.g. 1990000 / 1e6 = 1.99, giving the string
        // "1.99" that is then parsed as a BigDecimal.
        String amount = "" + (micros / 1e6);

        String currency = details.getPriceCurrencyCode();
        Bundle params = new Bundle();
        String productId = details.getSku();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId);
        // Currency.getInstance takes the ISO 4217 code that Play reports for the SKU and throws on
        // an unknown code.
        logger.logPurchase(new BigDecimal(amount), Currency.getInstance(currency), params);

        LogUtil.getInstance().e(TAG, "logPurchaseToFB::" + amount + "::" + currency);
    }

    /**
     * Batches owned but unfinished purchases, INAPP or SUBS depending on the caller, into one
     * verify_list request. Unlike handlePayment, each entry also carries order_id and uid so the
     * server can match them.
     */
    private void handlePurchase(List<Purchase> purchases) {
        JSONArray jsonArray = new JSONArray();
        // Looked up once for the whole batch, with "0000" as the third argument.
        String gaid = PreferenceUtil.getString(activity, "gaid", "0000");
        for (Purchase purchase : purchases) {
            String originalJson = purchase.getOriginalJson();
            LogUtil.getInstance().d(TAG, "handlePurchase==" + originalJson);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (purchase.getSkus().isEmpty()) {
                    // As in handlePayment, return ends the whole method, so no batch is sent for
                    // any entry once one entry lacks SKUs or identifiers.
                    return;
                }
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers == null) {
                    return;
                }
                try {
                    String orderId = accountIdentifiers.getObfuscatedProfileId();

                    String userId = accountIdentifiers.getObfuscatedAccountId();
                    String sku = purchase.getSkus().get(0);


                    String token = purchase.getPurchaseToken();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", token);
                    jsonObject.put("product", sku);
                    jsonObject.put("order_id", orderId);
                    jsonObject.put("uid", userId);

                    // Same subscription test as handlePayment: acknowledged subscriptions are left
                    // out of the batch, while every purchased one-time product is added.
                    if (originalJson.contains("autoRenewing")) {
                        if (!purchase.isAcknowledged()) {
                            jsonObject.put("order_type", "subs");
                            jsonArray.put(jsonObject);
                        }

                    } else {
                        jsonObject.put("order_type", "inapp");
                        jsonArray.put(jsonObject);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }


        if (jsonArray.length() == 0) {  //没有未完成的订单
            return;
        }

        //一起上报
        String path = "https://pay-api.example/google_pay?action=verify_list&gaid=" + gaid + "&package=" + activity.getPackageName() + "&infos=" + jsonArray.toString();
        // The whole JSON array is put into the query string as is, without URI encoding, and
        // verifyList runs on the thread pool.
        ThreadManager.getInstance().getThreadService().execute(() -> verifyList(path));
    }

    /**
     * Called by the game after it has granted the items. It takes a JSON array of objects with
     * order_type and token, the same keys found in the arrays sent with paidSuccess and
     * incompleteList.
     */
    public void completePurchase(String json) {
        if (!initSuccess) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String type = jsonObject.getString("order_type");
                String token = jsonObject.getString("token");

                // Subscriptions are acknowledged, not consumed, so they stay owned. Every other
                // type is consumed, so the product can be bought again.
                if ("subs".equals(type)) {  //订阅商品
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    // The result is only logged. A failed acknowledge leaves the subscription
                    // unacknowledged, and the next history scan sends it to the server again.
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            billingResult -> LogUtil.getInstance().e(TAG, "acknowledgePurchase==" + billingResult.getResponseCode()));
                } else {  //其它
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();

                    ConsumeResponseListener listener = (billingResult, purchaseToken) -> LogUtil.getInstance().e(TAG, "consumeAsync==" + billingResult.getResponseCode());


                    // Only logged as well. An unconsumed product stays owned and shows up again in
                    // checkHistory, or triggers ITEM_ALREADY_OWNED on the next buy.
                    mBillingClient.consumeAsync(consumeParams, listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the configured product and subscription id lists and reports their details to the
     * game. It returns silently when no Google Pay config is present.
     */
    public void getProducts() {
        ConfigBean.GooglePayModel product = ConfigBean.getConfig().getGooglePayModel();
        if (product == null) {
            return;
        }
        // Unlike the connection in init, this one queries only when setup returns OK.
        if (mBillingClient.isReady()) {
            doQuery(product);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        doQuery(product);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Starts a one-time product purchase for one SKU id. Every failure before the billing flow
     * opens is reported to the game as paidError, with a prefix naming the step that failed.
     */
    public void getProduct(String id) {
        try {

            // Placed inside the try, so a call before init returns with no callback at all.
            if (!initSuccess) {
                return;
            }

            if (mBillingClient.isReady()) {
                doQuery(id);
            } else {
                mBillingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            doQuery(id);
                        } else {
                            // Setup failed. The game gets the SKU id after a "billingResult::"
                            // prefix, e.g. "billingResult::gem_100".
                            SDKCallbackManager.getInstance().callbackToGame("paidError", "billingResult::" + id);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        SDKCallbackManager.getInstance().callbackToGame("paidError", "BillingServiceDisconnected::" + id);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", "");
        }
    }

    /**
     * Runs two independent asynchronous queries. The game receives productList for INAPP ids and
     * subList for SUBS ids, each as a JSON array of Play's raw SKU JSON objects.
     */
    private void doQuery(ConfigBean.GooglePayModel product) {


        //inapp
        String[] inapps = product.getProductIDs();
        // A null or empty id array skips that query, and no callback is sent for it.
        if (inapps != null && inapps.length != 0) {

            List<String> skuList = Arrays.asList(inapps);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, list) -> {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK && null != list) {
                            if (list.isEmpty()) {
                                return;
                            }

                            // Each raw SKU JSON string is parsed into a generic object and all are
                            // re-serialised together, so the game gets one JSON array and not an
                            // array of strings.
                            Gson gson = new Gson();
                            List<Object> skuJsonList = new ArrayList<>();
                            for (SkuDetails skuDetails : list) {
                                skuJsonList.add(gson.fromJson(skuDetails.getOriginalJson(), Object.class));
                            }
                            String inappListJson = gson.toJson(skuJsonList);
                            SDKCallbackManager.getInstance().callbackToGame("productList", inappListJson);

                            LogUtil.getInstance().e(TAG, "INAPPListJson==" + inappListJson);


                        } else {
                            LogUtil.getInstance().e(TAG, "code != OK");
                        }
                    }

            );
        }


        //sub
        String[] subs = product.getSubIDs();
        if (subs != null && subs.length != 0) {
            List<String> subList = Arrays.asList(subs);
            // Logs only the first subscription id. The array is known to be non-empty here.
            LogUtil.getInstance().e(TAG, subList.get(0));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(subList).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, list) -> {

                        // A null list is checked before the response code, so a failed query with
                        // a null list is not logged.
                        if (null == list) {
                            return;
                        }
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            if (list.isEmpty()) {
                                return;
                            }

                            Gson gson = new Gson();
                            List<Object> skuJsonList = new ArrayList<>();
                            for (SkuDetails skuDetails : list) {
                                skuJsonList.add(gson.fromJson(skuDetails.getOriginalJson(), Object.class));
                            }
                            String subListJson = gson.toJson(skuJsonList);
                            SDKCallbackManager.getInstance().callbackToGame("subList", subListJson);
                            LogUtil.getInstance().e(TAG, "subListJson==" + subListJson);
                        } else {
                            LogUtil.getInstance().e(TAG, "code==" + responseCode + ", size==" + list.size());
                        }
                    }

            );
        }


    }

    /**
     * Looks up one INAPP SKU, and if it exists starts the purchase. The billing result arrives
     * later in the listener built in init.
     */
    private void doQuery(String id) {

        List<String> skuList = new ArrayList<>();
        skuList.add(id);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, list) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK && null != list) {
                        if (list.size() != 0) {
                            // Set before the launch, so a history scan started from now on is
                            // skipped until the listener clears the flag.
                            purchasing = true;
                            // Saved in the shared field for reportEvent and logPurchaseToFB.
                            // Starting another purchase overwrites it.
                            details = list.get(0);

                            LogUtil.getInstance().e(TAG, "inappJson==" + details.getOriginalJson());

                            String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                            // A fresh UUID for each attempt. It becomes the profile id Play
                            // returns with the purchase and the order_id of the create request.
                            orderId = UUID.randomUUID().toString();
                            String gaid = PreferenceUtil.getString(activity, "gaid", orderId);

                            LogUtil.getInstance().e(TAG, "uid==" + uid + ", orderId==" + orderId);

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(details)
                                    .setObfuscatedAccountId(uid)
                                    .setObfuscatedProfileId(orderId)
                                    .build();

                            // Launch the billing flow
                            BillingResult launchResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                            int launchCode = launchResult.getResponseCode();
                            // Both the server order and the purchase_submit event happen only when
                            // the flow opened. A failed launch is only logged, with no paidError
                            // callback.
                            if (launchCode == BillingClient.BillingResponseCode.OK) {
                                // Title and raw JSON are URI-encoded, while price and currency are
                                // concatenated as they are.
                                String path = "https://pay-api.example/google_pay?action=create&order_id=" + orderId + "&uid=" + uid + "&gaid=" + gaid + "&package=" + activity.getPackageName()
                                        + "&product_id=" + details.getSku() + "&type=" + details.getType() + "&title=" + Uri.encode(details.getTitle()) + "&price=" + details.getPrice() + "&micros=" + details.getPriceAmountMicros()
                                        + "&currency=" + details.getPriceCurrencyCode() + "&original_json=" + Uri.encode(details.getOriginalJson());

                                ThreadManager.getInstance().getThreadService().execute(() -> createOrder(path));

                                reportEvent("purchase_submit", "");
                            }

                            LogUtil.getInstance().d(TAG, "result code==" + launchCode);

                        } else {

                            // The query succeeded but Play knows no such SKU, so the game gets the
                            // id it asked for.
                            SDKCallbackManager.getInstance().callbackToGame("paidError", id);
                        }

                    } else {
                        LogUtil.getInstance().e(TAG, "code != 0");
                        SDKCallbackManager.getInstance().callbackToGame("paidError", id);
                    }
                }
        );
    }

    /**
     * Logs a purchase event to both event sinks from the SKU saved in details. It needs a prior
     * query to have set details, including in the cancel and failure branches of the listener.
     */
    private void reportEvent(String what, String failType) {
        HashMap<String, Object> map = new HashMap<>();
        String id = details.getSku();
        map.put("purchase_id", id);
        // Takes everything after "android" and one more character, e.g. for "gem_android_499"
        // indexOf gives 4, and 4 + 8 = 12 yields "499". When "android" is absent, indexOf gives -1
        // and the cut starts at index 7.
        String priceId = id.substring(id.indexOf("android") + 8);
        map.put("purchase_price_usd", priceId);
        map.put("purchase_type", details.getType());
        map.put("purchase_currency_code", details.getPriceCurrencyCode());
        map.put("purchase_price", details.getPrice());
        map.put("purchase_amount_micros", details.getPriceAmountMicros());
        if (!TextUtils.isEmpty(failType)) {
            map.put("purchase_failtype", failType);
        }
        // first_pay is read with true as the third argument and is cleared only after verifyOrder
        // gets a success.
        map.put("is_first_pay", PreferenceUtil.getBoolean(activity, "first_pay", true));

        SDKEventManager.getInstance().logEvent(what, map);
        SDKEventManager.getInstance().logTAEvent(what, map);
    }

    /**
     * Subscription counterpart of getProduct, with the same init check and paidError reporting.
     */
    public void doSub(String id) {
        if (!initSuccess) {
            return;
        }
        try {
            if (mBillingClient.isReady()) {
                doQueryAndSub(id);
            } else {

                mBillingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            doQueryAndSub(id);
                        } else {
                            SDKCallbackManager.getInstance().callbackToGame("paidError", "billingResult::" + id);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        SDKCallbackManager.getInstance().callbackToGame("paidError", "BillingServiceDisconnected::" + id);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", "");
        }

    }


    /**
     * Same flow as doQuery(String) but with SkuType.SUBS. It sends no purchase_submit event after
     * a successful launch.
     */
    private void doQueryAndSub(String id) {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(id);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, list) -> {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK && null != list) {
                            if (list.size() != 0) {

                                purchasing = true;
                                details = list.get(0);

                                LogUtil.getInstance().e(TAG, "subJson==" + details.getOriginalJson());
                                String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                                orderId = UUID.randomUUID().toString();
                                String gaid = PreferenceUtil.getString(activity, "gaid", orderId);

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(details)
                                        .setObfuscatedAccountId(uid)
                                        .setObfuscatedProfileId(orderId)
                                        .build();


                                BillingResult launchResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                                int launchCode = launchResult.getResponseCode();

                                if (launchCode == BillingClient.BillingResponseCode.OK) {
                                    String path = "https://pay-api.example/google_pay?action=create&order_id=" + orderId + "&uid=" + uid + "&gaid=" + gaid + "&package=" + activity.getPackageName()
                                            + "&product_id=" + details.getSku() + "&type=" + details.getType() + "&title=" + Uri.encode(details.getTitle()) + "&price=" + details.getPrice() + "&micros=" + details.getPriceAmountMicros()
                                            + "&currency=" + details.getPriceCurrencyCode() + "&original_json=" + Uri.encode(details.getOriginalJson());

                                    ThreadManager.getInstance().getThreadService().execute(() -> createOrder(path));
                                }

                                LogUtil.getInstance().d(TAG, "result code==" + launchCode);
                            } else {

                                SDKCallbackManager.getInstance().callbackToGame("paidError", id);
                            }


                        } else {
                            LogUtil.getInstance().e(TAG, "code != 0");
                            // Unlike the INAPP path, a failed SKU query reports an empty paidError
                            // payload and not the id.
                            SDKCallbackManager.getInstance().callbackToGame("paidError", "");
                        }
                    }

            );
        } catch (Exception e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", "");
        }

    }

    /**
     * Re-reads subscription state, for example when returning to the game. It does nothing before
     * init or while a purchase is in flight.
     */
    public void backAndGetSubStatus() {
        if (!initSuccess) {
            return;
        }
        if (purchasing) {
            return;
        }
        if (mBillingClient.isReady()) {
            getSubState(false);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    getSubState(false);
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }


    /**
     * Reports subsAvailable to the game and updates the field of the same name. paidSuccess true
     * means the caller has just verified a purchase, so owned subscriptions are not sent for
     * verification again.
     */
    private void getSubState(boolean paidSuccess) {
        mBillingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> subscriptionPurchasesList) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            // A failed query, no owned subscription, or unreadable JSON all send
                            // subsAvailable "false".
                            if (subscriptionPurchasesList.isEmpty()) {
                                SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                                subsAvailable = false;
                            } else {
                                if (!paidSuccess) {
                                    // Sends the owned subscriptions through the batch path, so
                                    // unfinished ones reach the game as incompleteList.
                                    handlePurchase(subscriptionPurchasesList);
                                }
                                try {
                                    // Only the first owned subscription decides availability; any
                                    // others are not looked at.
                                    JSONObject json = new JSONObject(subscriptionPurchasesList.get(0).getOriginalJson());
                                    boolean autoRenewing = json.getBoolean("autoRenewing");
                                    int purchaseState = json.getInt("purchaseState"); //0 1 2
                                    // A true autoRenewing value also sends startTime, the purchase
                                    // time in milliseconds since the epoch as a decimal string.
                                    if (autoRenewing) {
                                        SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "true");
                                        long purchaseTime = json.getLong("purchaseTime");
                                        SDKCallbackManager.getInstance().callbackToGame("startTime", "" + purchaseTime);
                                        subsAvailable = true;
                                    } else {
                                        SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                                        LogUtil.getInstance().e(TAG, "No Subs");
                                        subsAvailable = false;
                                    }


                                } catch (JSONException e) {
                                    subsAvailable = false;
                                    SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                                    e.printStackTrace();
                                }
                            }


                        } else {
                            subsAvailable = false;
                            LogUtil.getInstance().e(TAG, "responseCode==" + responseCode);
                            SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                        }
                    }
                }
        );
    }

    /**
     * Tells the server about a launched order. The reply is only logged; a network or read
     * exception is logged as create_order_error.
     */
    private void createOrder(String url) {
        LogUtil.getInstance().e(TAG, "createOrder::" + url);
        BufferedReader reader = null;
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setReadTimeout(5000);
            httpConnection.setRequestMethod("GET");
            InputStream is;
            // A non-200 reply reads the error stream, so the body is logged whatever the status
            // was.
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = httpConnection.getInputStream();
            } else {
                is = httpConnection.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String result = sb.toString();


            LogUtil.getInstance().e(TAG, "create order result = " + result);


        } catch (Exception e) {
            e.printStackTrace();
            HashMap<String, Object> map = new HashMap<>();
            map.put("error_msg", e.getMessage());
            SDKEventManager.getInstance().logEvent("create_order_error", map);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Sends the batched unfinished purchases. On a code 200 reply, it passes the server's infos
     * array, without the order already confirmed in this session, to the game as incompleteList.
     */
    private void verifyList(String url) {
        LogUtil.getInstance().e(TAG, "verifyList::" + url);

        BufferedReader reader = null;
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
            // 30 s read timeout, against 5 s for create and cancel, because verification waits for
            // the server to check the tokens.
            httpConnection.setReadTimeout(30000);
            httpConnection.setRequestMethod("GET");
            InputStream is;
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = httpConnection.getInputStream();
            } else {
                is = httpConnection.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String result = sb.toString();

            LogUtil.getInstance().e(TAG, "verify list result = " + result);

            // Two checks: the HTTP status, then a code field in the JSON body. A body without code
            // or infos throws, and the exception is logged as verify_list_error.
            if (httpConnection.getResponseCode() == 200) {  //请求成功
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    JSONArray infos = jsonObject.getJSONArray("infos");

                    int index = -1;

                    for (int i = 0; i < infos.length(); i++) {
                        JSONObject info = infos.getJSONObject(i);
                        String orderId = info.optString("order_id");
                        // An empty preOrder matches nothing. If several entries share the order
                        // id, the last one wins and only that one is removed.
                        if (!TextUtils.isEmpty(preOrder)) {
                            if (preOrder.equals(orderId)) {
                                index = i;
                            }
                        }
                    }

                    if (index != -1) { //排除已经处理成功的
                        // JSONArray.remove shifts later entries down. Only one entry is removed
                        // here, so the index found above is still valid.
                        infos.remove(index);
                    }

                    if (infos.length() == 0) {
                        return;
                    }


                    // Fires asynchronous SKU lookups, one per remaining entry. The game callback
                    // on the next line does not wait for them.
                    reportAfterVerifySuccess(infos); //上报订单验证成功

                    SDKCallbackManager.getInstance().callbackToGame("incompleteList", infos.toString());

                }
            }


        } catch (Exception e) {
            LogUtil.getInstance().e(TAG, "verify list Exception = ");
            e.printStackTrace();
            HashMap<String, Object> map = new HashMap<>();
            map.put("error_msg", e.getMessage());
            SDKEventManager.getInstance().logEvent("verify_list_error", map);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Each entry is queried by its order_type, SUBS or else INAPP. Entries whose product yields no
     * details are skipped without an event.
     */
    private void reportAfterVerifySuccess(JSONArray infos) {
        for (int i = 0; i < infos.length(); i++) {
            JSONObject info = infos.optJSONObject(i);
            String id = info.optString("product");
            List<String> skuList = new ArrayList<>();
            skuList.add(id);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("subs".equals(info.optString("order_type")) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, list) -> {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK && null != list) {
                            if (list.size() != 0) {
                                SkuDetails details = list.get(0);

                                HashMap<String, Object> map = new HashMap<>();

                                map.put("purchase_id", id);
                                String priceId = id.substring(id.indexOf("android") + 8);
                                map.put("purchase_price_usd", priceId);
                                map.put("purchase_type", details.getType());
                                map.put("purchase_currency_code", details.getPriceCurrencyCode());
                                map.put("purchase_price", details.getPrice());
                                map.put("purchase_amount_micros", details.getPriceAmountMicros());
                                map.put("is_first_pay", PreferenceUtil.getBoolean(activity, "first_pay", true));

                                SDKEventManager.getInstance().logEvent("purchase_success", map);
                                SDKEventManager.getInstance().logTAEvent("purchase_success", map);

                                LogUtil.getInstance().e(TAG, "reportAfterVerifySuccess::" + id + "::" + priceId);
                            }
                        } else {

                            LogUtil.getInstance().e(TAG, "code != 0");
                        }
                    }

            );
        }
    }

    /**
     * Verifies one purchase from the listener path. productDetails is the JSON array built in
     * handlePayment, and orderId is the profile id of that purchase. Every outcome ends in one
     * game callback.
     */
    private void verifyOrder(String url, String productDetails, String orderId) {

        LogUtil.getInstance().e(TAG, "verifyOrder::" + url);


        BufferedReader reader = null;
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setReadTimeout(30000);
            httpConnection.setRequestMethod("GET");
            InputStream is;
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = httpConnection.getInputStream();
            } else {
                is = httpConnection.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String result = sb.toString();

            LogUtil.getInstance().e(TAG, "verify order result = " + result);

            // The HTTP status decides first: a non-200 reply passes the raw body to the game as
            // paidError.
            if (httpConnection.getResponseCode() == 200) {  //请求成功
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                // Read before code is checked, so a reply without product throws and ends in the
                // catch block as paidError.
                String product = jsonObject.getString("product");
                if (code == 200) {  //支付成功


                    // Recorded so a verify_list reply that still lists this order does not hand it
                    // to the game again.
                    preOrder = orderId;  //保存处理过的id
                    reportEvent("purchase_success", "");
                    // Cleared only on a server-confirmed payment, so is_first_pay stays true
                    // through cancels and failures.
                    PreferenceUtil.putBoolean(activity, "first_pay", false);
                    SDKCallbackManager.getInstance().callbackToGame("paidSuccess", productDetails);
                    // Refreshes subscription state with paidSuccess true, so the purchase just
                    // verified is not batched again.
                    getSubState(true);
                } else if (code == 201) { //取消支付
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                } else {
                    SDKCallbackManager.getInstance().callbackToGame("paidError", product);
                }
            } else {
                SDKCallbackManager.getInstance().callbackToGame("paidError", result);
            }


        } catch (Exception e) {
            // Network, parse and missing-field errors all reach the game as paidError with the
            // exception message, which may be null.
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
            LogUtil.getInstance().e(TAG, "verify order Exception = ");
            e.printStackTrace();
            HashMap<String, Object> map = new HashMap<>();
            map.put("error_msg", e.getMessage());
            SDKEventManager.getInstance().logEvent("verify_order_error", map);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells the server that an order ended without payment. The reply is only logged, and
     * exceptions are printed but not reported as events.
     */
    private void cancelOrder(String path) {
        LogUtil.getInstance().e(TAG, "cancelOrder::" + path);
        BufferedReader reader = null;
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(path).openConnection();
            httpConnection.setReadTimeout(5000);
            httpConnection.setRequestMethod("GET");
            InputStream is;
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = httpConnection.getInputStream();
            } else {
                is = httpConnection.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String result = sb.toString();

            LogUtil.getInstance().e(TAG, "cancelOrder::" + result);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }


    /**
     * Last value written by getSubState, false until a subscription query has come back.
     */
    public boolean subsAvailable() {
        return subsAvailable;
    }

}
