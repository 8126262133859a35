/*
 * Stand-in for Google Sign-In: no Google account is reached. The sign-in screen's result intent
 * carries the account in its extras: "id", "id_token", "display_name", "email". No extras means the
 * user backed out (status 12501); no intent at all is an internal error (status 8).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new ApiException(8, "Internal error"));
        }
        String id = data.getStringExtra("id");
        Log.i("StubGoogleSignIn", "result account " + id);
        if (id == null) {
            return new Task<>(null, new ApiException(12501, "Sign in cancelled"));
        }
        return new Task<>(new GoogleSignInAccount(id, data.getStringExtra("id_token"),
                data.getStringExtra("display_name"), data.getStringExtra("email")), null);
    }
}
