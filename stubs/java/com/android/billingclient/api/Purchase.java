/* Stand-in for Google Play Billing (com.android.billingclient): an owned purchase of the stand-in store. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    private final String originalJson;
    private final String type;
    private final AccountIdentifiers accountIdentifiers;
    private final JSONObject json;
    boolean acknowledged = false;

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    Purchase(String originalJson, String type, AccountIdentifiers accountIdentifiers) throws JSONException {
        this.originalJson = originalJson;
        this.type = type;
        this.accountIdentifiers = accountIdentifiers;
        this.json = new JSONObject(originalJson);
    }

    String getType() {
        return type;
    }

    /** The JSON's purchaseState 0 is a completed purchase. */
    public int getPurchaseState() {
        // Any value other than 0 gives PENDING here; the real class gives PENDING only for 4 and
        // UNSPECIFIED_STATE otherwise.
        return json.optInt("purchaseState") == 0 ? PurchaseState.PURCHASED : PurchaseState.PENDING;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(json.optString("productId"));
        return skus;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * Read from a field that acknowledgePurchase sets on the shared object; the real class reads
     * the purchase JSON.
     */
    public boolean isAcknowledged() {
        return acknowledged;
    }
}
