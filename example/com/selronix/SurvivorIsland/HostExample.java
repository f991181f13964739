/*
 * Drives the sign-in plugin and the ad SDK end to end on a Robolectric activity, as the game
 * would, and prints what reaches each side. Sign-in runs through ExampleActivity, which forwards
 * every activity result to the plugin. The ad part creates HwAdsMain with this object as both
 * listeners, shows ads, then reports a purchase and a service error. Main-looper work queued by
 * each step is run with idle() before the next step. The tracked Adjust items and Firebase events
 * are printed last, in the order they were recorded.
 */
package com.selronix.SurvivorIsland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.adjust.sdk.Adjust;
import com.applovin.mediation.ads.MaxFullscreenAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hw.hwadssdk.HwAdsMain;
import com.hw.hwadssdk.HwInterstitialListener;
import com.hw.hwadssdk.HwRewardListener;
import com.zenbevio.google.signin.GoogleSignInPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host example, not a test: it plays the Unity game's part under Robolectric and prints what
 * reached the Unity object, the ad listeners, Adjust and Firebase.
 * Run it with: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample implements HwInterstitialListener, HwRewardListener {
    /**
     * Server config as HwAdsMain receives it: fallback units, two price tiers per ad type, report
     * tokens, ratios and switches. Numbers such as min_price and troas_threshold_30 are stored as
     * floats, and quoted values such as purchaseRatio stay strings. isFirebase "yes" lets Firebase
     * events be logged.
     */
    private static final String CONFIG = "{"
            + "\"interFallbackAdUnitId\":\"inter-fallback\",\"rewardFallbackAdUnitId\":\"reward-fallback\","
            + "\"interLevels\":[{\"ad_unit_id\":\"inter-tier1\",\"min_price\":10,\"tier\":1},"
            + "{\"ad_unit_id\":\"inter-tier2\",\"min_price\":3,\"tier\":2}],"
            + "\"rewardLevels\":[{\"ad_unit_id\":\"reward-tier1\",\"min_price\":15,\"tier\":1},"
            + "{\"ad_unit_id\":\"reward-tier2\",\"min_price\":5,\"tier\":2}],"
            + "\"hwImportantToken\":\"ltv-token\",\"hwAdRecordToken\":\"record-token\","
            + "\"hwPurchaseToken\":\"purchase-token\",\"hwServiceErrorToken\":\"error-token\","
            + "\"purchaseRatio\":\"0.7\",\"adLTVBack\":\"0.8\",\"ads_ltv\":{\"0.005\":\"ads-ltv-token\"},"
            + "\"troas_threshold_30\":0.005,\"isFirebase\":\"yes\"}";

    /**
     * Kept in a field so that onRewardedVideoClosed can read the reward outcome from it.
     */
    private HwAdsMain main;

    @Test
    public void run() {
        // setup() takes the activity from creation to resumed, so it can start the account picker
        // and receive its result.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        System.out.println("== Unity object ==");
        GoogleSignInPlugin.initialize(activity, "GoogleLogin", "example-server-client", true, true, true, false);
        GoogleSignInPlugin.signIn();
        // The account picker answers with the example's account.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Delivering RESULT_OK with the account extras runs ExampleActivity.onActivityResult,
        // which passes the result on to the plugin. The reply is a copy of the picker's own intent
        // with the extras added.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent(picker.intent)
                .putExtra("id", "108234")
                .putExtra("displayName", "Example Player")
                .putExtra("email", "player@example.com")
                .putExtra("photoUrl", "https://example.com/player.png")
                .putExtra("idToken", "example-id-token"));
        GoogleSignInPlugin.signOut();
        // Runs the main-looper work queued by sign-in and sign-out, so the plugin's output is
        // printed before the ad section begins.
        idle();

        System.out.println("== Ad listeners ==");
        // Only these three units are given a fill. The fallback's 0.004 is 4 per mille, and
        // inter-tier2 pays more than the fallback.
        MaxFullscreenAd.setFill("inter-fallback", "AppLovin", 0.004);
        MaxFullscreenAd.setFill("inter-tier2", "Mintegral", 0.006);
        MaxFullscreenAd.setFill("reward-fallback", "Google AdMob", 0.012);
        // The constructor saves the config and starts the first requests. The idle() after it lets
        // those requests settle before anything is shown.
        main = new HwAdsMain(activity, "gb-example", CONFIG, this, this);
        idle();
        // The first display can only use the fallback, because it is the one unit requested at
        // start. The second display comes after the tier units have been requested, so it can pick
        // the higher-paying inter-tier2 fill.
        main.interstitialAdManager.showBestInterstitialAd("level_end");
        idle();
        main.interstitialAdManager.showBestInterstitialAd("level_end");
        idle();
        main.rewardAdManager.showBestRewardAd("revive");
        idle();

        // Reported with the config's purchase-token and error-token, so both reach the Adjust list
        // printed below.
        main.analyticsManager.trackPurchase("4.99", "USD", 0);
        main.analyticsManager.trackServiceError("500", "login", "reward");

        System.out.println("== Adjust ==");
        for (Object tracked : Adjust.tracked) {
            System.out.println(tracked);
        }
        System.out.println("== Firebase ==");
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(activity).events) {
            System.out.println(event.first + " " + event.second);
        }
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String call) {
        System.out.println("[listener] " + call);
    }

    @Override public void onInterstitialLoaded() { print("onInterstitialLoaded"); }
    @Override public void onInterstitialFailed() { print("onInterstitialFailed"); }
    @Override public void onInterstitialShown() { print("onInterstitialShown"); }
    @Override public void onInterstitialClicked() { print("onInterstitialClicked"); }
    @Override public void onInterstitialDismissed(boolean isFborAdmob) { print("onInterstitialDismissed(" + isFborAdmob + ")"); }
    @Override public void onRewardedVideoLoadSuccess() { print("onRewardedVideoLoadSuccess"); }
    @Override public void onRewardedVideoLoadFailure() { print("onRewardedVideoLoadFailure"); }
    @Override public void onRewardedVideoStarted() { print("onRewardedVideoStarted"); }
    @Override public void onRewardedVideoClicked() { print("onRewardedVideoClicked"); }

    @Override
    public void onRewardedVideoClosed() {
        // Read inside the callback because HwAdsMain clears the flag as soon as this method
        // returns.
        print("onRewardedVideoClosed: " + (main.isRewardWatchSuccess ? "reward granted" : "no reward"));
    }
}
