/*
 * Forwards each sign-in and sign-out result to a named Unity GameObject through UnitySendMessage,
 * one Unity method per outcome. Sign-in success sends the five account fields as escaped JSON;
 * failures send the raw error text.
 */
package com.zenbevio.google.signin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Unity桥接实现
 */
public class UnityGoogleSignInBridge implements GoogleSignInCallback {
    private static final String TAG = "GoogleSignInBridge";
    /**
     * Name of the Unity GameObject that receives every message; set only in the constructor.
     */
    private String unityObjectName;

    public UnityGoogleSignInBridge(String unityObjectName) {
        this.unityObjectName = unityObjectName;
        Log.d(TAG, "##GoogleSignIn=> [INFO] 创建桥接对象: " + unityObjectName);
    }

    /**
     * 转义JSON字符串中的特殊字符
     */
    private String escapeJson(String str) {
        // A null field becomes an empty JSON string rather than the text null.
        if (str == null) return "";
        // Backslashes are replaced first; otherwise the backslash added before a quote would be
        // doubled again.
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
                 .replace("\r", "\\r")
                 .replace("\t", "\\t");
    }

    @Override
    public void onSignInSuccess(String id, String displayName, String email, String idToken, String serverAuthCode) {
        Log.d(TAG, "##GoogleSignIn=> [INFO] 登录成功回调");
        
        // 创建JSON格式数据
        String jsonData = String.format(
            "{\"id\":\"%s\",\"displayName\":\"%s\",\"email\":\"%s\",\"idToken\":\"%s\",\"serverAuthCode\":\"%s\"}",
            escapeJson(id), escapeJson(displayName), escapeJson(email), escapeJson(idToken), escapeJson(serverAuthCode)
        );
        
        // Unity gets the JSON as one string argument, each value a string.
        UnityPlayer.UnitySendMessage(unityObjectName, "OnGoogleSignInSuccess", jsonData);
    }

    @Override
    public void onSignInFailed(String error) {
        Log.e(TAG, "##GoogleSignIn=> [ERROR] 登录失败: " + error);
        // The error text is sent as is, not wrapped in JSON.
        UnityPlayer.UnitySendMessage(unityObjectName, "OnGoogleSignInFailed", error);
    }

    @Override
    public void onSignOutSuccess() {
        Log.d(TAG, "##GoogleSignIn=> [INFO] 登出成功");
        UnityPlayer.UnitySendMessage(unityObjectName, "OnGoogleSignOutSuccess", "登出成功");
    }

    @Override
    public void onSignOutFailed(String error) {
        Log.e(TAG, "##GoogleSignIn=> [ERROR] 登出失败: " + error);
        UnityPlayer.UnitySendMessage(unityObjectName, "OnGoogleSignOutFailed", error);
    }
}
