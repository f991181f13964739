/*
 * Saves every top-level key of the server config JSON into the analytics manager's prefs, then
 * builds the interstitial and rewarded managers from those prefs and starts their first requests.
 * Nested arrays and objects are saved as their JSON text, and the tier lists are parsed back from
 * that text. The getters read more tuning keys from the same prefs, each with a fallback default.
 * The host reads the public flags, such as isRewardWatchSuccess. postRewardCloseCallBack reports a
 * rewarded close to the host and then resets that flag.
 */
package com.hw.hwadssdk;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HwAdsMain
 * SDK入口：保存服务端配置，创建统计管理器和插屏、激励广告管理器并开始首次请求
 * 配置保存在"HwSDK"中，数字按float保存，其余按字符串保存
 */
public class HwAdsMain {
    public Activity mActivity;
    public HwAnalyticsManager analyticsManager;
    public HwInterstitialListener mInterListener;
    public HwRewardListener mRewardListener;
    public HwAdvancedInterstitialAdManager interstitialAdManager;
    public HwAdvancedRewardAdManager rewardAdManager;

    public boolean isRewardLoaded = false;
    public boolean isRewardWatchSuccess = false;
    public boolean needSendReawardCallBack = false;
    public long lastShowAdTime = 0;

    public HwAdsMain(Activity activity, String gbId, String configJson,
                     HwInterstitialListener interListener, HwRewardListener rewardListener) {
        this.mActivity = activity;
        this.mInterListener = interListener;
        this.mRewardListener = rewardListener;

        // Created first because the config is saved through it, and parsePriceTiers and the
        // getters read the values back through it.
        analyticsManager = new HwAnalyticsManager(activity, gbId);

        // Starts empty so that, if the string does not parse, the later optString calls get their
        // defaults. For example, isFirebase then becomes "no".
        JSONObject config = new JSONObject();
        try {
            config = new JSONObject(configJson);
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = config.get(key);
                // Any JSON number, integer or decimal, is saved as a float. Strings, arrays and
                // objects are saved with toString, so ads_ltv is stored as its JSON text.
                if (value instanceof Number) {
                    analyticsManager.putFloatToPrefs(key, ((Number) value).floatValue());
                } else {
                    analyticsManager.putStringToPrefs(key, value.toString());
                }
            }
            HwLogManager.i("HwAdsMain", "保存服务端配置: " + config.length() + " 项");
        } catch (Exception e) {
            Log.e("HwAdsMain", "解析服务端配置失败: " + e.getMessage());
        }

        // Read from the parsed JSON, not from prefs. A missing key turns Firebase off.
        analyticsManager.setFirebaseStatus(config.optString("isFirebase", "no"));

        // Each ad type has its own try block, so a failure on the interstitial side still lets the
        // rewarded manager start. If a constructor throws, that field stays null. The tier list is
        // set before the first request is made.
        try {
            interstitialAdManager = new HwAdvancedInterstitialAdManager(this, activity, config.optString("interFallbackAdUnitId"));
            interstitialAdManager.setPriceTiers(parsePriceTiers("interLevels"));
            interstitialAdManager.initializeAdRequest();
        } catch (Exception e) {
            Log.e("HwAdsMain", "初始化插屏广告失败: " + e.getMessage());
        }

        try {
            rewardAdManager = new HwAdvancedRewardAdManager(this, activity, config.optString("rewardFallbackAdUnitId"));
            rewardAdManager.setPriceTiers(parsePriceTiers("rewardLevels"));
            rewardAdManager.initializeAdRequest();
        } catch (Exception e) {
            Log.e("HwAdsMain", "初始化激励广告失败: " + e.getMessage());
        }
    }

    /**
     * 解析层级配置 [{"ad_unit_id":..,"min_price":..,"tier":..}]
     */
    private List<PriceTier> parsePriceTiers(String key) {
        List<PriceTier> tiers = new ArrayList<>();
        try {
            // Reads the saved JSON text, and an absent key gives an empty array. An entry that
            // lacks ad_unit_id, min_price or tier ends the loop with an exception, and the tiers
            // parsed before it are still returned in config order.
            JSONArray levels = new JSONArray(analyticsManager.getStringFromPrefs(key, "[]"));
            for (int i = 0; i < levels.length(); i++) {
                JSONObject level = levels.getJSONObject(i);
                tiers.add(new PriceTier(level.getString("ad_unit_id"), level.getDouble("min_price"), level.getInt("tier")));
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "解析层级配置失败: " + key + ", " + e.getMessage());
        }
        return tiers;
    }

    public String getFirebaseABValue() {
        return analyticsManager.getStringFromPrefs("firebaseABValue", "a");
    }

    public String getSupplementLevels() {
        return analyticsManager.getStringFromPrefs("supplementLevels", "");
    }

    /**
     * Default 0.001 is compared with raw revenue, not per mille. In the tests, a fallback fill of
     * 0.0005 marks the user as low value.
     */
    public String getInterLowValueThreshold() {
        return analyticsManager.getStringFromPrefs("interLowValueThreshold", "0.001");
    }

    public String getLowValueThreshold() {
        return analyticsManager.getStringFromPrefs("lowValueThreshold", "0.001");
    }

    public String getReserveSecondHighest() {
        return analyticsManager.getStringFromPrefs("reserveSecondHighest", "0.01");
    }

    /**
     * 广告单元的重试次数，配置"adRetryFrequency"为{"广告单元ID": 次数}，未配置时为6
     */
    public int getAdRetryFrequency(String adUnitId) {
        try {
            // The value is a JSON object, either stored from the config object or given as a
            // string. Both a missing unit and a malformed value give 6, so with {"inter-fb":2},
            // inter-fb retries twice and every other unit retries 6 times.
            return new JSONObject(analyticsManager.getStringFromPrefs("adRetryFrequency", "{}")).optInt(adUnitId, 6);
        } catch (Exception e) {
            Log.e("HwAdsMain", "解析重试次数配置失败: " + e.getMessage());
            return 6;
        }
    }

    public void setLastShowAdTime() {
        lastShowAdTime = System.currentTimeMillis();
    }

    /**
     * 激励广告关闭回调，宿主在回调中读取isRewardWatchSuccess，之后为下次展示清除
     */
    public void postRewardCloseCallBack(MaxAd ad) {
        // ad is read before the try block, so it must not be null.
        HwLogManager.i("HwAdsMain", "激励广告关闭回调: " + ad.getAdUnitId() + ", 是否完整观看: " + isRewardWatchSuccess);
        try {
            // A listener exception is caught so that the flag below is still cleared.
            if (mRewardListener != null) {
                mRewardListener.onRewardedVideoClosed();
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "激励广告关闭回调失败: " + e.getMessage());
        }
        // Cleared only after the host has read it, so the next display starts as not watched.
        isRewardWatchSuccess = false;
    }
}
