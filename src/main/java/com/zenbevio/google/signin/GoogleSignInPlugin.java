/*
 * Wraps Google Sign-In for a Unity host through static state shared by every method: the activity,
 * a bridge built from a Unity object name, and a sign-in client. initialize must run first; it
 * stores that state and builds the client from the requested option flags. signIn launches the
 * sign-in screen under a fixed request code. The host must forward its activity results to
 * handleActivityResult, which passes matching results to handleSignInResult. Outcomes of sign-in
 * and sign-out reach Unity only through the bridge callbacks.
 */
package com.zenbevio.google.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

/**
 * Google Sign-In 插件 UnityEngine的使用入口
 * Unity应该调用此插件提供的静态方法
 */
public class GoogleSignInPlugin {
    private static final String TAG = "GoogleSignIn";
    /**
     * Used to launch the sign-in intent and as the lifecycle scope of the sign-out listener;
     * replaced on each initialize call.
     */
    private static Activity currentActivity;
    /**
     * Recreated on every initialize, so callbacks go to the most recently given Unity object name.
     */
    private static UnityGoogleSignInBridge bridge;
    /**
     * handleActivityResult processes only results carrying this code; results with any other code
     * are logged and ignored.
     */
    private static final int RC_SIGN_IN = 9001;
    
    
    /**
     * Google登录客户端
     * 用于管理Google Sign-In的登录和登出操作
     */
    private static GoogleSignInClient googleSignInClient;
    
    
    /**
     * 初始化插件
     * @param activity Unity当前Activity
     * @param unityGameObjectName Unity游戏对象名称
     * @param serverClientId 服务器端客户端ID
     * @param requestEmail 是否请求邮箱
     * @param requestProfile 是否请求用户信息
     * @param requestIdToken 是否请求ID Token
     * @param requestServerAuthCode 是否请求服务器认证码
     */
    public static void initialize(Activity activity, String unityGameObjectName, 
                          String serverClientId, boolean requestEmail, boolean requestProfile,
                          boolean requestIdToken, boolean requestServerAuthCode) {
        Log.d(TAG, "##GoogleSignIn=> [INFO] 初始化插件");
        
        // State is set before the try so that the bridge already exists when a failure below has
        // to be reported.
        currentActivity = activity;
        bridge = new UnityGoogleSignInBridge(unityGameObjectName);
        
        
        
        try {
            // 创建Google登录配置
            // Builder模式构建GoogleSignInOptions配置对象
            GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            
            // 根据参数添加可选配置
            if (requestEmail) {
                gsoBuilder.requestEmail();
            }
            
            if (requestProfile) {
                gsoBuilder.requestProfile();
            }
            
            // The ID token is requested only when the flag is set and the client ID is non-null
            // and non-empty; with an empty ID the flag is silently ignored, and the success
            // callback then receives an empty string for the token.
            if (requestIdToken && serverClientId != null && !serverClientId.isEmpty()) {
                gsoBuilder.requestIdToken(serverClientId);
            }
            
            if (requestServerAuthCode && serverClientId != null && !serverClientId.isEmpty()) {
                // Passing false means the auth code is requested without forcing one that can be
                // exchanged for a refresh token.
                gsoBuilder.requestServerAuthCode(serverClientId, false);
            }
            
            // 构建最终配置并创建客户端
            GoogleSignInOptions gso = gsoBuilder.build();
            // If anything above throws, this assignment is skipped and the field keeps its earlier
            // value, which is null on a first call, so signIn and signOut then report the plugin
            // as not initialized.
            googleSignInClient = GoogleSignIn.getClient(activity, gso);
            
            Log.d(TAG, "##GoogleSignIn=> [INFO] 插件初始化完成");
            
        } catch (Exception e) {
            Log.e(TAG, "##GoogleSignIn=> [ERROR] 初始化失败: " + e.getMessage());
            // Initialization errors use the sign-in failure callback, since the bridge has no
            // separate initialization callback.
            bridge.onSignInFailed("初始化失败: " + e.getMessage());
        }
    }

    /**
     * 启动Activity并等待结果
     * Intent为空时不执行任何操作
     */
    public static void startActivityForResult(Activity activity,
            Intent intent, int requestCode) {
        // Logs a fixed marker string before the launch, including for null intents.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent returns quietly without any callback to Unity.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
        
    /**
     * 开始Google UI登录流程
     * 启动Google Sign-In的UI界面
     * 用户可以选择账户并授权应用访问
     */
    public static void signIn() {
        Log.d(TAG, "##GoogleSignIn=> [INFO] 开始登录");
        
        // 检查插件是否已初始化
        if (googleSignInClient == null) {
            // Calling before a successful initialize is reported through the failure callback
            // instead of throwing.
            bridge.onSignInFailed("插件未初始化");
            return;
        }
        
        try {
            // 获取登录Intent并启动登录流程
            Intent signInIntent = googleSignInClient.getSignInIntent();
            // The result arrives in the host activity's onActivityResult, not here; without
            // forwarding it to handleActivityResult, Unity never hears the outcome.
            startActivityForResult(currentActivity, signInIntent, RC_SIGN_IN);
        } catch (Exception e) {
            Log.e(TAG, "##GoogleSignIn=> [ERROR] 启动登录失败: " + e.getMessage());
            bridge.onSignInFailed("启动登录失败: " + e.getMessage());
        }
    }
    
    /**
     * 处理登录结果
     * 当用户完成登录流程后，Google会返回登录结果
     * 包含用户信息或错误信息
     */
    private static void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Log.d(TAG, "##GoogleSignIn=> [DEBUG] 处理登录结果");
        
        try {
            // 获取登录账户信息
            // ApiException表示登录过程中的错误
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // getResult with ApiException.class rethrows a failed task's ApiException, so sign-in
            // errors reach the first catch with their status code and other errors reach the
            // general catch.
            Log.d(TAG, "##GoogleSignIn=> [INFO] 登录成功，获取到用户账户");
            
            if (account != null) {
                Log.d(TAG, "##GoogleSignIn=> [DEBUG] 用户信息: ID=" + account.getId() + 
                      ", Name=" + account.getDisplayName() + 
                      ", Email=" + account.getEmail());
                
                
                if (bridge != null) {
                    String photoUrl = "";
                    if (account.getPhotoUrl() != null) {
                        photoUrl = account.getPhotoUrl().toString();
                    }
                    // Each nullable field is replaced by an empty string, so Unity always receives
                    // five strings in the order ID, name, email, ID token, server auth code.
                    bridge.onSignInSuccess(
                        account.getId() != null ? account.getId() : "",
                        account.getDisplayName() != null ? account.getDisplayName() : "",
                        account.getEmail() != null ? account.getEmail() : "",
                        account.getIdToken() != null ? account.getIdToken() : "",
                        account.getServerAuthCode() != null ? account.getServerAuthCode() : ""
                    );
                } else {
                    Log.e(TAG, "##GoogleSignIn=> [ERROR] 桥接对象为空");
                }
            } else {
                Log.e(TAG, "##GoogleSignIn=> [ERROR] 用户账户为空");
                if (bridge != null) {
                    bridge.onSignInFailed("用户账户为空");
                }
            }
            
        } catch (ApiException e) {
            // The status code is kept in the message so Unity can tell failure kinds apart from
            // the text alone.
            String errorMessage = "登录失败，错误代码: " + e.getStatusCode() + ", 消息: " + e.getMessage();
            Log.e(TAG, "##GoogleSignIn=> [ERROR] " + errorMessage);
            if (bridge != null) {
                bridge.onSignInFailed(errorMessage);
            }
        } catch (Exception e) {
            String errorMessage = "登录处理异常: " + e.getMessage();
            Log.e(TAG, "##GoogleSignIn=> [ERROR] " + errorMessage);
            if (bridge != null) {
                bridge.onSignInFailed(errorMessage);
            }
        }
    }
    
    /**
     * 处理Activity结果
     * 用于处理登录流程的Activity结果
     * @param requestCode 请求代码
     * @param resultCode 结果代码
     * @param data Intent数据
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "##GoogleSignIn=> [DEBUG] 处理Activity结果: requestCode=" + requestCode + ", resultCode=" + resultCode);
        
        if (requestCode == RC_SIGN_IN) {
            Log.d(TAG, "##GoogleSignIn=> [DEBUG] 识别为登录请求");
            
            // A result with no data is reported as a failure instead of being passed on to the
            // sign-in task.
            if (data != null) {
                try {
                    // 获取登录任务
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    Log.d(TAG, "##GoogleSignIn=> [DEBUG] 获取登录任务");
                    
                    // 处理登录结果
                    handleSignInResult(task);
                } catch (Exception e) {
                    Log.e(TAG, "##GoogleSignIn=> [ERROR] 处理登录任务异常: " + e.getMessage());
                    if (bridge != null) {
                        bridge.onSignInFailed("处理登录异常: " + e.getMessage());
                    }
                }
            } else {
                Log.e(TAG, "##GoogleSignIn=> [ERROR] Intent数据为空");
                if (bridge != null) {
                    bridge.onSignInFailed("登录数据为空");
                }
            }
        } else {
            Log.w(TAG, "##GoogleSignIn=> [WARNING] 未知的requestCode: " + requestCode);
        }
    }

    /**
     * 登出当前用户
     * 清除应用中的登录状态，并通知Unity
     */
    public static void signOut() {
        Log.d(TAG, "##GoogleSignIn=> [INFO] 开始登出");
        
        // 检查插件是否已初始化
        if (googleSignInClient == null) {
            // Same guard as in signIn, reported through the sign-out failure callback.
            bridge.onSignOutFailed("插件未初始化");
            return;
        }
        
        // 登出当前用户
        googleSignInClient.signOut()
                .addOnCompleteListener(currentActivity, task -> {
                    // Success and failure are both reported; on failure only a fixed message is
                    // sent, without the task's exception text.
                    if (task.isSuccessful()) {
                        bridge.onSignOutSuccess();
                    } else {
                        bridge.onSignOutFailed("登出失败");
                    }
                });
    }
}
