/*
 * Checks, through TestHost, what the host and the Adjust records see across whole ad flows. It
 * covers the load order and the choice of the best-paying interstitial, the rewarded outcome
 * reported once per display, retries that end in a failure callback, and ad removal. Ad behaviour
 * comes from setFill and setNextUserAction on the MaxFullscreenAd stub, and idle() or idleFor()
 * runs the looper work that the displays and retries queue.
 */
package com.hw.hwadssdk;

import static com.applovin.mediation.ads.MaxFullscreenAd.setFill;
import static com.applovin.mediation.ads.MaxFullscreenAd.setNextUserAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.mediation.ads.MaxFullscreenAd.UserAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HwAdsMainTest {
    private final TestHost host = new TestHost();

    @Test
    public void interstitialLoadsFallbackFirstThenTiersAndShowsTheBestPayingAd() throws Exception {
        // Three fills: 4, 6 and 3 per mille.
        setFill("inter-fb", "AppLovin", 0.004);
        setFill("inter-t2", "Mintegral", 0.006);
        setFill("inter-t3", "Unity", 0.003);
        HwAdvancedInterstitialAdManager inter = host.start(TestHost.config()).interstitialAdManager;

        // Before any display, only the fallback unit has been requested.
        assertEquals(new HashSet<>(Arrays.asList("inter-fb")), inter.interstitialAdMap.keySet());
        assertTrue(inter.showBestInterstitialAd("level_end"));
        TestHost.idle();

        // 4 per mille maps to tier 3, so tiers 3 and 2 (N and N-1) are requested.
        assertEquals(new HashSet<>(Arrays.asList("inter-fb", "inter-t2", "inter-t3")), inter.interstitialAdMap.keySet());
        setNextUserAction("inter-t2", UserAction.CLICK);
        // The fallback is shown again, along with inter-t2 at 0.006 and inter-t3 at 0.003.
        // inter-t2 is picked, and it gets the click set above.
        assertTrue(inter.showBestInterstitialAd("level_end"));
        TestHost.idle();

        // The fallback's record has no tier_level field, while inter-t2's record carries -1.
        assertEquals(Arrays.asList(
                "adType=interAdStart&adUnitId=inter-fb&adRevenue=0.004&adNetworkName=AppLovin",
                "adType=interAdStart&adUnitId=inter-t2&adRevenue=0.006&adNetworkName=Mintegral&tier_level=-1"),
                startRecords());
        assertTrue(host.calls.containsAll(Arrays.asList("interLoaded", "interShown", "interClicked", "interDismissed")));
        assertTrue(TestHost.adjust("record", "HwAdRecord").stream()
                .anyMatch(r -> r.startsWith("adType=interAdClicked&adUnitId=inter-t2&")));
    }

    private List<String> startRecords() {
        List<String> starts = new ArrayList<>();
        for (String record : TestHost.adjust("record", "HwAdRecord")) {
            if (record.startsWith("adType=interAdStart")) {
                // Each record is cut just before "&sdkVersion", so it must contain that field.
                starts.add(record.substring(0, record.indexOf("&sdkVersion")));
            }
        }
        return starts;
    }

    @Test
    public void rewardedDisplayTellsTheHostTheOutcomeOnce() throws Exception {
        setFill("reward-fb", "AppLovin", 0.004);
        HwAdvancedRewardAdManager reward = host.start(TestHost.config()).rewardAdManager;

        assertTrue(reward.showBestRewardAd("revive"));
        TestHost.idle();
        // The first display used the stub's default action, which gave a completed watch. This one
        // ends early, so the second close reports false.
        setNextUserAction("reward-fb", UserAction.CLOSE_EARLY);
        assertTrue(reward.showBestRewardAd("revive"));
        TestHost.idle();

        assertEquals(Arrays.asList("rewardClosed:true", "rewardClosed:false"), closes());
        // The flag is clear again after the last close.
        assertFalse(host.main.isRewardWatchSuccess);
    }

    private List<String> closes() {
        List<String> closes = new ArrayList<>();
        for (String call : host.calls) {
            if (call.startsWith("rewardClosed")) {
                closes.add(call);
            }
        }
        return closes;
    }

    @Test
    public void aUnitWithNoFillRetriesThenTheFallbackReportsFailure() throws Exception {
        // No fill is set for either fallback, so every load fails. Each fallback gets 2 retries
        // before failure is reported.
        host.start(TestHost.config("adRetryFrequency", "{\"inter-fb\":2,\"reward-fb\":2}"));

        // Five seconds of looper time pass with no failure reported yet.
        TestHost.idleFor(2);
        TestHost.idleFor(3);
        assertFalse(host.calls.contains("interFailed"));
        TestHost.idleFor(1);

        // After one more second, both fallbacks report failure, and nothing else has reached the
        // host.
        assertEquals(Arrays.asList("interFailed", "rewardFailed"), host.calls);
    }

    @Test
    public void removeAdsShowsNothing() throws Exception {
        setFill("inter-fb", "AppLovin", 0.004);
        setFill("reward-fb", "AppLovin", 0.004);
        HwAdsMain main = host.start(TestHost.config());

        main.interstitialAdManager.setRemoveAdsStatus(true);
        main.rewardAdManager.setRemoveAdsStatus(true);

        // Both calls return false even though both fallbacks have fills, and neither shown nor
        // started reaches the host.
        assertFalse(main.interstitialAdManager.showBestInterstitialAd("level_end"));
        assertFalse(main.rewardAdManager.showBestRewardAd("revive"));
        TestHost.idle();
        assertFalse(host.calls.contains("interShown") || host.calls.contains("rewardStarted"));
    }
}
