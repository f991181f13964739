/*
 * Checks how HwAnalyticsManager turns ad revenue, purchases and errors into Adjust items and
 * Firebase events, read back from the stubs' recorded lists. Each test starts HwAdsMain through
 * TestHost with the config keys it needs: tokens, ratios, LTV thresholds and switches. Ad revenue
 * is produced by real displays of a filled fallback unit, while purchase and error reports call
 * the manager directly. The last test shows that missing tokens and off switches keep reports from
 * being sent.
 */
package com.hw.hwadssdk;

import static com.applovin.mediation.ads.MaxFullscreenAd.setFill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.ads.AdValue;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HwAnalyticsManagerTest {
    private final TestHost host = new TestHost();

    /**
     * Events logged for the host's activity, in the order they were sent.
     */
    private List<Pair<String, Bundle>> firebase() {
        return FirebaseAnalytics.getInstance(host.activity).events;
    }

    private List<String> firebaseNames() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : firebase()) {
            names.add(event.first);
        }
        return names;
    }

    /**
     * With a token, only AdjustEvent items are matched, so a non-null token must go with an
     * AdjustEvent type. A null token keeps every item of the given type.
     */
    private static List<Object> tracked(Class<?> type, String token) {
        List<Object> items = new ArrayList<>();
        for (Object item : Adjust.tracked) {
            if (type.isInstance(item) && (token == null || token.equals(((AdjustEvent) item).eventToken))) {
                items.add(item);
            }
        }
        return items;
    }

    @Test
    public void paidImpressionsReachAdjustAndFirebase() throws Exception {
        setFill("inter-fb", "AppLovin", 0.02);
        // ads_ltv is passed as a JSONObject, which HwAdsMain saves as its JSON text, and
        // troas_threshold_30 is saved as the float 0.03.
        HwAdsMain main = host.start(TestHost.config(
                "hwImportantToken", "ltv",
                "adLTVBack", "0.5",
                "abTestParams", "[{\"test_id\":\"t1\",\"variant_code\":\"b\"}]",
                "ads_ltv", new JSONObject().put("0.01", "ltv-1c").put("1", "ltv-1d"),
                "troas_threshold_30", 0.03));
        for (int i = 0; i < 2; i++) {
            main.interstitialAdManager.showBestInterstitialAd("level_end");
            TestHost.idle();
        }

        List<String> ltv = TestHost.adjust("ltv", "HwV1LTVRevenue");
        assertEquals(2, ltv.size());
        // The revenue is written with six decimals, 0.02 as 0.020000, and abTest joins test_id and
        // variant_code from abTestParams as t1-b.
        assertTrue(ltv.get(0), ltv.get(0).startsWith("adPlatform=AppLovin&adtype=Inter&adSource=AppLovin&adRevenue=0.020000&"));
        assertTrue(ltv.get(0), ltv.get(0).endsWith("&adUnitId=inter-fb&sdkVersion=9.8.59&appVersionCode=171&appVersionName=171&abTest=t1-b"));

        List<Object> revenues = tracked(AdjustAdRevenue.class, null);
        assertEquals(2, revenues.size());
        AdjustAdRevenue revenue = (AdjustAdRevenue) revenues.get(0);
        // 0.02 times adLTVBack 0.5 gives the 0.01 sent to Adjust.
        assertEquals(0.01, revenue.revenue, 1e-9);
        assertEquals(Arrays.asList("applovin_max_sdk", "USD", "AppLovin", "inter-fb", "level_end"),
                Arrays.asList(revenue.source, revenue.currency, revenue.adRevenueNetwork, revenue.adRevenueUnit, revenue.adRevenuePlacement));
        // Total revenue reaches 0.04 after two displays, which passes the 0.01 threshold once. The
        // "1" threshold is never reached.
        assertEquals(1, tracked(AdjustEvent.class, "ltv-1c").size());
        assertEquals(0, tracked(AdjustEvent.class, "ltv-1d").size());

        // The first display adds ad_ltv_0_01. Total_Ads_Revenue_30p comes only with the second
        // display, once the total of 0.04 reaches the 0.03 threshold.
        assertEquals(Arrays.asList("ad_ltv_0_01", "Ad_Impression_Revenue1", "ad_impression", "Total_Ads_Revenue_001",
                "Ad_Impression_Revenue1", "ad_impression", "Total_Ads_Revenue_30p", "Total_Ads_Revenue_001"), firebaseNames());
        // Index 2 is the first ad_impression, with the display's own 0.02. Index 6 is
        // Total_Ads_Revenue_30p, with the running total of 0.04.
        assertEquals(0.02, firebase().get(2).second.getDouble("value"), 1e-9);
        assertEquals(0.04, firebase().get(6).second.getDouble("value"), 1e-6);
    }

    @Test
    public void purchasesAreScaledAndAddUpToTheCombinedLtv() throws Exception {
        HwAnalyticsManager analytics = host.start(TestHost.config(
                "hwPurchaseToken", "buy",
                "purchaseRatio", "0.5",
                "purchaseLTVBack", "2",
                "combined_ltv", "{\"15\":\"comb-15\"}")).analyticsManager;

        analytics.trackPurchase("10", "EUR", 0);
        // A total of 10 has not reached the combined threshold of 15.
        assertEquals(0, tracked(AdjustEvent.class, "comb-15").size());
        analytics.trackPurchase("10", "EUR", 1);

        List<Object> purchases = tracked(AdjustEvent.class, "buy");
        AdjustEvent first = (AdjustEvent) purchases.get(0);
        assertEquals(10.0, first.revenue, 1e-9);
        assertEquals("EUR", first.currency);
        assertEquals("10", first.callbackParameters.get("HWPurchase"));
        // The second report, with 1 as its last argument, is sent as 17. The running IAP total 10
        // + 17 = 27 passes 15, so comb-15 is tracked once.
        assertEquals(17.0, ((AdjustEvent) purchases.get(1)).revenue, 1e-9);
        assertEquals(27.0, analytics.getTotalIapRevenue(), 1e-6);
        assertEquals(1, tracked(AdjustEvent.class, "comb-15").size());

        analytics.postFirebasePurchase("sku-1", "Gems", "4.99", "USD", "iap");
        // "free" does not yield a Firebase purchase: only the 4.99 report produced an event.
        analytics.postFirebasePurchase("sku-1", "Gems", "free", "USD", "iap");
        assertEquals(Collections.singletonList("purchase"), firebaseNames());
        assertEquals(4.99, firebase().get(0).second.getDouble("price"), 1e-9);
    }

    @Test
    public void ltvPurchasesCarryTheExternalAbValueOverTheInternalOne() throws Exception {
        HwAnalyticsManager analytics = host.start(TestHost.config(
                "hwImportantToken", "ltv",
                "abTestParams", "[{\"test_id\":\"t1\",\"variant_code\":\"b\"},{\"test_id\":\"t2\",\"variant_code\":\"a\"}]",
                "externalABTestValue", "ext-9")).analyticsManager;

        analytics.trackLTVPurchase("10", "sku-1", 0);
        analytics.trackPurchaseLTVNoVerify("order=7");
        analytics.putStringToPrefs("externalABTestValue", "");
        analytics.trackPurchaseLTVNoVerify("order=8");

        // The verified LTV purchase of 10 is sent as money=6.5 and carries the external AB value.
        assertEquals(Collections.singletonList("sku-1&money=6.5&abTest=ext-9"), TestHost.adjust("ltv", "HwLTVPurchaseVerfy"));
        // Once the external value is emptied, abTest falls back to the test_id-variant_code pairs,
        // joined by commas.
        assertEquals(Arrays.asList("order=7&abTest=ext-9", "order=8&abTest=t1-b,t2-a"), TestHost.adjust("ltv", "HwNoVerfy"));
    }

    @Test
    public void serviceErrorsNameTheCodeAndModule() throws Exception {
        HwAnalyticsManager analytics = host.start(TestHost.config("hwServiceErrorToken", "err")).analyticsManager;

        analytics.trackServiceError("404", "ads", "inter");
        analytics.trackServiceError("", "", "reward");

        // The message joins the SDK version, the code and the module. An empty code and module are
        // written as "error" and "errorCode".
        assertEquals(Arrays.asList("9.8.59_404_ads", "9.8.59_error_errorCode"), TestHost.adjust("err", "serviceErrorMessage"));
        assertEquals(Arrays.asList("inter", "reward"), TestHost.adjust("err", "serviceErrorType"));
    }

    @Test
    public void mobileAdsPaidEventIsLoggedInCurrencyUnits() throws Exception {
        HwAnalyticsManager analytics = host.start(TestHost.config()).analyticsManager;

        // The value is in micros, so 1,500,000 becomes 1.5, and the precision type is passed on as
        // the string "2".
        analytics.postFirebaseEvent(new AdValue(2, 1_500_000), "admob");

        assertEquals(Arrays.asList("Ad_Impression_Revenue1", "ad_impression"), firebaseNames());
        Bundle impression = firebase().get(1).second;
        assertEquals(1.5, impression.getDouble("value"), 1e-9);
        assertEquals("2", impression.getString("precisionType"));
        assertEquals("admob", impression.getString("adNetwork"));
    }

    @Test
    public void switchesTurnReportsOff() throws Exception {
        setFill("inter-fb", "AppLovin", 0.02);
        // isFirebase "no" turns off every Firebase event.
        HwAdsMain main = host.start(TestHost.config("isFirebase", "no"));
        HwAnalyticsManager analytics = main.analyticsManager;

        main.interstitialAdManager.showBestInterstitialAd("level_end");
        TestHost.idle();
        // The config has no purchase token. After a token is added, isAdjustPurchase "0" still
        // blocks the purchase. The LTV and error reports have no tokens in this config either.
        analytics.trackPurchase("10", "USD", 0);
        analytics.putStringToPrefs("hwPurchaseToken", "buy");
        analytics.putStringToPrefs("isAdjustPurchase", "0");
        analytics.trackPurchase("10", "USD", 0);
        analytics.trackLTVPurchase("10", "sku-1", 0);
        analytics.trackServiceError("404", "ads", "inter");
        analytics.postFirebaseEvent(new AdValue(2, 1_500_000), "admob");

        for (Object item : Adjust.tracked) {
            // Only the ad revenue item and the ad records sent with the "record" token reach
            // Adjust.
            assertTrue(item.toString(), item instanceof AdjustAdRevenue || "record".equals(((AdjustEvent) item).eventToken));
        }
        assertEquals(1, tracked(AdjustAdRevenue.class, null).size());
        assertTrue(firebase().isEmpty());
    }
}
