/*
 * Checks the tier rules through a TestHost-started HwAdsMain whose tiers begin at 10, 5 and 2 per
 * mille. It covers mapping a value to a tier, which tier units get requested, limiting a low-value
 * user to the fallback, keeping history only within a day, and group B's second-highest and
 * supplement handling. Fills are set with setFill before a manager starts, and idle() lets
 * displays and reloads settle before each assertion.
 */
package com.hw.hwadssdk;

import static com.applovin.mediation.ads.MaxFullscreenAd.setFill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HwAdRulesTest {
    /**
     * JUnit makes a fresh instance for each test, so each test gets a new TestHost with cleared
     * stubs.
     */
    private final TestHost host = new TestHost();

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void tiersAreMappedByPerMilleValue() throws Exception {
        HwAdsMain main = host.start(TestHost.config());
        // 16 is at least 10, so tier 1; 6 is at least 5, so tier 2; 3 is at least 2, so tier 3. A
        // value of 1 is below every minimum and still maps to the lowest tier, 3, while 0 maps to
        // tier 1.
        double[] values = {0, 1, 16, 6, 3};
        int[] tiers = {1, 3, 1, 2, 3};
        for (int i = 0; i < values.length; i++) {
            assertEquals("inter " + values[i], tiers[i], main.interstitialAdManager.findTierByUserValue(values[i]));
            assertEquals("reward " + values[i], tiers[i], main.rewardAdManager.findTierByUserValue(values[i]));
        }
    }

    @Test
    public void requestsTakeTierNAndItsNeighbours() throws Exception {
        HwAdsMain main = host.start(TestHost.config());
        HwAdvancedInterstitialAdManager inter = main.interstitialAdManager;
        HwAdvancedRewardAdManager reward = main.rewardAdManager;

        // Sets the per-mille value directly instead of reaching it through a display.
        inter.latestAdRevenue = 6;
        inter.requestAdsBasedOnUserValue();
        // 6 maps to tier 2, so tier 2 and both its neighbours are requested along with the
        // fallback.
        assertEquals(set("inter-fb", "inter-t1", "inter-t2", "inter-t3"), inter.interstitialAdMap.keySet());

        // Clears the map so the next key set shows only the new requests.
        inter.clearAllInterstitialAds();
        inter.latestAdRevenue = 1;
        inter.requestAdsBasedOnUserValue();
        // 1 maps to tier 3, yet only inter-t3 is requested besides the fallback.
        assertEquals(set("inter-fb", "inter-t3"), inter.interstitialAdMap.keySet());

        reward.latestAdRevenue = 12;
        reward.requestAdsBasedOnUserValue();
        // 12 maps to tier 1, so tiers 1 and 2 are requested.
        assertEquals(set("reward-fb", "reward-t1", "reward-t2"), reward.rewardAdMap.keySet());
    }

    @Test
    public void aLowValueDisplayLimitsRequestsToTheFallback() throws Exception {
        // 0.0005 is below the default low-value threshold of 0.001, so one display of each
        // fallback is enough to mark the user.
        setFill("inter-fb", "AppLovin", 0.0005);
        setFill("reward-fb", "AppLovin", 0.0005);
        HwAdsMain main = host.start(TestHost.config());

        main.interstitialAdManager.showBestInterstitialAd("level_end");
        main.rewardAdManager.showBestRewardAd("revive");
        TestHost.idle();

        assertTrue(main.interstitialAdManager.isLowValueUser);
        assertEquals(set("inter-fb"), main.interstitialAdManager.interstitialAdMap.keySet());
        assertTrue(main.rewardAdManager.isLowValueUser);
        assertEquals(set("reward-fb"), main.rewardAdManager.rewardAdMap.keySet());
    }

    @Test
    public void historyIsKeptWithinTheDayAndResetOnTheNext() throws Exception {
        // A reset date exactly one day back places the stored history on an earlier day.
        long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;
        // These are the prefs files and keys read by the two managers at start, including a
        // rotation count of 7 that the manager should reset.
        host.activity.getSharedPreferences("HwAdvancedInterAdManager", Context.MODE_PRIVATE).edit()
                .putString("interstitial_user_value", "0.5,0.5")
                .putLong("last_interstitial_value_reset_date", yesterday)
                .putInt("request_rotation_count_inter", 7)
                .commit();
        host.activity.getSharedPreferences("HwAdvancedAdManager", Context.MODE_PRIVATE).edit()
                .putString("reward_user_value", "0.5")
                .putLong("last_value_reset_date", yesterday)
                .commit();
        HwAdsMain first = host.start(TestHost.config());

        // The old day's history is dropped, the manager treats its next request as the first one,
        // and the rotation count restarts at 1.
        assertTrue(first.interstitialAdManager.userValueHistory.isEmpty());
        assertTrue(first.interstitialAdManager.isFirstRequest);
        assertEquals(1, first.interstitialAdManager.requestRotationCount);
        assertTrue(first.rewardAdManager.userValueHistory.isEmpty());

        // Later the same day: a low history (0.5 per mille is below 0.001 raw) makes a low-value user.
        host.activity.getSharedPreferences("HwAdvancedInterAdManager", Context.MODE_PRIVATE).edit()
                .putString("interstitial_user_value", "0.5,0.5")
                .commit();
        HwAdsMain second = host.start(TestHost.config());

        assertEquals(Arrays.asList(0.5, 0.5), second.interstitialAdManager.userValueHistory);
        assertFalse(second.interstitialAdManager.isFirstRequest);
        assertTrue(second.interstitialAdManager.isLowValueUser);
        // As a low-value user, only the fallback unit is requested.
        assertEquals(set("inter-fb"), second.interstitialAdManager.interstitialAdMap.keySet());
    }

    @Test
    public void groupBKeepsTheSecondHighestAdAndExploresSupplementTiers() throws Exception {
        // The fallback's 4 per mille maps to tier 3, so its display leads to requests for inter-t2
        // and inter-t3.
        setFill("inter-fb", "AppLovin", 0.004);
        setFill("inter-t2", "Mintegral", 0.006);
        setFill("inter-t3", "Unity", 0.0045);
        HwAdvancedInterstitialAdManager inter = host.start(TestHost.config(
                "firebaseABValue", "b",
                "reserveSecondHighest", "0.005",
                "supplementLevels", "[{\"ad_unit_id\":\"inter-s1\",\"min_price\":3,\"tier\":1},"
                        + "{\"ad_unit_id\":\"inter-s2\",\"min_price\":8,\"tier\":2}]")).interstitialAdManager;
        inter.showBestInterstitialAd("level_end");
        TestHost.idle();

        // inter-t2 (6 per mille) is shown once: inter-t3 is kept as second highest, and the
        // supplement tiers at and above 6 per mille are requested instead of regular ones.
        setFill("inter-t2", null, 0);
        inter.showBestInterstitialAd("level_end");
        TestHost.idle();
        assertEquals(set("inter-fb", "inter-t2", "inter-t3", "inter-s1", "inter-s2"), inter.interstitialAdMap.keySet());
        assertTrue(inter.secondHighestCacheMap.containsKey("inter-t3"));

        inter.showBestInterstitialAd("level_end");
        TestHost.idle();
        // reduce((a, b) -> b) keeps the last interAdStart record, which belongs to the third
        // display.
        String last = TestHost.adjust("record", "HwAdRecord").stream()
                .filter(r -> r.startsWith("adType=interAdStart")).reduce((a, b) -> b).get();
        // With inter-t2 gone, the third display uses the kept inter-t3, and its record carries
        // tier_level -3.
        assertTrue(last, last.contains("adUnitId=inter-t3") && last.contains("tier_level=-3"));
    }
}
