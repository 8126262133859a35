/*
 * Methods the game implements to receive ad results, payment outcomes, login, version and list
 * data.
 */
package com.brireza.android.callback;

public interface SDKCallback {
    void onReward();

    void onRewardedVideoAdClosed();

    void paidSuccess(String orderID);

    void paidError(String err);

    void loginResult(String openid);

    void abVersion(String version);

    void incompleteList(String list);
}
