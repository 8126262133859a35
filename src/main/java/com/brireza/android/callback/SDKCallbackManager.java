/*
 * Holds the game's single SDKCallback and routes string-typed events from the SDK to the matching
 * method; init must run before any callbackToGame call.
 */
package com.brireza.android.callback;

public class SDKCallbackManager {
    private static SDKCallbackManager manager = new SDKCallbackManager();
    private SDKCallback callback;

    private SDKCallbackManager() {
    }

    public static SDKCallbackManager getInstance() {
        return manager;
    }

    public void init(SDKCallback callback) {
        this.callback = callback;
    }

    /**
     * Maps the type string to one method. paidCancel is reported through paidError, the two ad
     * types ignore arg, and any other type matches no case, so nothing is called.
     */
    public void callbackToGame(String type, String arg) {
        switch (type) {
            case "onReward":
                callback.onReward();
                break;
            case "onRewardedVideoAdClosed":
                callback.onRewardedVideoAdClosed();
                break;
            case "paidSuccess":
                callback.paidSuccess(arg);
                break;
            case "paidError":
            case "paidCancel":
                callback.paidError(arg);
                break;
            case "loginResult":
                callback.loginResult(arg);
                break;
            case "abVersion":
                callback.abVersion(arg);
                break;
            case "incompleteList":
                callback.incompleteList(arg);
                break;
        }
    }
}
