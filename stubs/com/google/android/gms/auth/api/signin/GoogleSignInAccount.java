// Stand-in for Google Sign-In's account: the fields that the sign-in asked for, null otherwise.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Built by getSignedInAccountFromIntent; getters return the values given, null for fields the
 * sign-in options left unrequested.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String email;
    private final String idToken;
    private final String serverAuthCode;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String displayName, String email, String idToken,
                        String serverAuthCode, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
