/*
 * Declares four callbacks reporting sign-in and sign-out results: account fields on success, error
 * text on failure.
 */
package com.zenbevio.google.signin;

/**
 * Unity桥接回调接口
 */
public interface GoogleSignInCallback {
    void onSignInSuccess(String id, String displayName, String email, String idToken, String serverAuthCode);
    void onSignInFailed(String error);
    void onSignOutSuccess();
    void onSignOutFailed(String error);
}
