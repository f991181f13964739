package com.selronix.SurvivorIsland;

import android.app.Activity;
import android.content.Intent;

import com.zenbevio.google.signin.GoogleSignInPlugin;

/**
 * The host example's activity, in the Unity player activity's place: it hands every activity
 * result to the sign-in plugin.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GoogleSignInPlugin.handleActivityResult(requestCode, resultCode, data);
    }
}
