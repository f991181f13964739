// Stand-in for Google Sign-In (the sign-in service can't be reached here). The account picker is
// played by whoever answers the sign-in activity result: it sends the sign-in intent back with the
// chosen account's extras "id", "displayName", "email", "photoUrl", "idToken" and "serverAuthCode"
// added, or with an int extra "statusCode" (12501 for a cancelled sign-in).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The account holds only what the options in the intent asked for. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data.hasExtra("statusCode")) {
            return new Task<>(null, new ApiException(data.getIntExtra("statusCode", 0)));
        }
        boolean profile = data.getBooleanExtra("requestProfile", false);
        String photoUrl = data.getStringExtra("photoUrl");
        GoogleSignInAccount account = new GoogleSignInAccount(
                data.getStringExtra("id"),
                profile ? data.getStringExtra("displayName") : null,
                data.getBooleanExtra("requestEmail", false) ? data.getStringExtra("email") : null,
                data.getStringExtra("idTokenClientId") != null ? data.getStringExtra("idToken") : null,
                data.getStringExtra("serverAuthCodeClientId") != null ? data.getStringExtra("serverAuthCode") : null,
                profile && photoUrl != null ? Uri.parse(photoUrl) : null);
        return new Task<>(account, null);
    }
}
