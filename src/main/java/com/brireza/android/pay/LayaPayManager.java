/*
 * Runs in-app purchases and subscriptions through the Play Billing client, pairs each purchase
 * with an order on a remote billing server, and reports each outcome to the game through
 * string-keyed callbacks. A purchase starts in getProduct. A SKU query then creates a server order
 * and launches the billing flow. The purchase listener sends each bought item to the server for
 * verification, and the game then calls completePurchase to acknowledge or consume it. Alongside
 * this, queryIncomplete polls owned purchases on a timer and sends them to the server in one
 * batch, so items bought but never finished go back to the game. The shared fields orderId,
 * details, purchasing and preOrder carry state between these steps, and init must run before the
 * purchase methods.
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
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.brireza.android.MyHandler;
import com.brireza.android.callback.SDKCallbackManager;
import com.brireza.android.event.SDKEventManager;
import com.brireza.android.event.UMEventManager;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance obtained through getInstance; it holds one Activity and one
 * BillingClient, and every step of every purchase uses them.
 */
public class LayaPayManager {

    private static final String TAG = "LayaPayManager";

    /**
     * Activity passed to init; used to launch the billing flow, build the Facebook logger, read
     * and write preferences, and supply the package name sent in every server URL.
     */
    private Activity activity;

    private static LayaPayManager instance;

    /**
     * Created at the end of init and used by queryIncomplete to run doCheck repeatedly; onDestroy
     * cancels it.
     */
    private Timer timer;

    private BillingClient mBillingClient;

    /**
     * Random UUID made for the latest purchase attempt. It is sent to the server when the order is
     * created, attached to the billing flow as the profile id, and read again when the purchase
     * listener builds its cancel URL.
     */
    private String orderId = "";

    /**
     * Set by init and checked by queryIncomplete, completePurchase and getProduct, so they return
     * quietly when init has not run.
     */
    private boolean initSuccess = false;

    /**
     * True from the moment a purchase's SKU details arrive until two seconds after the purchase
     * listener fires; while it is true the polling check skips, so it does not pick up the
     * purchase being handled live.
     */
    private boolean purchasing = false;

    /**
     * SKU details of the latest purchase attempt, read by reportEvent and logPurchaseToFB; both
     * return early while it is null.
     */
    private SkuDetails details;

    /**
     * Id of the last order reported to the game as paidSuccess; verifyList drops it from the
     * incomplete list so the same order is not handed back a second time.
     */
    private String preOrder = "";

    /**
     * Facebook App Events logger; it stays null when the Facebook classes are absent at runtime.
     */
    private AppEventsLogger logger;

    private LayaPayManager() {

    }

    /**
     * Creates the single instance lazily on first call.
     */
    public static LayaPayManager getInstance() {
        if (instance == null) {
            instance = new LayaPayManager();
        }
        return instance;
    }

    /**
     * Wires the billing client and its purchase listener, then loads the product catalog; the
     * other public methods depend on the client and timer created here.
     */
    public void init(Activity activity) {
        this.activity = activity;
        boolean hasFacebook = false;
        // Probes for the Facebook class by name so the logger is built only when that SDK is on
        // the classpath; any failure leaves hasFacebook false.
        try {
            Class.forName("com.facebook.appevents.AppEventsLogger");
            hasFacebook = true;
        } catch (Exception e) {
        }
        if (hasFacebook) {
            logger = AppEventsLogger.newLogger(activity);
        }
        // Receives every result of a launched billing flow. OK hands the purchases to
        // handlePayment; cancel, already-owned and every other code tell the game paidCancel and
        // ask the server to cancel the order on a worker thread.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            LogUtil.getInstance().e(TAG, "response==" + billingResult.getResponseCode() + ", msg::" + billingResult.getDebugMessage());
            // Built when the callback fires, so it carries the orderId of the latest purchase
            // attempt.
            String cancelOrderUrl = "https://api.billing.example/google_pay?action=cancel&order_id=" + orderId;
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    if (purchases == null) {
                        return;
                    }
                    handlePayment(purchases);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    // The fail type sent with the event names the reason: "cancel",
                    // "item_already_owned", or the debug message and code joined as message::code.
                    reportEvent("purchase_fail", "cancel");
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    ThreadManager.getInstance().getThreadService().execute(() -> cancelOrder(cancelOrderUrl));
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    reportEvent("purchase_fail", "item_already_owned");
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    ThreadManager.getInstance().getThreadService().execute(() -> cancelOrder(cancelOrderUrl));
                    // An already-owned item has not been consumed, so the owned-purchase query
                    // runs at once and sends it through batch verification.
                    checkHistory();
                    break;
                default:
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    ThreadManager.getInstance().getThreadService().execute(() -> cancelOrder(cancelOrderUrl));
                    reportEvent("purchase_fail", billingResult.getDebugMessage() + "::" + billingResult.getResponseCode());
                    break;
            }
            // Clears purchasing two seconds later on the shared handler, which lets the polling
            // check run again.
            MyHandler.getHandler().postDelayed(() -> purchasing = false, 2000);
        };
        // Set before the connection exists, so the guarded methods can run while the client is
        // still connecting; each one starts a connection when the client is not ready.
        initSuccess = true;
        // With pending purchases enabled the listener can receive them, but handlePayment acts
        // only on the PURCHASED state.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        if (mBillingClient.isReady()) {
            getProducts();
        } else {
            // The setup callback loads the catalog whatever the result; getProducts checks
            // readiness again and reconnects if needed.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    getProducts();
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }

        // A new timer for each init; a cancelled Timer cannot accept new tasks.
        timer = new Timer();
    }

    /**
     * 查询未完成订单
     */
    public void queryIncomplete() {
        // Starts polling for owned purchases: doCheck runs at once and then every 50 seconds on
        // the timer's background thread. Each call adds another task to the same timer.
        if (!initSuccess) {
            return;
        }
        if (timer != null) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doCheck();
                }
            }, 0, 50000);
        }
    }

    /**
     * Skipped while a live purchase is in progress; otherwise it connects if needed and then
     * queries owned purchases.
     */
    private void doCheck() {
        if (purchasing) {
            return;
        } else {
            LogUtil.getInstance().e(TAG, "doCheck");
        }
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
     * Queries owned in-app purchases only, so subscriptions are not part of this check. A non-OK
     * code or an empty list ends the check without contacting the server.
     */
    private void checkHistory() {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                LogUtil.getInstance().e(TAG, "checkHistory::" + billingResult.getResponseCode() + "::" + list.size());
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                if (list.isEmpty()) {
                    return;
                }
                handlePurchase(list);
            }
        });
    }

    /**
     * Handles purchases from a live billing flow. For each purchased item it builds a verify URL
     * and verifies that single order on a worker thread; items in any other state are passed over.
     */
    private void handlePayment(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (purchase.getSkus().isEmpty()) {
                    return;
                }
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers == null) {
                    return;
                }
                // Logged as soon as a purchase with identifiers is seen, before server
                // verification, using the price held in details.
                logPurchaseToFB();
                try {
                    // The profile id carries back the UUID set in doQuery(String), so this local
                    // orderId, which shadows the field, matches the order the server created. The
                    // gaid preference falls back to that id when no gaid is stored.
                    String orderId = accountIdentifiers.getObfuscatedProfileId();
                    String gaid = PreferenceUtil.getString(activity, "gaid", orderId);
                    String uid = accountIdentifiers.getObfuscatedAccountId();
                    String orderJson = purchase.getOriginalJson();
                    // Only the first SKU of the purchase is verified and reported.
                    String productId = purchase.getSkus().get(0);
                    LogUtil.getInstance().e(TAG, "handlePayment==" + purchase.getOriginalJson());
                    String purchaseToken = purchase.getPurchaseToken();
                    JSONObject payment = new JSONObject();
                    payment.put("token", purchaseToken);
                    payment.put("product", productId);
                    // A purchase whose original JSON mentions autoRenewing is treated as a
                    // subscription and verified only while unacknowledged; in-app items are always
                    // verified.
                    if (orderJson.contains("autoRenewing")) {
                        if (!purchase.isAcknowledged()) {
                            payment.put("order_type", "subs");
                            // The one-item array becomes the paidSuccess payload, for example
                            // [{"token":"t","product":"p","order_type":"subs"}], which the game
                            // passes back to completePurchase.
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(payment);
                            String verifyUrl = "https://api.billing.example/google_pay?action=verify&order_id=" + orderId +
                                    "&gaid=" + gaid +
                                    "&uid=" + uid +
                                    "&package=" + activity.getPackageName() +
                                    "&product_id=" + productId +
                                    "&order_type=subs" +
                                    "&token=" + purchaseToken;
                            // Verification is network I/O, so it runs on the shared thread pool.
                            ThreadManager.getInstance().getThreadService().execute(() -> verifyOrder(verifyUrl, jsonArray.toString(), orderId));
                        }
                    } else {
                        payment.put("order_type", "inapp");
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(payment);
                        String verifyUrl = "https://api.billing.example/google_pay?action=verify&order_id=" + orderId +
                                "&gaid=" + gaid +
                                "&uid=" + uid +
                                "&package=" + activity.getPackageName() +
                                "&product_id=" + productId +
                                "&order_type=inapp" +
                                "&token=" + purchaseToken;
                        ThreadManager.getInstance().getThreadService().execute(() -> verifyOrder(verifyUrl, jsonArray.toString(), orderId));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns micros into a decimal amount: 4990000 / 1000000 = 4.99, passed as BigDecimal("4.99")
     * with the currency code and the SKU as content id.
     */
    private void logPurchaseToFB() {
        if (logger == null) {
            return;
        }
        if (details == null) {
            return;
        }
        double priceAmountMicros = details.getPriceAmountMicros();
        priceAmountMicros = priceAmountMicros / 1000000;
        String price = priceAmountMicros + "";
        String currency = details.getPriceCurrencyCode();
        Bundle para = new Bundle();
        para.putString("fb_content_id", details.getSku());
        logger.logPurchase(new BigDecimal(price), Currency.getInstance(currency), para);
        LogUtil.getInstance().e(TAG, "logPurchaseToFB::" + price + "::" + currency);
    }

    /**
     * Batch counterpart of handlePayment for the polling check. Each purchased item becomes an
     * entry that also carries its order id and uid, and all entries go to the server in one
     * verify_list request. Here the gaid preference falls back to "0000".
     */
    private void handlePurchase(List<Purchase> purchases) {
        JSONArray jsonArray = new JSONArray();
        String gaid = PreferenceUtil.getString(activity, "gaid", "0000");
        for (Purchase purchase : purchases) {
            String orderJson = purchase.getOriginalJson();
            LogUtil.getInstance().d(TAG, "handlePurchase==" + orderJson);
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (purchase.getSkus().isEmpty()) {
                    return;
                }
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers == null) {
                    return;
                }
                try {
                    String orderId = accountIdentifiers.getObfuscatedProfileId();
                    String uid = accountIdentifiers.getObfuscatedAccountId();
                    String productId = purchase.getSkus().get(0);
                    String purchaseToken = purchase.getPurchaseToken();
                    JSONObject payment = new JSONObject();
                    payment.put("token", purchaseToken);
                    payment.put("product", productId);
                    payment.put("order_id", orderId);
                    payment.put("uid", uid);
                    // Same subscription test as handlePayment: acknowledged subscriptions are left
                    // out and in-app items are always included.
                    if (orderJson.contains("autoRenewing")) {
                        if (!purchase.isAcknowledged()) {
                            payment.put("order_type", "subs");
                            jsonArray.put(payment);
                        }
                    } else {
                        payment.put("order_type", "inapp");
                        jsonArray.put(payment);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // When no purchase qualifies, no request is sent.
        if (jsonArray.length() == 0) {
            return;
        }
        // The infos array is appended as JSON text to the query string.
        String verifyUrl = "https://api.billing.example/google_pay?action=verify_list" +
                "&gaid=" + gaid +
                "&package=" + activity.getPackageName() +
                "&infos=" + jsonArray.toString();
        ThreadManager.getInstance().getThreadService().execute(() -> verifyList(verifyUrl));
    }

    /**
     * 完成订单
     *
     * @param jsonStr 订单数组(order_type, token)
     */
    public void completePurchase(String jsonStr) {
        // Called by the game after it has granted the items from a paidSuccess or incompleteList
        // payload. Entries with order_type subs are acknowledged and every other entry is
        // consumed, which frees the in-app item to be bought again. Results are only logged. A
        // malformed entry throws, and the catch ends the loop, so the entries after it are not
        // processed.
        if (!initSuccess) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                String orderType = jsonObject.getString("order_type");
                String token = jsonObject.getString("token");
                if ("subs".equals(orderType)) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        LogUtil.getInstance().e(TAG, "acknowledgePurchase==" + billingResult.getResponseCode());
                    });
                } else {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                        LogUtil.getInstance().e(TAG, "consumeAsync==" + billingResult.getResponseCode());
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动时获取商品
     */
    public void getProducts() {
        // Loads the configured catalog of in-app and subscription ids from ConfigBean and returns
        // when no model is configured. Unlike getProduct it does not check initSuccess, so it
        // depends on init having built the client.
        final ConfigBean.GooglePayModel product = ConfigBean.getConfig().getGooglePayModel();
        if (product == null) {
            return;
        }
        if (mBillingClient.isReady()) {
            doQuery(product);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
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
     * 获取商品
     *
     * @param id product id
     */
    public void getProduct(String id) {
        // Purchase entry point for one in-app product id. A failed setup or a disconnect reports
        // paidError with a reason and the id, for example "billingResult::gold_100".
        try {
            if (!initSuccess) {
                return;
            }
            if (mBillingClient.isReady()) {
                doQuery(id);
            } else {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            doQuery(id);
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
     * Runs one SKU query for each non-empty id list: in-app details go to the game as productList
     * and subscription details as subList. An empty or failed result sends nothing.
     */
    private void doQuery(ConfigBean.GooglePayModel product) {
        String[] inappSkus = product.getProductIDs();
        if (inappSkus != null && inappSkus.length != 0) {
            List<String> skuList = Arrays.asList(inappSkus);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            if (skuDetailsList.isEmpty()) {
                                return;
                            }
                            // Gson parses each detail's raw JSON into a generic object and
                            // re-serializes the whole list, turning N detail strings into one
                            // array such as [{...},{...}].
                            Gson gson = new Gson();
                            List<Object> list = new ArrayList<>();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                list.add(gson.fromJson(skuDetails.getOriginalJson(), Object.class));
                            }
                            String inappJson = gson.toJson(list);
                            SDKCallbackManager.getInstance().callbackToGame("productList", inappJson);
                            LogUtil.getInstance().e(TAG, "INAPPListJson==" + inappJson);
                        } else {
                            LogUtil.getInstance().e(TAG, "code != OK");
                        }
                    });
        }
        String[] subsSkus = product.getSubIDs();
        if (subsSkus != null && subsSkus.length != 0) {
            List<String> subList = Arrays.asList(subsSkus);
            // Logs the first subscription id as a marker that this query is starting.
            LogUtil.getInstance().e(TAG, subList.get(0));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(subList).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        // Process the result.
                        if (skuDetailsList == null) {
                            return;
                        }
                        // Unlike the in-app branch, a null list has already returned, so the else
                        // branch can safely log its size.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList.isEmpty()) {
                                return;
                            }
                            Gson gson = new Gson();
                            List<Object> list = new ArrayList<>();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                list.add(gson.fromJson(skuDetails.getOriginalJson(), Object.class));
                            }
                            String subListJson = gson.toJson(list);
                            SDKCallbackManager.getInstance().callbackToGame("subList", subListJson);
                            LogUtil.getInstance().e(TAG, "subListJson==" + subListJson);
                        } else {
                            LogUtil.getInstance().e(TAG, "code==" + billingResult.getResponseCode()
                                    + ", size==" + skuDetailsList.size());
                        }
                    });
        }
    }

    /**
     * Looks up one in-app SKU and, on success, opens a purchase. It records details and a new
     * orderId, builds the billing parameters, and asks the server to create the order before the
     * flow is launched. A failed or empty lookup reports paidError with the id.
     */
    private void doQuery(String id) {
        List<String> skuList = new ArrayList<>();
        skuList.add(id);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Process the result.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                        LogUtil.getInstance().e(TAG, "code != 0");
                        SDKCallbackManager.getInstance().callbackToGame("paidError", id);
                        return;
                    }
                    if (skuDetailsList.size() == 0) {
                        SDKCallbackManager.getInstance().callbackToGame("paidError", id);
                        return;
                    }
                    // Set before the order exists, so the polling check stays paused for the whole
                    // purchase.
                    purchasing = true;
                    details = skuDetailsList.get(0);
                    String inappJson = details.getOriginalJson();
                    LogUtil.getInstance().e(TAG, "inappJson==" + inappJson);
                    String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                    orderId = UUID.randomUUID().toString();
                    // gaid falls back to the new order id when none is stored.
                    String gaid = PreferenceUtil.getString(activity, "gaid", orderId);
                    LogUtil.getInstance().e(TAG, "uid==" + uid + ", orderId==" + orderId);
                    BillingFlowParams mBillingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(details)// 付费项目
                            .setObfuscatedAccountId(uid)// 用户id
                            .setObfuscatedProfileId(orderId)// 游戏内部订单号
                            .build();
                    // 创建订单接口
                    String url = "https://api.billing.example/google_pay?action=create" +
                            "&order_id=" + orderId +
                            "&uid=" + uid +
                            "&gaid=" + gaid +
                            "&package=" + activity.getPackageName() +
                            "&product_id=" + details.getSku() +
                            "&type=" + details.getType() +
                            "&title=" + Uri.encode(details.getTitle()) +
                            "&price=" + details.getPrice() +
                            "&micros=" + details.getPriceAmountMicros() +
                            "&currency=" + details.getPriceCurrencyCode() +
                            "&original_json=" + Uri.encode(details.getOriginalJson());
                    // Only the title and the original JSON are URL-encoded. Creation and launch
                    // run on the thread pool, so the flow starts only after the server has
                    // answered.
                    ThreadManager.getInstance().getThreadService().execute(() -> createOrder(url, mBillingFlowParams));
                });
    }

    /**
     * 上报事件
     *
     * @param eventName   事件名称
     * @param failReason  失败类型
     */
    private void reportEvent(String eventName, String failReason) {
        // Sends a purchase event built from the current details to three analytics sinks.
        // purchase_price_usd is cut from the SKU after "android" and one more character, so
        // "com.game.android_4.99" gives "4.99"; if the SKU lacks "android", indexOf returns -1 and
        // the cut starts at index 7.
        if (details == null) {
            return;
        }
        HashMap<String, Object> properties = new HashMap<>();
        String sku = details.getSku();
        properties.put("purchase_id", sku);
        String purchasePriceUsd = sku.substring(sku.indexOf("android") + 8);
        properties.put("purchase_price_usd", purchasePriceUsd);
        properties.put("purchase_type", details.getType());
        properties.put("purchase_currency_code", details.getPriceCurrencyCode());
        properties.put("purchase_price", details.getPrice());
        properties.put("purchase_amount_micros", details.getPriceAmountMicros());
        properties.put("purchase_title", details.getTitle());
        if (!TextUtils.isEmpty(failReason)) {
            properties.put("purchase_failtype", failReason);
        }
        // first_pay defaults to true until a verified purchase clears it in verifyOrder.
        boolean isFirstPay = PreferenceUtil.getBoolean(activity, "first_pay", true);
        properties.put("is_first_pay", isFirstPay);
        SDKEventManager.getInstance().logEvent(eventName, properties);
        SDKEventManager.getInstance().logTAEvent(eventName, properties);
        UMEventManager.getInstance().logEvent(eventName, properties);
    }

    /**
     * Creates the server order and launches the billing flow only when the HTTP status is 200; the
     * body is logged either way. A purchase_request event is sent only when the launch itself
     * returns OK. Any exception reports paidError "order is error" and logs create_order_error.
     */
    private void createOrder(String urlStr, BillingFlowParams mBillingFlowParams) {
        LogUtil.getInstance().e(TAG, "createOrder::" + urlStr);
        BufferedReader in = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            InputStream is;
            // For error statuses the body is on the error stream, so both cases are read the same
            // way.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            //   获取响应的输入流对象
            in = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            //   读取响应
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            String result = sb.toString();
            if (conn.getResponseCode() == 200) {
                // In App 支付入口
                BillingResult launchResult = mBillingClient.launchBillingFlow(activity, mBillingFlowParams);
                if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    reportEvent("purchase_request", "");
                }
                LogUtil.getInstance().d(TAG, "billingCode==" + launchResult.getResponseCode());
            }
            LogUtil.getInstance().e(TAG, "create order result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("error_msg", e.getMessage());
            SDKEventManager.getInstance().logEvent("create_order_error", properties);
            SDKCallbackManager.getInstance().callbackToGame("paidError", "order is error");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the batch of owned purchases to the server and forwards the verified entries to the
     * game as incompleteList. Only an HTTP 200 whose body code is also 200 counts; any other
     * result is only logged.
     */
    private void verifyList(String urlStr) {
        LogUtil.getInstance().e(TAG, "verifyList::" + urlStr);
        BufferedReader in = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            InputStream is;
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            //   获取响应的输入流对象
            in = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            //   读取响应
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            String result = sb.toString();
            LogUtil.getInstance().e(TAG, "verify list result = " + result);
            if (conn.getResponseCode() == 200) {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    JSONArray infos = jsonObject.getJSONArray("infos");
                    // Finds the entry whose order_id equals preOrder; if several match, only the
                    // last index is kept and removed. An empty preOrder matches nothing.
                    int index = -1;
                    for (int i = 0; i < infos.length(); i++) {
                        JSONObject info = infos.getJSONObject(i);
                        String orderId = info.optString("order_id");
                        if (!TextUtils.isEmpty(preOrder)) {
                            if (preOrder.equals(orderId)) {
                                index = i;
                            }
                        }
                    }
                    if (index != -1) {
                        infos.remove(index);
                    }
                    // Nothing is reported when the only verified entry was the order already
                    // delivered.
                    if (infos.length() == 0) {
                        return;
                    }
                    // Analytics run before the callback, with a separate SKU query for each entry.
                    reportAfterVerifySuccess(infos);
                    SDKCallbackManager.getInstance().callbackToGame("incompleteList", infos.toString());
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance().e(TAG, "verify list Exception = ");
            e.printStackTrace();
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("error_msg", e.getMessage());
            SDKEventManager.getInstance().logEvent("verify_list_error", properties);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs purchase_success for each verified entry once its SKU details arrive. The price is cut
     * from the product id as in reportEvent, and the local details shadows the field, so the live
     * purchase's state is left alone.
     */
    private void reportAfterVerifySuccess(final JSONArray infos) {
        for (int i = 0; i < infos.length(); i++) {
            JSONObject object = infos.optJSONObject(i);
            final String productId = object.optString("product");
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("subs".equals(object.optString("order_type")) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
            // Queries each product by its order_type, so a subscription gets its own details too.
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        // Process the result.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                            LogUtil.getInstance().e(TAG, "code != 0");
                            return;
                        }
                        if (skuDetailsList.size() == 0) {
                            return;
                        }
                        SkuDetails details = skuDetailsList.get(0);
                        HashMap<String, Object> properties = new HashMap<>();
                        properties.put("purchase_id", productId);
                        String purchasePriceUsd = productId.substring(productId.indexOf("android") + 8);
                        properties.put("purchase_price_usd", purchasePriceUsd);
                        properties.put("purchase_type", details.getType());
                        properties.put("purchase_currency_code", details.getPriceCurrencyCode());
                        properties.put("purchase_price", details.getPrice());
                        properties.put("purchase_amount_micros", details.getPriceAmountMicros());
                        boolean isFirstPay = PreferenceUtil.getBoolean(activity, "first_pay", true);
                        properties.put("is_first_pay", isFirstPay);
                        SDKEventManager.getInstance().logEvent("purchase_success", properties);
                        SDKEventManager.getInstance().logTAEvent("purchase_success", properties);
                        LogUtil.getInstance().e(TAG, "reportAfterVerifySuccess::" + productId + "::" + purchasePriceUsd);
                    });
        }
    }

    /**
     * Verifies one live purchase and tells the game the outcome. Body code 200 gives paidSuccess
     * with the one-item order array, 201 gives paidCancel, and other codes give paidError with the
     * product field; a non-200 status returns the raw body as the error.
     */
    private void verifyOrder(String urlStr, String orderJson, String orderId) {
        LogUtil.getInstance().e(TAG, "verifyOrder::" + urlStr);
        BufferedReader in = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            InputStream is;
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            //   获取响应的输入流对象
            in = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            //   读取响应
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            String result = sb.toString();
            LogUtil.getInstance().e(TAG, "verify order result = " + result);
            if (conn.getResponseCode() == 200) {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                // Read before the code is checked, so a body without product throws and ends in
                // paidError with the exception message.
                String product = jsonObject.getString("product");
                if (code == 200) {
                    reportEvent("purchase_success", "");
                    // After the first verified purchase, is_first_pay is false in every later
                    // event.
                    PreferenceUtil.putBoolean(activity, "first_pay", false);
                    SDKCallbackManager.getInstance().callbackToGame("paidSuccess", orderJson);
                    // 已回调的订单不再作为未完成订单上报
                    preOrder = orderId;
                } else if (code == 201) {
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                } else {
                    SDKCallbackManager.getInstance().callbackToGame("paidError", product);
                }
            } else {
                SDKCallbackManager.getInstance().callbackToGame("paidError", result);
            }
        } catch (Exception e) {
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
            LogUtil.getInstance().e(TAG, "verify order Exception = ");
            e.printStackTrace();
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("error_msg", e.getMessage());
            SDKEventManager.getInstance().logEvent("verify_order_error", properties);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells the server the order was abandoned; the response is only logged and errors are
     * swallowed, so the game sees no effect of this call.
     */
    private void cancelOrder(String urlStr) {
        LogUtil.getInstance().e(TAG, "cancelOrder::" + urlStr);
        BufferedReader in = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            InputStream is;
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            //   获取响应的输入流对象
            in = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            //   读取响应
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            String result = sb.toString();
            LogUtil.getInstance().e(TAG, "cancelOrder::" + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the polling; the cancelled timer is replaced only when init runs again.
     */
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
    }

}
