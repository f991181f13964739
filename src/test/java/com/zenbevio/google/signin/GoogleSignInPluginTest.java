/*
 * Robolectric tests that run GoogleSignInPlugin against the stubbed Google Sign-In and check what
 * reaches Unity through UnityPlayer.messages. Before each test the message list is cleared and the
 * plugin is initialized on a fresh activity. A test plays the account picker: it copies the intent
 * that signIn started, adds account extras or a status code, and passes it to
 * handleActivityResult.
 */
package com.zenbevio.google.signin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInPluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The list is static, so without clearing it, messages from an earlier test would be
        // counted here.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Email, profile and ID token asked for; the server auth code is not.
        GoogleSignInPlugin.initialize(activity, "Login", "server-client", true, true, true, false);
    }

    /** Starts the sign-in and returns the intent that the account picker was started with. */
    private ShadowActivity.IntentForResult startSignIn() {
        GoogleSignInPlugin.signIn();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        return started;
    }

    private String[] lastMessage() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void signInSendsTheAccountAsJson() {
        ShadowActivity.IntentForResult started = startSignIn();
        // The copy keeps the option extras that signIn put on the intent, and the stub reads them
        // to decide which account fields to fill.
        Intent answer = new Intent(started.intent)
                .putExtra("id", "1001")
                .putExtra("displayName", "Ann \"Ace\" C:\\")
                .putExtra("email", "ann@example.com")
                .putExtra("idToken", "id-token")
                .putExtra("serverAuthCode", "auth-code");

        GoogleSignInPlugin.handleActivityResult(started.requestCode, Activity.RESULT_OK, answer);

        // serverAuthCode comes back empty although the answer holds one, because no server auth
        // code was requested; the quotes and the backslash in the name arrive escaped.
        assertArrayEquals(new String[] {"Login", "OnGoogleSignInSuccess",
                "{\"id\":\"1001\",\"displayName\":\"Ann \\\"Ace\\\" C:\\\\\",\"email\":\"ann@example.com\","
                        + "\"idToken\":\"id-token\",\"serverAuthCode\":\"\"}"}, lastMessage());
    }

    @Test
    public void signInFailuresReachUnityAndOtherRequestsAreIgnored() {
        ShadowActivity.IntentForResult started = startSignIn();

        GoogleSignInPlugin.handleActivityResult(9001, Activity.RESULT_CANCELED,
                new Intent(started.intent).putExtra("statusCode", 12501));
        assertEquals("OnGoogleSignInFailed", lastMessage()[1]);
        assertTrue(lastMessage()[2], lastMessage()[2].contains("12501"));

        GoogleSignInPlugin.handleActivityResult(9001, Activity.RESULT_OK, null);
        assertArrayEquals(new String[] {"Login", "OnGoogleSignInFailed", "登录数据为空"}, lastMessage());

        GoogleSignInPlugin.handleActivityResult(1234, Activity.RESULT_OK, new Intent(started.intent).putExtra("id", "1"));
        // The two messages are the two failures above, so neither signIn nor request code 1234
        // sent one.
        assertEquals(2, UnityPlayer.messages.size());
    }

    @Test
    public void signOutReachesUnity() {
        GoogleSignInPlugin.signOut();
        // The stub's sign-out task calls its listener through the main looper, so the message
        // appears only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[] {"Login", "OnGoogleSignOutSuccess", "登出成功"}, lastMessage());
    }
}
