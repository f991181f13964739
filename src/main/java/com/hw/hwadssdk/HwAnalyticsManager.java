/*
 * Records ad and in-app purchase revenue for Adjust and Firebase, keeping running totals,
 * once-only threshold lists and server-supplied settings in a private SharedPreferences file named
 * "HwSDK". A MaxAd impression goes through postAdjustEventMax: it adds to the stored ad total,
 * fires one-time Adjust and Firebase events for each configured lifetime-value threshold crossed,
 * then reports the scaled revenue to Adjust. A purchase goes through trackPurchase: it adds to the
 * IAP total and rechecks the combined ad-plus-IAP thresholds. The other senders build "&"-joined
 * callback strings with app version and A/B test values and send them under event tokens read from
 * the same file. Firebase events go out only when isFirebase is exactly "yes" and
 * firebaseAnalytics is set, which setFirebaseStatus does.
 */
package com.hw.hwadssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdValue;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HwAnalyticsManager
 * 负责处理和Adjust相关的统计收入事件
 * 和Firebase的统计事件
 */
public class HwAnalyticsManager {

    /**
     * Used for the package version lookup, ANDROID_ID, AppLovin settings and Firebase; when null,
     * pref is never created and every prefs read returns its default.
     */
    public Context mContext;
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Compared case-sensitively against "yes" by the Firebase post methods, while
     * setFirebaseStatus creates the instance on a case-insensitive match, so "YES" creates the
     * instance but sends nothing.
     */
    public String isFirebase = "no";
    public String gbId;
    /**
     * Stays null when the context is null or the lookup throws; every get/put helper checks for
     * that and falls back to defaults or skips the write.
     */
    public SharedPreferences pref;

    public HwAnalyticsManager(Context context, String gId) {
        this.mContext = context;
        this.gbId = gId;
        if (context != null) {
            try {
                // All counters, achieved-threshold lists, ratios, thresholds and event tokens this
                // class reads live in this one file; apart from the counters and achieved lists,
                // this class only reads those keys.
                pref = context.getSharedPreferences("HwSDK", Context.MODE_PRIVATE);
            } catch (Exception e) {
                Log.e("HwAdsMain", "初始化SharedPreferences失败: " + e.getMessage());
            }
        }
    }

    // 获取ANDROID_ID
    public static String getAndroidId(Context context) {
        // A null context throws inside the try when getContentResolver is called, so the caller
        // gets "" instead of an exception.
        try {
            return Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 添加广告LTV (生命周期收入)
     * 检查广告累计收入是否达到配置的阈值，触发相应事件
     */
    public final void addAdLifetimeRevenue(double revenue) {
        // The revenue passed in is compared as a cumulative amount (postAdjustEventMax passes the
        // stored ad total, not one impression). "ads_ltv" is a JSON object mapping threshold
        // strings to Adjust event tokens, and "ad_LifetimeRevenue" lists thresholds already fired,
        // so each fires once per install.
        try {
            String adsLtvConfig = getStringFromPrefs("ads_ltv", "");
            // With no configuration, or less than a cent, nothing is sent and the achieved list is
            // left untouched.
            if (revenue < 0.01 || adsLtvConfig.isEmpty()) return;

            String achievedAmountsJson = getStringFromPrefs("ad_LifetimeRevenue", "[]");
            // Covers a null stored under the key, which getString returns instead of the default.
            if (achievedAmountsJson == null) achievedAmountsJson = "[]";

            JSONArray achievedAmounts = new JSONArray(achievedAmountsJson);
            JSONObject adsLtvJson = new JSONObject(adsLtvConfig);

            Iterator<String> keys = adsLtvJson.keys();
            while (keys.hasNext()) {
                String amountKey = keys.next();
                String eventToken = adsLtvJson.getString(amountKey);
                // Each key must parse as a number; a non-numeric key throws, the outer catch ends
                // the loop, and the achieved list is not saved, although events already sent in
                // this call stay sent.
                double threshold = Double.parseDouble(amountKey);

                // Example: config {"0.5":"tA","1":"tB","2":"tC"} and a total of 1.2 fires tA and
                // tB and records [0.5,1.0]; a later total of 1.3 fires nothing, and 2.0 fires only
                // tC.
                if (revenue >= threshold && !containsElement(achievedAmounts, threshold)) {
                    achievedAmounts.put(threshold);
                    finalSendAdjustEvent(eventToken);
                    // Built from the raw key text, so "0.5" becomes "ad_ltv_0_5", and the keys "1"
                    // and "1.0" would give different Firebase names for the same threshold.
                    String firebaseEvent = "ad_ltv_" + amountKey.replace(".", "_");
                    postFirebaseEvent(firebaseEvent);
                }
            }

            // Written on every call that gets this far, even when no threshold was new, unlike the
            // combined check which writes only on change.
            putStringToPrefs("ad_LifetimeRevenue", achievedAmounts.toString());
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加广告LTV失败: " + e.getMessage());
        }
    }

    /**
     * 添加Facebook参数
     */
    public final void addFacebookParameters(AdjustEvent event) {
        try {
            String fbEmail = getStringFromPrefs("fbEmail", "");
            // Values of length 0 or 1 are treated as absent and add no partner parameter.
            if (fbEmail.length() > 1) {
                event.addPartnerParameter("em", fbEmail);
            }

            String fbUserId = getStringFromPrefs("fb_login_id", "");
            if (fbUserId.length() > 1) {
                event.addPartnerParameter("fb_login_id", fbUserId);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "添加Facebook参数失败: " + e.getMessage());
        }
    }

    /**
     * 添加内购总收入
     */
    public final void addIapRevenue(double revenue) {
        try {
            // The compound += narrows the double sum back to float, so the stored IAP total keeps
            // float precision.
            float totalRevenue = getFloatFromPrefs("totalIapRevenue", 0.0f);
            totalRevenue += revenue;
            putFloatToPrefs("totalIapRevenue", totalRevenue);
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加内购总收入失败: " + e.getMessage());
        }
    }

    /**
     * 添加广告总收入
     */
    public final void addRevenue(double revenue) {
        try {
            // Same float accumulation as the IAP total; postAdjustEventMax reads this value right
            // after the write to drive the ad LTV thresholds.
            float totalRevenue = getFloatFromPrefs("totalRevenue", 0.0f);
            totalRevenue += revenue;
            putFloatToPrefs("totalRevenue", totalRevenue);
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加总收入失败: " + e.getMessage());
        }
    }

    /**
     * 检查并处理综合LTV (广告+内购)
     */
    public final void checkCombinedLifetimeRevenue() {
        try {
            // "combined_ltv" has the same threshold-to-token shape as "ads_ltv", but it is tested
            // against the ad total plus the IAP total, and its achieved list is kept separately in
            // "combined_LifetimeRevenue".
            String combinedLtvConfig = getStringFromPrefs("combined_ltv", "");
            if (combinedLtvConfig.isEmpty()) return;

            double totalRevenue = getTotalRevenue() + getTotalIapRevenue();
            // Returning here leaves the achieved list as it is, so thresholds can still fire once
            // revenue arrives.
            if (totalRevenue < 0.01) return;

            String achievedAmountsJson = getStringFromPrefs("combined_LifetimeRevenue", "[]");
            JSONArray achievedAmounts = new JSONArray(achievedAmountsJson);
            JSONObject combinedLtvJson = new JSONObject(combinedLtvConfig);

            boolean hasNewEvents = false;
            Iterator<String> iterator = combinedLtvJson.keys();
            while (iterator.hasNext()) {
                String amountKey = iterator.next();
                String eventToken = combinedLtvJson.getString(amountKey);
                // Removes curly quote characters and spaces so a key entered as “5” still parses
                // as 5.0; the plain-quote JSON syntax itself is already gone after parsing.
                String cleanAmountKey = amountKey.replace("“", "").replace("”", "").trim();

                double threshold = Double.parseDouble(cleanAmountKey);

                // Example: ad total 3.0 and IAP total 2.5 give 5.5, which fires the "5" threshold
                // once; this path sends only the Adjust event and no Firebase event.
                if (totalRevenue >= threshold && !containsElement(achievedAmounts, threshold)) {
                    achievedAmounts.put(threshold);
                    hasNewEvents = true;
                    Log.i("HwAdsMain", "达成综合LTV阈值 (" + threshold + ") -> 发送Adjust事件");
                    finalSendAdjustEvent(eventToken);
                }
            }

            // Skips the write when nothing new was reached, so a repeated check after each
            // purchase or impression does not touch storage.
            if (hasNewEvents) {
                putStringToPrefs("combined_LifetimeRevenue", achievedAmounts.toString());
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加综合LTV失败: " + e.getMessage());
        }
    }

    /**
     * 检查数组中是否已包含该数值
     */
    public final boolean containsElement(JSONArray amounts, double value) {
        // Matches by exact ==, which holds here because each stored value is the double parsed
        // from the same key text, written and reread as a JSON number.
        for (int i = 0; i < amounts.length(); i++) {
            try {
                // Elements that are not numbers throw JSONException and are skipped rather than
                // ending the search.
                if (amounts.getDouble(i) == value) {
                    return true;
                }
            } catch (JSONException e) {
                // 忽略解析错误的元素
            }
        }
        return false;
    }

    /**
     * 发送Adjust事件
     */
    public final void finalSendAdjustEvent(String eventToken) {
        try {
            Log.i("HwAdsMain", "finalSendAdjustEvent=" + eventToken);
            // The token is used as given; any exception from building or tracking the event is
            // logged and the call returns normally.
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            Adjust.trackEvent(adjustEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "发送Adjust事件失败: " + e.getMessage());
        }
    }

    /**
     * 获取AB测试值
     */
    public final String getABTestValue() {
        try {
            StringBuilder abTestValueString = new StringBuilder();

            // "abTestParams" is a JSON array of objects holding "test_id" and "variant_code".
            String abTestParamsJson = getStringFromPrefs("abTestParams", "");
            if (!abTestParamsJson.isEmpty()) {
                JSONArray abTestParams = new JSONArray(abTestParamsJson);
                for (int i = 0; i < abTestParams.length(); i++) {
                    // A missing field or a non-object entry throws, and the catch turns the whole
                    // result into "" rather than a partial list.
                    JSONObject testStageObject = abTestParams.getJSONObject(i);
                    String testId = testStageObject.getString("test_id");
                    String variantCode = testStageObject.getString("variant_code");
                    // Example:
                    // [{"test_id":"t1","variant_code":"A"},{"test_id":"t2","variant_code":"B"}]
                    // builds "t1-A,t2-B," before the trailing comma is removed.
                    abTestValueString.append(testId).append("-").append(variantCode).append(",");
                }

                // 移除末尾的逗号
                if (abTestValueString.length() > 0) {
                    // Only runs when at least one entry was appended, so an empty array yields "".
                    abTestValueString.deleteCharAt(abTestValueString.length() - 1);
                }
            }

            return abTestValueString.toString();
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取AB测试值失败: " + e.getMessage());
            return "";
        }
    }


    /**
     * 安全获取配置的float值
     */
    public final float getFloatFromPrefs(String key, float defaultValue) {
        try {
            // A value stored under the key with another type makes getFloat throw
            // ClassCastException, which falls back to the default here.
            return pref != null ? pref.getFloat(key, defaultValue) : defaultValue;
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取配置失败: " + key + ", " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * 获取保留6位小数的数值字符串
     */
    public final String getMaxLengthValue(double value) {
        try {
            // new BigDecimal(double) takes the exact binary value, which is then rounded half-up
            // to six places: 0.0012345678 gives "0.001235", and toPlainString writes 1E-7 as
            // "0.000000".
            BigDecimal bdValue = new BigDecimal(value);
            return bdValue.setScale(6, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (Exception e) {
            // NaN or an infinite value makes the BigDecimal constructor throw, so those fall back
            // to Java's own text such as "NaN".
            return String.valueOf(value);
        }
    }

    /**
     * 获取随机字符串
     */
    public final String getRandomString(int length) {
        try {
            String str = "abcdefghijklmnopqrstuvwxyz0123456789";
            Random random = new Random();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                // nextInt(36) yields 0 to 35, exactly the indexes of the 26 letters and 10 digits;
                // a length of 0 or less returns "".
                int number = random.nextInt(36);
                sb.append(str.charAt(number));
            }
            return sb.toString();
        } catch (Exception e) {
            return "random";
        }
    }

    /**
     * 安全获取配置字符串
     */
    public final String getStringFromPrefs(String key, String defaultValue) {
        try {
            // A non-String value stored under the key throws ClassCastException inside getString
            // and yields the default.
            return pref != null ? pref.getString(key, defaultValue) : defaultValue;
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取配置失败: " + key + ", " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * 获取总内购收入
     */
    public final double getTotalIapRevenue() {
        try {
            // Widens the stored float to double; with no stored value or no prefs the result is
            // 0.0.
            return getFloatFromPrefs("totalIapRevenue", 0.0f);
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取内购总收入失败: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * 获取总广告收入
     */
    public final double getTotalRevenue() {
        try {
            // Read after addRevenue in postAdjustEventMax; the apply() write is already visible in
            // memory, so the new impression is included.
            return getFloatFromPrefs("totalRevenue", 0.0f);
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取总收入失败: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * 获取版本码
     */
    public final int getVersionCode() {
        try {
            if (mContext != null) {
                // Returns 0 when the context is null or the package lookup fails, and that 0 goes
                // into the callback strings as is.
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                return pInfo.versionCode;
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取版本号失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 获取版本名称
     */
    public final String getVersionName() {
        try {
            if (mContext != null) {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                // Returns "" when there is no context; the result is joined into the callback
                // strings and, when a hotfix value is stored, gets a suffix.
                return pInfo.versionName;
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取版本名称失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * 处理LTV收入统计
     */
    public final void hwAdjustLTVRevenueEvent(String adjustString) {
        try {
            String adid = getStringFromPrefs("adid", "");
            // Runs before the token check, so the stored Adjust id (longer than five characters)
            // is set as the AppLovin user identifier even when no event is sent.
            if (adid != null && adid.length() > 5) {
                Log.i("HwAdsMain", "HwAdjustLTVRevenueEvent: " + adid);
                AppLovinSdk.getInstance(mContext).getSettings().setUserIdentifier(adid);
            }


            String hwImportantToken = getStringFromPrefs("hwImportantToken", "");
            // Without the event token no Adjust event can be built, so the call ends here.
            if (hwImportantToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }

            // The state defaults to "yes", so the A/B value is included unless it is turned off
            // and the params list is not empty.
            String abTestState = getStringFromPrefs("abTestState", "yes");
            String abTestParams = getStringFromPrefs("abTestParams", "");

            String abTestValue = "";
            if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
                abTestValue = getABTestValue();
            }

            // 检查外部AB测试值
            String externalABTestValue = getStringFromPrefs("externalABTestValue", "");
            // A non-empty external value replaces the one built from "abTestParams", even when the
            // built one was disabled.
            if (externalABTestValue != null && !externalABTestValue.isEmpty()) {
                abTestValue = externalABTestValue;
            }

            String versionFix = getStringFromPrefs("hotfix_version", "");
            AdjustEvent adjustLTVRevenueEvent = new AdjustEvent(hwImportantToken);

            String callbackParams = "";
            if (versionFix != null && !versionFix.isEmpty()) {
                callbackParams = adjustString + "&sdkVersion=" + "9.8.59" + "&appVersionCode=" + getVersionCode()
                        + "&appVersionName=" + getVersionName() + "." + versionFix + "&abTest=" + abTestValue;
            } else {
                callbackParams = adjustString + "&sdkVersion=" + "9.8.59" + "&appVersionCode=" + getVersionCode()
                        + "&appVersionName=" + getVersionName() + "&abTest=" + abTestValue;
            }

            // The whole string travels as a single callback parameter, e.g.
            // "adPlatform=...&adUnitId=u1&sdkVersion=...&appVersionCode=12&appVersionName=1.2.0&abTest=t1-A".
            adjustLTVRevenueEvent.addCallbackParameter("HwV1LTVRevenue", callbackParams);
            Adjust.trackEvent(adjustLTVRevenueEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "Adjust LTV收入事件失败: " + e.getMessage());
        }
    }

    /**
     * 发送广告统计事件
     */
    public void postAdjustAdRecordEvent(String adjustString) {
        Log.i("HwAdsMain", "postAdjustAdRecordEvent: " + adjustString);

        // Same A/B selection as the LTV revenue event: built list when enabled, replaced by any
        // non-empty external value.
        String abTestState = getStringFromPrefs("abTestState", "yes");
        String abTestParams = getStringFromPrefs("abTestParams", "");

        String abTestValue = "";
        if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
            abTestValue = getABTestValue();
        }

        // 检查外部AB测试值
        String externalABTestValue = getStringFromPrefs("externalABTestValue", "");
        if (externalABTestValue != null && !externalABTestValue.isEmpty()) {
            abTestValue = externalABTestValue;
        }

        String androidId = getAndroidId(mContext);
        // Differs from the LTV revenue string by adding the ANDROID_ID and leaving out the hotfix
        // suffix.
        String adjustRecord = adjustString + "&sdkVersion=" + "9.8.59" + "&appVersionCode=" + getVersionCode()
                + "&appVersionName=" + getVersionName() + "&abTest=" + abTestValue + "&androidId=" + androidId;

        // The record token defaults to "" and the event is built without the empty check the other
        // senders make.
        String hwAdRecordToken = getStringFromPrefs("hwAdRecordToken", "");
        AdjustEvent adjustRecordEvent = new AdjustEvent(hwAdRecordToken);
        adjustRecordEvent.addCallbackParameter("HwAdRecord", adjustRecord);
        Adjust.trackEvent(adjustRecordEvent);
    }

    /**
     * 处理Max平台收入事件
     */
    public void postAdjustEventMax(MaxAd ad) {
        try {
            double eventRevenue = ad.getRevenue();
            // The total is updated first so that addAdLifetimeRevenue and the combined check both
            // see this impression.
            addRevenue(eventRevenue);
            addAdLifetimeRevenue(getTotalRevenue());
            checkCombinedLifetimeRevenue();

            // "adLTVBack" scales only the revenue reported to Adjust, e.g. 0.002 with ratio "0.8"
            // reports 0.0016 USD, while the stored totals and thresholds use the unscaled 0.002.
            String adLTVBackRatio = getStringFromPrefs("adLTVBack", "1");
            double calculatedAdRevenue = eventRevenue * Double.parseDouble(adLTVBackRatio);

            AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
            adRevenue.setRevenue(calculatedAdRevenue, "USD");
            adRevenue.setAdRevenueNetwork(ad.getNetworkName());
            adRevenue.setAdRevenueUnit(ad.getAdUnitId());
            // An ad with no placement is reported under the placement "Banner".
            if (ad.getPlacement() != null && !ad.getPlacement().isEmpty()) {
                adRevenue.setAdRevenuePlacement(ad.getPlacement());
            } else {
                adRevenue.setAdRevenuePlacement("Banner");
            }
            Adjust.trackAdRevenue(adRevenue);
        } catch (Exception e) {
            Log.e("HwAdsMain", "处理Max广告收入失败: " + e.getMessage());
        }
    }

    /**
     * 发送Firebase广告事件
     */
    public void postFirebaseAdEvent(MaxAd ad) {
        // Exact lowercase "yes" is required; an exception thrown before the try, such as from a
        // null ad, reaches the caller.
        if (!"yes".equals(isFirebase) || firebaseAnalytics == null) {
            return;
        }
        try {
            double eventRevenue = ad.getRevenue();

            Bundle bundle = new Bundle();
            bundle.putString("ad_platform", "appLovin");
            bundle.putString("ad_source", ad.getNetworkName());
            bundle.putDouble("value", eventRevenue);
            bundle.putString("currency", "USD");
            // The format and network are each written under two keys, and the same bundle is
            // logged under two event names below.
            bundle.putString("ad_format", ad.getFormat().toString());
            bundle.putString("ad_unit_name", ad.getAdUnitId());
            bundle.putString("adNetwork", ad.getNetworkName());
            bundle.putString("adFormat", ad.getFormat().toString());

            firebaseAnalytics.logEvent("Ad_Impression_Revenue1", bundle);
            firebaseAnalytics.logEvent("ad_impression", bundle);

            // tROAS事件
            processTroasEvent(eventRevenue, "troas_threshold_30", "TaichiTroasCache_30", "Total_Ads_Revenue_30p");
            // Each of these thresholds comes from prefs with a default of -1, so these
            // accumulators stay idle, storing nothing, until a positive threshold is configured.
            processTroasEvent(eventRevenue, "troas_threshold_50", "TaichiTroasCache_50", "Total_Ads_Revenue_50p");
            processTroasEvent(eventRevenue, "troas_threshold_70", "TaichiTroasCache_70", "Total_Ads_Revenue_70p");
            // A fixed 0.01 threshold: impressions of 0.004, 0.004 and 0.003 build a cache of 0.011
            // on the third, which is sent as the event value and reset to 0.
            processTroasEvent(eventRevenue, 0.01f, "TaichiTroasCache", "Total_Ads_Revenue_001");
        } catch (Exception e) {
            Log.e("HwAdsMain", "Firebase广告事件失败: " + e.getMessage());
        }
    }

    /**
     * 发送Firebase广告事件 (AdValue)
     */
    public void postFirebaseEvent(AdValue adValue, String adNetwork) {
        if (!"yes".equals(isFirebase) || firebaseAnalytics == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // Micros become currency units, e.g. 2500 micros gives 0.0025; the precision type int is
        // stored as its decimal text.
        double value = adValue.getValueMicros() / 1E06;
        bundle.putDouble("value", value);
        bundle.putString("currency", "USD");
        bundle.putString("precisionType", adValue.getPrecisionType() + "");
        bundle.putString("adNetwork", adNetwork);

        firebaseAnalytics.logEvent("Ad_Impression_Revenue1", bundle);
        firebaseAnalytics.logEvent("ad_impression", bundle);
    }

    /**
     * 发送Firebase事件
     */
    public void postFirebaseEvent(String eventName) {
        if (!"yes".equals(isFirebase) || firebaseAnalytics == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            // Sends the name with an empty bundle; addAdLifetimeRevenue uses this for its
            // "ad_ltv_" events, so those are dropped when Firebase is off.
            firebaseAnalytics.logEvent(eventName, params);
        } catch (Exception e) {
            Log.e("HwAdsMain", "Firebase广告事件失败: " + e.getMessage());
        }
    }


    /**
     * 发送Firebase内购事件
     */
    public void postFirebasePurchase(String itemId, String itemName, String priceStr, String currency, String itemCategory) {
        if (!"yes".equals(isFirebase) || firebaseAnalytics == null) {
            return;
        }

        try {
            double price = 0.0;
            try {
                // An unparsable price sends nothing; a null price throws NullPointerException,
                // which is not a NumberFormatException and so is caught by the outer handler.
                price = Double.parseDouble(priceStr);
            } catch (NumberFormatException e) {
                Log.e("HwAdsMain", "不是Double类型");
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("item_id", itemId);
            bundle.putString("item_name", itemName);
            bundle.putDouble("price", price);
            bundle.putString("currency", currency);
            bundle.putString("item_category", itemCategory);

            firebaseAnalytics.logEvent("purchase", bundle);
        } catch (Exception e) {
            Log.e("HwAdsMain", "Firebase内购事件失败: " + e.getMessage());
        }
    }

    /**
     * 处理tROAS事件输入
     */
    public final void processTroasEvent(double revenue, float threshold, String eventKey, String eventName) {
        // Zero or negative thresholds, including the -1 default from the config overload, disable
        // the accumulator without touching its cache.
        if (threshold <= 0) return;

        try {
            float currentCache = getFloatFromPrefs(eventKey, 0.0f);
            // The float cache plus this impression is narrowed back to float by the compound
            // assignment.
            currentCache += revenue;

            // The event carries the whole accumulated amount, and the reset drops any excess above
            // the threshold instead of carrying it forward.
            if (currentCache >= threshold) {
                Bundle bundle = new Bundle();
                bundle.putDouble("value", currentCache);
                bundle.putString("currency", "USD");
                // The cache resets even when firebaseAnalytics is null, so that accumulated amount
                // is discarded without an event.
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(eventName, bundle);
                }
                // 重置累计值
                putFloatToPrefs(eventKey, 0.0f);
            } else {
                // 累计并保存
                putFloatToPrefs(eventKey, currentCache);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "处理tROAS事件失败 [" + eventName + "]: " + e.getMessage());
        }
    }

    /**
     * 处理tROAS事件输入（阈值从配置读取）
     */
    public final void processTroasEvent(double revenue, String storageKey, String eventKey, String eventName) {
        // A missing threshold key yields -1, which the float overload treats as disabled.
        float threshold = getFloatFromPrefs(storageKey, -1.0f);
        processTroasEvent(revenue, threshold, eventKey, eventName);
    }

    /**
     * 安全保存配置的float值
     */
    public final void putFloatToPrefs(String key, float value) {
        try {
            if (pref != null) {
                // apply() writes to disk asynchronously but updates the in-memory map at once, so
                // a read right after this call sees the new value.
                pref.edit().putFloat(key, value).apply();
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "保存配置失败: " + key + ", " + e.getMessage());
        }
    }

    /**
     * 安全保存配置字符串
     */
    public final void putStringToPrefs(String key, String value) {
        try {
            if (pref != null) {
                pref.edit().putString(key, value).apply();
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "保存配置失败: " + key + ", " + e.getMessage());
        }
    }

    /**
     * 设置Firebase状态
     */
    public void setFirebaseStatus(String firebaseStatus) {
        // The raw string is stored even when it is not "yes", which turns the Firebase post
        // methods off while keeping any instance already created.
        isFirebase = firebaseStatus;
        if ("yes".equalsIgnoreCase(isFirebase) && mContext != null) {
            try {
                if (firebaseAnalytics == null) {
                    // Created once and reused; later calls with "yes" do not replace it.
                    firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                }
            } catch (Exception e) {
                Log.e("HwAdsMain", "初始化Firebase失败: " + e.getMessage());
            }
        }
    }


    /**
     * 广告收入统计
     */
    public void trackAdRevenue(String adPlatform, String adType, String adSource, double adRevenue, String adUnitId) {
        try {
            long currentTime = System.currentTimeMillis();
            // Six random characters from getRandomString, sent with the millisecond time, so two
            // impressions with equal fields still give different strings.
            String createID = getRandomString(6);

            StringBuilder adjustUrl = new StringBuilder();
            // Values are joined as given, with no encoding, and revenue goes through
            // getMaxLengthValue so it always has six decimals, e.g. 0.00123 becomes "0.001230".
            adjustUrl.append("adPlatform=").append(adPlatform)
                    .append("&adtype=").append(adType)
                    .append("&adSource=").append(adSource)
                    .append("&adRevenue=").append(getMaxLengthValue(adRevenue))
                    .append("&currentTime=").append(currentTime)
                    .append("&createID=").append(createID)
                    .append("&adUnitId=").append(adUnitId);

            // The built string becomes the head of the LTV callback, which appends version and A/B
            // fields.
            hwAdjustLTVRevenueEvent(adjustUrl.toString());
        } catch (Exception e) {
            Log.e("HwAdsMain", "广告收入统计失败: " + e.getMessage());
        }
    }

    /**
     * LTV内购统计
     */
    public void trackLTVPurchase(String amount, String productId, int productType) {
        try {
            String hwImportantToken = getStringFromPrefs("hwImportantToken", "");
            if (hwImportantToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }

            double hwPrice = 0.0;
            try {
                // An unparsable amount leaves hwPrice at 0.0 and the event is still sent with
                // money=0.0.
                hwPrice = Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                Log.e("HwAdsMain", "金额格式错误: " + amount);
            }

            String purchaseRatioStr = getStringFromPrefs("purchaseRatio", "0.65");
            // A malformed ratio string throws here and the outer catch sends nothing.
            double purchaseRatio = Double.parseDouble(purchaseRatioStr);

            // 订阅比例仅在订阅商品时读取
            double money = productType == 1
                    ? Double.parseDouble(getStringFromPrefs("purchaseSubscribeRatio", "0.85")) * hwPrice
                    : purchaseRatio * hwPrice;
            // Example: amount "9.99" with type 0 and the default 0.65 gives about 6.49; type 1
            // uses the subscription ratio, 0.85 by default, giving about 8.49.
            String adjustUrl = productId + "&money=" + money;

            String abTestState = getStringFromPrefs("abTestState", "yes");
            String abTestParams = getStringFromPrefs("abTestParams", "");

            String abTestValue = "";
            if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
                abTestValue = getABTestValue();
            }

            // 检查外部AB测试值
            String externalABTestValue = getStringFromPrefs("externalABTestValue", "");
            if (externalABTestValue != null && !externalABTestValue.isEmpty()) {
                abTestValue = externalABTestValue;
            }

            adjustUrl += "&abTest=" + abTestValue;
            AdjustEvent adjustPurchaseEvent = new AdjustEvent(hwImportantToken);
            // Unlike the ad LTV event, this string carries no version fields, only the product id,
            // money and A/B value.
            adjustPurchaseEvent.addCallbackParameter("HwLTVPurchaseVerfy", adjustUrl);
            Adjust.trackEvent(adjustPurchaseEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "LTV内购统计失败: " + e.getMessage());
        }
    }

    /**
     * 内购统计
     */
    public void trackPurchase(String purchasePrice, String currencyCode, int productType) {
        try {
            String isAdjustPurchase = getStringFromPrefs("isAdjustPurchase", "1");
            // Defaults to "1", so purchase tracking stays on unless the stored flag holds some
            // other value.
            if (!"1".equals(isAdjustPurchase)) {
                Log.i("HwAdsMain", "Adjust内购统计已关闭");
                return;
            }

            String hwPurchaseToken = getStringFromPrefs("hwPurchaseToken", "");
            if (hwPurchaseToken.isEmpty()) {
                Log.w("HwAdsMain", "hwPurchaseToken为空");
                return;
            }

            double hwPrice = 0.0;
            try {
                hwPrice = Double.parseDouble(purchasePrice);
            } catch (NumberFormatException e) {
                Log.e("HwAdsMain", "金额格式错误: " + purchasePrice);
            }

            String purchaseRatioStr = getStringFromPrefs("purchaseRatio", "0.65");
            double purchaseRatio = Double.parseDouble(purchaseRatioStr);

            // 订阅比例仅在订阅商品时读取
            double money = productType == 1
                    ? Double.parseDouble(getStringFromPrefs("purchaseSubscribeRatio", "0.85")) * hwPrice
                    : purchaseRatio * hwPrice;

            String purchaseLTVRatioStr = getStringFromPrefs("purchaseLTVBack", "1");
            double purchaseLTVRatio = Double.parseDouble(purchaseLTVRatioStr);

            // Example: "4.99" with type 0, ratio 0.65 and "purchaseLTVBack" 1 gives about 3.24 as
            // the reported revenue.
            double fPrice = money * purchaseLTVRatio;
            AdjustEvent adjustPurchaseEvent = new AdjustEvent(hwPurchaseToken);
            // The callback keeps the caller's raw price text, while the revenue field carries the
            // scaled amount in the given currency code.
            adjustPurchaseEvent.addCallbackParameter("HWPurchase", purchasePrice);
            adjustPurchaseEvent.setRevenue(fPrice, currencyCode);

            // Partner parameters must be on the event before trackEvent sends it.
            addFacebookParameters(adjustPurchaseEvent);
            Adjust.trackEvent(adjustPurchaseEvent);
            // The IAP total grows by the scaled fPrice, not the raw price, and the combined
            // thresholds are then rechecked against it.
            addIapRevenue(fPrice);
            checkCombinedLifetimeRevenue();
        } catch (Exception e) {
            Log.e("HwAdsMain", "内购统计失败: " + e.getMessage());
        }
    }

    /**
     * 内购统计 (无验证)
     */
    public void trackPurchaseLTVNoVerify(String purchaseString) {
        try {
            String hwImportantToken = getStringFromPrefs("hwImportantToken", "");
            if (hwImportantToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }

            String abTestState = getStringFromPrefs("abTestState", "yes");
            String abTestParams = getStringFromPrefs("abTestParams", "");

            String abTestValue = "";
            if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
                abTestValue = getABTestValue();
            }

            // 检查外部AB测试值
            String externalABTestValue = getStringFromPrefs("externalABTestValue", "");
            if (externalABTestValue != null && !externalABTestValue.isEmpty()) {
                abTestValue = externalABTestValue;
            }

            // The caller's string is passed on with only the A/B value appended; nothing in it is
            // parsed or checked.
            String adjustPurchaseNoVerifyString = purchaseString + "&abTest=" + abTestValue;
            Log.i("HwAdsMain", "HwAdjustPurchaseLTVNoVerify: " + adjustPurchaseNoVerifyString);

            AdjustEvent adjustPurchaseEvent = new AdjustEvent(hwImportantToken);
            adjustPurchaseEvent.addCallbackParameter("HwNoVerfy", adjustPurchaseNoVerifyString);

            Adjust.trackEvent(adjustPurchaseEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "内购LTV无验证统计失败: " + e.getMessage());
        }
    }

    /**
     * 服务错误统计
     */
    public void trackServiceError(String errorCode, String moduleName, String adType) {
        try {
            String hwServiceErrorToken = getStringFromPrefs("hwServiceErrorToken", "");
            if (hwServiceErrorToken.isEmpty()) {
                Log.w("HwAdsMain", "hwServiceErrorToken为空");
                return;
            }

            String serviceErrorEventVersion = "9.8.59";
            AdjustEvent adjustServiceErrorEvent = new AdjustEvent(hwServiceErrorToken);

            // Example: errorCode "E1" and moduleName "banner" give "<sdk version>_E1_banner"; an
            // empty code uses "_error" and an empty module "_errorCode"; a null argument throws
            // and the catch sends nothing.
            String serviceErrorMessage = !errorCode.isEmpty() ? serviceErrorEventVersion + "_" + errorCode : serviceErrorEventVersion + "_error";
            serviceErrorMessage = !moduleName.isEmpty() ? serviceErrorMessage + "_" + moduleName : serviceErrorMessage + "_errorCode";

            adjustServiceErrorEvent.addCallbackParameter("serviceErrorMessage", serviceErrorMessage);
            // The ad type is sent as given in its own parameter.
            adjustServiceErrorEvent.addCallbackParameter("serviceErrorType", adType);

            Adjust.trackEvent(adjustServiceErrorEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "服务错误统计失败: " + e.getMessage());
        }
    }
}
