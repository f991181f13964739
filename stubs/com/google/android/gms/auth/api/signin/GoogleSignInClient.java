// Stand-in for Google Sign-In's client: its sign-in intent carries the options asked for, and
// sign-out always succeeds.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra("requestEmail", options.email)
                .putExtra("requestProfile", options.profile)
                .putExtra("idTokenClientId", options.idTokenClientId)
                .putExtra("serverAuthCodeClientId", options.serverAuthCodeClientId);
    }

    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
