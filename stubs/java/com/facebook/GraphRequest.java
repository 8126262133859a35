/*
 * Stand-in for the Facebook SDK: the "me" request, answered from the access token alone (its user
 * id) on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Reaches no server: the answer holds just the token's user id whatever fields were asked,
     * where the SDK fetches those fields from the Graph API.
     */
    public void executeAsync() {
        Log.i("StubFacebook", "me " + (parameters == null ? "" : parameters.getString("fields")));
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callback.onCompleted(new JSONObject().put("id", accessToken.getUserId()), new GraphResponse(null));
            } catch (JSONException e) {
                callback.onCompleted(null, new GraphResponse(new FacebookRequestError(e.getMessage())));
            }
        });
    }
}
