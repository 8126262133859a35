/*
 * Stand-in for Google Play Billing (com.android.billingclient): a small store on this device.
 * The catalogue comes from stubs/data/sku_catalogue.json. A purchase flow answers unpaid
 * (USER_CANCELED) unless a test has called payNextFlow(); then it records an owned, unacknowledged
 * purchase and hands it over with OK. Results reach listeners on the main thread, as the real
 * library delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {

    private static final String TAG = "StubBilling";

    /** Owned purchases, per application (the device's store account). */
    private static final Map<Context, List<Purchase>> OWNED = new WeakHashMap<>();

    private static boolean payNext = false;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    /**
     * Only five of the real response codes appear here, with their real values.
     */
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** Only a test calls this: the next purchase flow is paid instead of cancelled. */
    public static synchronized void payNextFlow() {
        payNext = true;
    }

    private static synchronized boolean takePayNext() {
        boolean pay = payNext;
        payNext = false;
        return pay;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the real client, this one is ready at once and never calls
     * onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        Log.i(TAG, "startConnection");
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        Log.i(TAG, "querySkuDetails " + params.getType() + " " + params.getSkusList());
        List<SkuDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream("sku_catalogue.json")) {
            JSONArray catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject entry = catalogue.getJSONObject(i);
                if (params.getType().equals(entry.getString("type"))
                        && params.getSkusList().contains(entry.getString("productId"))) {
                    found.add(new SkuDetails(entry.toString()));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "catalogue unreadable", e);
            main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.toString()), null));
            return;
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.getSkuDetails();
        boolean pay = takePayNext();
        Log.i(TAG, "launchBillingFlow " + sku.getSku() + " profile=" + params.getObfuscatedProfileId() + (pay ? " paid" : " not paid"));
        if (!pay) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
            return new BillingResult(BillingResponseCode.OK, "");
        }
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku.getSku());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            if (SkuType.SUBS.equals(sku.getType())) {
                json.put("autoRenewing", true);
            }
            Purchase purchase = new Purchase(json.toString(), sku.getType(),
                    new AccountIdentifiers(params.getObfuscatedAccountId(), params.getObfuscatedProfileId()));
            owned().add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        } catch (Exception e) {
            return new BillingResult(BillingResponseCode.ERROR, e.toString());
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned()) {
            if (purchase.getType().equals(skuType)) {
                list.add(purchase);
            }
        }
        Log.i(TAG, "queryPurchases " + skuType + " " + list.size());
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        Purchase purchase = find(token);
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null) {
            owned().remove(purchase);
            code = BillingResponseCode.OK;
        }
        Log.i(TAG, "consume " + token + " " + code);
        BillingResult result = new BillingResult(code, "");
        main.post(() -> responseListener.onConsumeResponse(result, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(params.getPurchaseToken());
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null) {
            purchase.acknowledged = true;
            code = BillingResponseCode.OK;
        }
        Log.i(TAG, "acknowledge " + params.getPurchaseToken() + " " + code);
        BillingResult result = new BillingResult(code, "");
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private List<Purchase> owned() {
        synchronized (OWNED) {
            return OWNED.computeIfAbsent(context, c -> new ArrayList<>());
        }
    }

    private Purchase find(String token) {
        for (Purchase purchase : owned()) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored here; the real builder refuses to build unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No checks: the real build() throws when the listener is null or pending purchases were
         * not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
