/*
 * Stands in for the Unity game in the SDK tests: it builds a Robolectric activity, creates
 * HwAdsMain with itself as both listeners, and records each callback as a short string in calls.
 * Its constructor clears the stubs' recorded fills, Adjust items and Firebase events, so each test
 * starts empty. config() builds the server JSON with three tiers per ad type, and later pairs
 * override the defaults. adjust() reads back callback parameters by event token, and idle() and
 * idleFor() run queued main-looper work.
 */
package com.hw.hwadssdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.ads.MaxFullscreenAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the Unity game's part for the tests: creates HwAdsMain and records what reaches the host. */
class TestHost implements HwInterstitialListener, HwRewardListener {
    /**
     * Host callbacks in arrival order. Rewarded closes also record the reward flag.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * setup() brings the activity to resumed before HwAdsMain uses it.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    HwAdsMain main;

    TestHost() {
        MaxFullscreenAd.reset();
        Adjust.tracked.clear();
        FirebaseAnalytics.getInstance(activity).events.clear();
    }

    /** The server config: three interstitial and three rewarded tiers, then the given key/value pairs. */
    static String config(Object... keyValues) throws JSONException {
        JSONObject config = new JSONObject()
                .put("interFallbackAdUnitId", "inter-fb")
                .put("rewardFallbackAdUnitId", "reward-fb")
                .put("interLevels", levels("inter-t"))
                .put("rewardLevels", levels("reward-t"))
                .put("hwAdRecordToken", "record")
                .put("isFirebase", "yes");
        // Pairs are read two at a time, so the list needs an even length and a String at every
        // even index. A repeated key replaces the default value.
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put((String) keyValues[i], keyValues[i + 1]);
        }
        return config.toString();
    }

    /** Tier 1 from 10, tier 2 from 5, tier 3 from 2 per mille. */
    private static JSONArray levels(String prefix) throws JSONException {
        JSONArray levels = new JSONArray();
        double[] minPrices = {10, 5, 2};
        for (int tier = 1; tier <= 3; tier++) {
            // Units are named by prefix and tier number, for example inter-t1.
            levels.put(new JSONObject().put("ad_unit_id", prefix + tier).put("min_price", minPrices[tier - 1]).put("tier", tier));
        }
        return levels;
    }

    HwAdsMain start(String config) {
        main = new HwAdsMain(activity, "gb-1", config, this, this);
        // Runs the work queued by the constructor, so a test sees the state left by the first
        // requests.
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Advances the looper clock by the given seconds and runs every task that falls due,
        // including delayed retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The values of one callback parameter in the Adjust events tracked with this token. */
    static List<String> adjust(String token, String parameter) {
        List<String> values = new ArrayList<>();
        for (Object item : Adjust.tracked) {
            if (item instanceof AdjustEvent && token.equals(((AdjustEvent) item).eventToken)
                    && ((AdjustEvent) item).callbackParameters.containsKey(parameter)) {
                // Events that lack the parameter are skipped, and values keep the order in which
                // the events were tracked.
                values.add(((AdjustEvent) item).callbackParameters.get(parameter));
            }
        }
        return values;
    }

    @Override public void onInterstitialLoaded() { calls.add("interLoaded"); }
    @Override public void onInterstitialFailed() { calls.add("interFailed"); }
    @Override public void onInterstitialShown() { calls.add("interShown"); }
    @Override public void onInterstitialClicked() { calls.add("interClicked"); }
    @Override public void onInterstitialDismissed(boolean isFborAdmob) { calls.add("interDismissed"); }
    @Override public void onRewardedVideoLoadSuccess() { calls.add("rewardLoaded"); }
    @Override public void onRewardedVideoLoadFailure() { calls.add("rewardFailed"); }
    @Override public void onRewardedVideoStarted() { calls.add("rewardStarted"); }
    @Override public void onRewardedVideoClicked() { calls.add("rewardClicked"); }
    /**
     * main is set in start(), which runs before any ad can close. The flag is read before
     * HwAdsMain clears it.
     */
    @Override public void onRewardedVideoClosed() { calls.add("rewardClosed:" + main.isRewardWatchSuccess); }
}
