/*
 * Keeps a pool of AppLovin MAX rewarded ads, one instance per ad unit ID, across priced tiers (a
 * lower number means a higher floor), a fallback unit requested as tier 0 and supplement tiers
 * numbered from 100. Each shown ad's revenue, times 1000, feeds a persisted two-entry history that
 * picks a target tier N, and requests go to N and its neighbours N+1 and N-1. The listeners set in
 * createRewardedAd drive the cycle: a display clears stale instances and requests a new set, a
 * close refills the pool, and load failures retry with backoff. Four concurrent maps keyed by ad
 * unit ID are added to and removed from together.
 */
package com.hw.hwadssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.ConcurrentHashMap;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class HwAdvancedRewardAdManager {
    /**
     * Instances keyed by ad unit ID; an entry stays after a failed load or a display, so
     * createRewardedAd can reuse it by calling loadAd again instead of building a new one.
     */
    public final Map<String, MaxRewardedAd> rewardAdMap = new ConcurrentHashMap<>();
    /**
     * Revenue per impression as reported at load or revenue-paid time, not scaled by 1000;
     * showBestRewardAd compares these values, and 0.0 is stored on creation until a load reports a
     * figure.
     */
    public final Map<String, Double> rewardRevenueMap = new ConcurrentHashMap<>();
    /**
     * Set true only by onAdLoaded; creation, a show, a load failure or a reload sets it back to
     * false. Readiness checks pair it with MaxRewardedAd.isReady, so both must agree before an ad
     * counts as available.
     */
    public final Map<String, Boolean> rewardLoadedMap = new ConcurrentHashMap<>();
    /**
     * Failed load attempts since the last success; onAdLoaded resets it to 0 and
     * handleMaxRetryReached drops the entry, so the next failure counts from 1.
     */
    public final Map<String, Integer> retryAttemptMap = new ConcurrentHashMap<>();
    public HwAdsMain hwAdsMain;
    /**
     * Tier number of the last shown or planned tier; 0 means none has been recorded yet.
     */
    public int lastShowTier = 0;
    /**
     * Ad unit requested as tier 0; clearNonFallbackAdsAndRequestNew never destroys it, and
     * ensureFallbackAdAvailable requests it again whenever it is missing or not ready.
     */
    public String fallbackAdUnitId;
    /**
     * True until the first round of ads has run; while set, a fallback display leads to a
     * value-based tier request instead of a cleanup, and the display report omits the tier_level
     * field.
     */
    public boolean isFirstRequest = true;
    public List<PriceTier> activePriceTiers = new ArrayList<>();
    /**
     * Up to two recent shown-ad values in revenue × 1000 units (a 0.002 impression is stored as
     * 2.0), persisted by saveUserValueToPrefs and cleared when a new calendar day starts.
     */
    public List<Double> userValueHistory = new ArrayList<>();
    public boolean hasFallbackAdRequested = false;
    /**
     * When true, the load and show entry points return early, and clearAllRewardAds has already
     * emptied the pool.
     */
    public boolean hasRemoveAds = false;
    public SharedPreferences pref;
    public String firebaseAbTestGroup = "a";
    /**
     * Read from preferences in the constructor; true on the first construction of a calendar day,
     * after which the stored flag is set to false.
     */
    public boolean isFirstLaunchToday = true;
    /**
     * Value of the most recent shown ad in revenue × 1000 units; when positive it takes precedence
     * over the history average in every target-tier calculation.
     */
    public double latestAdRevenue = 0.0;
    /**
     * Tiers parsed from the supplement configuration with 100 added to each tier number; they are
     * requested only when a cleanup round would repeat ad units from the previous one.
     */
    public List<PriceTier> supplementPriceTiers = new ArrayList<>();
    /**
     * Ad unit IDs of the last tier set planned by clearNonFallbackAdsAndRequestNew;
     * hasAdUnitIdOverlap compares the next round against it.
     */
    public List<String> lastRequestedAdUnitIds = new ArrayList<>();
    /**
     * One of "normal", "supplement" or "cached_second_highest", set by recordAdDisplaySource when
     * an ad starts and read by calculateTierLevel for that same display.
     */
    public String displayedAdSource = "normal";
    /**
     * Ad units kept alive on purpose during a cleanup; an entry is removed once that ad is
     * displayed or a later cleanup keeps a different unit.
     */
    public final Map<String, Boolean> secondHighestCacheMap = new ConcurrentHashMap<>();
    /**
     * Keys of the form adUnitId_creativeId, so repeated clicks on one creative are reported only
     * once; cleared when a new day starts.
     */
    public final Set<String> clickedAdIds = new HashSet<>();
    /**
     * Count of request rounds, persisted under request_rotation_count and reset to 0 on a new day.
     */
    public int requestRotationCount = 0;
    /**
     * Target tier N of the latest request round; 0 means none yet, and a positive value overrides
     * the value-based tier in getCurrentTargetTier.
     */
    public int currentRequestTargetTier = 0;
    /**
     * When true, only the fallback unit is requested; recomputed from each displayed ad's revenue
     * against the configured threshold.
     */
    public boolean isLowValueUser = false;
    /**
     * Re-entry guard for checkAdsAvailabilityAndRequest, set on entry and cleared in its finally
     * block; onAdHidden also reads it to skip its emergency refill while a round is running.
     */
    public volatile boolean isRequestingNewAds = false;

    /**
     * Restores persisted state and decides the starting mode; several steps depend on the ones
     * before them.
     */
    public HwAdvancedRewardAdManager(HwAdsMain hwAdsMain, Context context, String fallbackAdUnitId) {
        this.hwAdsMain = hwAdsMain;
        this.fallbackAdUnitId = fallbackAdUnitId;
        this.pref = context.getSharedPreferences("HwAdvancedAdManager", Context.MODE_PRIVATE);

        // Read before checkAndResetUserValue, which zeroes both this field and the stored count on
        // a new day.
        this.requestRotationCount = pref.getInt("request_rotation_count", 0);

        // The history is loaded first so checkAndResetUserValue can clear it on a new day and the
        // checks below see the cleared list.
        loadUserValueFromPrefs();
        boolean isNewDay = checkAndResetUserValue();

        // Read after the reset, which stores true on a new day, so the first launch of each day
        // sees true here.
        this.isFirstLaunchToday = pref.getBoolean("is_first_launch_today", true);

        if (!isNewDay && !userValueHistory.isEmpty()) {
            // History is kept in revenue × 1000 units while checkIfLowValueUser compares
            // per-impression revenue, as onAdDisplayed passes it; dividing by 1000 puts both in
            // one unit, so a history average of 2.0 is tested as 0.002.
            double currentValue = getCurrentUserValue() / 1000;
            isLowValueUser = checkIfLowValueUser(currentValue);
            HwLogManager.i("HwAdsMain", "根据历史价值初始化用户状态: " +
                    (isLowValueUser ? "低价值" : "正常") + ", 历史价值: " + currentValue);
        } else {
            isLowValueUser = false;
            HwLogManager.i("HwAdsMain", "初始化用户状态为正常用户 (新的一天: " + isNewDay +
                    ", 无历史记录: " + userValueHistory.isEmpty() + ")");
        }

        if (isFirstLaunchToday) {
            // Stores false at once so a second construction on the same day reads false, while
            // this instance keeps true for its own first request.
            pref.edit().putBoolean("is_first_launch_today", false).apply();
            Log.i("HwAdsMain", "当天首次启动应用");
        } else {
            Log.i("HwAdsMain", "当天二次启动应用");
        }

        this.firebaseAbTestGroup =hwAdsMain.getFirebaseABValue();
        Log.i("HwAdsMain", "启动应用Firebase AB测试值是" + firebaseAbTestGroup);

        // Supplement tiers are parsed before any request, since calculateTierLevel and
        // findPriceTierByTierNumber read them.
        parseSupplementLevels();

        // Starts from the fallback unit whenever there is no usable history: an empty list, a new
        // day or the day's first launch. Example: a second launch on the same day with history
        // [2.0, 4.0] gives false, so initializeAdRequest requests tiers straight away.
        isFirstRequest = userValueHistory.isEmpty() || isNewDay || isFirstLaunchToday;

        HwLogManager.i("HwAdsMain", "初始化广告管理器 - 历史记录数: " + userValueHistory.size() +
                ", 是否新的一天: " + isNewDay + ", 是否为首次请求: " + isFirstRequest);
    }

    /**
     * Appends a value in revenue × 1000 units and keeps the two newest. Example: history [2.0,
     * 4.0] plus 6.0 drops 2.0, leaving [4.0, 6.0] with an average of 5.0. Zero or negative values
     * are ignored, so a display with no revenue never lowers the average.
     */
    public final void addUserValueRecord(double adRevenue) {
        if (adRevenue <= 0) {
            return;
        }

        // Only the two most recent values are kept
        if (userValueHistory.size() >= 2) {
            userValueHistory.remove(0);
        }

        userValueHistory.add(adRevenue);

        // Saving also stamps last_value_reset_date with the current time, so after any record
        // today the next construction today sees the same day.
        saveUserValueToPrefs();
        HwLogManager.i("HwAdsMain", "添加用户价值记录: " + adRevenue + ", 最近两次均值: " + getCurrentUserValue());
    }

    /**
     * Returns the wait before the next load attempt in milliseconds, for use by scheduleAdRetry.
     */
    public final long calculateRetryDelay(int retryAttempt) {
        // Attempts are clamped to 1..10 first; every attempt of 6 or more ends at the same
        // 64-second cap below.
        if (retryAttempt <= 0) {
            retryAttempt = 1;
        } else if (retryAttempt > 10) {
            retryAttempt = 10;
        }

        // Example: attempt 1 gives 2^1 = 2 s = 2000 ms, attempt 3 gives 8000 ms, and attempt 9
        // gives min(6, 9) = 6, so 64000 ms.
        long delaySeconds;
        try {
            // Exponential backoff, capped at 2^6 seconds
            delaySeconds = (long) Math.pow(2, Math.min(6, retryAttempt));
            return TimeUnit.SECONDS.toMillis(delaySeconds);
        } catch (Exception e) {
            Log.i("HwAdsMain","计算重试延迟时发生异常，使用默认延迟", e);
            return TimeUnit.SECONDS.toMillis(5);
        }
    }

    /**
     * Maps the displayed ad to the tier_level code sent with display reports: -4 supplement unit,
     * -2 fallback, -3 kept second ad, 0 target tier N, 1 for N+1, -1 for N-1, and 0 otherwise. The
     * checks run in that order, so a supplement unit reports -4 even when it was also the kept ad.
     */
    public final int calculateTierLevel(String currentAdUnitId, int adTier) {

        for (PriceTier tier : supplementPriceTiers) {
            if (tier.getAdUnitId().equals(currentAdUnitId)) {
                int tierLevel = -4;
                HwLogManager.i("HwAdsMain", "展示补充层级广告，层级代码: " + tierLevel);
                return tierLevel;
            }
        }

        // Tier 0 is the fallback's request tier, so an instance created as the fallback reports -2
        // even without comparing IDs.
        if (adTier == 0 || currentAdUnitId.equals(fallbackAdUnitId)) {
            int tierLevel = -2;
            HwLogManager.i("HwAdsMain", "展示兜底广告，层级代码: " + tierLevel);
            return tierLevel;
        }


        // Relies on recordAdDisplaySource having run for this display; onAdDisplayed calls it
        // before this method.
        if ("cached_second_highest".equals(displayedAdSource)) {
            int tierLevel = -3;
            HwLogManager.i("HwAdsMain", "展示次高价缓存广告，层级代码: " + tierLevel);
            return tierLevel;
        }

        // Without a recorded target (0) the neighbour checks do not apply and the default 0 is
        // returned. Example: target 2 gives 1 for an ad of tier 3, -1 for tier 1, and falls
        // through to 0 for tier 5.
        if (currentRequestTargetTier > 0) {
            if (adTier == currentRequestTargetTier) {
                int tierLevel = 0;
                HwLogManager.i("HwAdsMain", "展示目标层级广告 (N)，层级代码: " + tierLevel);
                return tierLevel;
            }

            if (adTier == currentRequestTargetTier + 1) {
                int tierLevel = 1;
                HwLogManager.i("HwAdsMain", "展示目标层级+1广告 (N+1)，层级代码: " + tierLevel);
                return tierLevel;
            }

            if (adTier == currentRequestTargetTier - 1) {
                int tierLevel = -1;
                HwLogManager.i("HwAdsMain", "展示目标层级-1广告 (N-1)，层级代码: " + tierLevel);
                return tierLevel;
            }
        }

        int tierLevel = 0;
        HwLogManager.i("HwAdsMain", "展示其他层级广告，层级代码: " + tierLevel + " (默认)");
        return tierLevel;
    }

    /**
     * Called when an ad starts, and as an emergency refill when one closes, to plan the next
     * round: a shown priced tier leads to a full cleanup and new request, the first fallback
     * display leads to a value-based request, and otherwise only missing pieces are refilled.
     */
    public final void checkAdsAvailabilityAndRequest(int showTier, String currentAdUnitId, String showingAdUnitId) {
        // A round already in progress makes this call a no-op; the flag set below is cleared in
        // the finally block even if a request throws.
        if (isRequestingNewAds) {
            HwLogManager.i("HwAdsMain", "已在请求新广告中，跳过重复请求");
            return;
        }

        // Low-value users never get tier requests; only the fallback unit is kept loaded.
        if (isLowValueUser) {
            HwLogManager.i("HwAdsMain", "低价值用户，只处理兜底广告逻辑");
            ensureFallbackAdAvailable();
            return;
        }

        isRequestingNewAds = true;
        try {
            int availableAdsCount = 0;
            boolean fallbackAdReady = false;
            boolean targetTierAdReady = false;

            for (Map.Entry<String, MaxRewardedAd> entry : rewardAdMap.entrySet()) {
                String adUnitId = entry.getKey();
                MaxRewardedAd ad = entry.getValue();

                // An ad counts only when the SDK reports it ready and its loaded flag is true, the
                // same test getReadyAdsCount uses.
                if (ad != null && ad.isReady() && Boolean.TRUE.equals(rewardLoadedMap.get(adUnitId))) {
                    availableAdsCount++;

                    if (adUnitId.equals(fallbackAdUnitId)) {
                        fallbackAdReady = true;
                    }

                    // targetTierAdReady looks only at the unit of lastShowTier, not at its
                    // neighbours.
                    if (lastShowTier > 0) {
                        PriceTier tier = findPriceTierByTierNumber(lastShowTier);
                        if (tier != null && adUnitId.equals(tier.getAdUnitId())) {
                            targetTierAdReady = true;
                        }
                    }
                }
            }

            HwLogManager.i("HwAdsMain", "广告关闭后检查 - 准备好的广告数: " + availableAdsCount +
                    ", 兜底广告就绪: " + fallbackAdReady +
                    ", 目标层级就绪: " + targetTierAdReady);

            // A positive showTier means a priced or supplement tier was just shown, which triggers
            // the cleanup whatever the counts above say.
            if (showTier > 0) {
                clearNonFallbackAdsAndRequestNew(showingAdUnitId);
            } else if (currentAdUnitId.equals(fallbackAdUnitId)) {
                // Clearing the flag here ends the first round, so later fallback displays take the
                // cleanup branch instead.
                if (isFirstRequest) {
                    HwLogManager.i("HwAdsMain", "首次兜底广告展示完成，请求对应层级广告");
                    isFirstRequest = false;
                    requestAdsBasedOnUserValue();
                } else {
                    HwLogManager.i("HwAdsMain", "非首次兜底广告关闭，清理并请求新广告");
                    clearNonFallbackAdsAndRequestNew(showingAdUnitId);
                }
            } else if (availableAdsCount < 2 || !fallbackAdReady) {
                HwLogManager.i("HwAdsMain", "广告不足，补充加载");

                if (!fallbackAdReady) {
                    // hasFallbackAdRequested is set false and then true around the call, so it
                    // reads true afterwards whether or not createRewardedAd actually requested.
                    hasFallbackAdRequested = false;
                    createRewardedAd(fallbackAdUnitId, 0);
                    hasFallbackAdRequested = true;
                }

                if (lastShowTier > 0 && !targetTierAdReady) {
                    requestAdsBasedOnUserValue();
                }
            }
        } finally {
            isRequestingNewAds = false;
        }
    }

    /**
     * Compares the stored last_value_reset_date with now by calendar day; on a new day it clears
     * the value history, marks the day's first launch, zeroes the rotation count and forgets
     * clicked creatives. With no stored date the default 0 is the epoch, so a fresh install counts
     * as a new day.
     */
    public final boolean checkAndResetUserValue() {
        long lastResetDate = pref.getLong("last_value_reset_date", 0);
        long currentTime = System.currentTimeMillis();
        boolean isNewDay = isNewDay(lastResetDate, currentTime);

        if (isNewDay) {
            HwLogManager.i("HwAdsMain", "新的一天，重置用户价值历史");
            userValueHistory.clear();
            // Saving the empty history also stamps the current time, so later constructions on the
            // same day return false.
            saveUserValueToPrefs();
            pref.edit().putBoolean("is_first_launch_today", true).apply();

            requestRotationCount = 0;
            pref.edit().putInt("request_rotation_count", 0).apply();
            HwLogManager.i("HwAdsMain", "重置请求轮转计数为0");

            clearClickedAdIds();
        }

        return isNewDay;
    }

    /**
     * True when per-impression revenue is strictly below the configured threshold. Example: a
     * threshold of 0.001 marks 0.0005 as low value but not exactly 0.001. Callers pass
     * per-impression revenue, not the × 1000 value.
     */
    public final boolean checkIfLowValueUser(double adRevenue) {
        double threshold = getLowValueThreshold();
        boolean isLowValue = adRevenue < threshold;

        HwLogManager.i("HwAdsMain", "检查用户价值: 广告收入=" + adRevenue +
                ", 阈值=" + threshold +
                ", 是否低价值=" + isLowValue);

        return isLowValue;
    }

    /**
     * Empties the whole pool, fallback unit included.
     */
    public void clearAllRewardAds() {
        HwLogManager.i("HwAdsMain", "清理所有广告实例");

        // Instances are collected before the maps are cleared so they can still be destroyed
        // afterwards; a failure to destroy one is logged and the rest are still destroyed.
        List<MaxRewardedAd> adsToDestroy = new ArrayList<>();
        for (MaxRewardedAd ad : rewardAdMap.values()) {
            if (ad != null) {
                adsToDestroy.add(ad);
            }
        }

        rewardAdMap.clear();
        rewardRevenueMap.clear();
        rewardLoadedMap.clear();
        retryAttemptMap.clear();

        for (MaxRewardedAd ad : adsToDestroy) {
            try {
                ad.destroy();
            } catch (Exception e) {
                Log.e("HwAdsMain", "销毁广告实例失败", e);
            }
        }
    }

    public final void clearClickedAdIds() {
        clickedAdIds.clear();
        HwLogManager.i("HwAdsMain", "已清理点击广告ID记录");
    }

    /**
     * Runs after a priced ad starts: it may keep the best other ready ad, recomputes target tier N
     * from the latest value, destroys every instance except the fallback, the showing ad and the
     * kept ad, then requests N with its neighbours, plus supplement tiers when this round would
     * repeat units from the last one. The planned set is saved for the next overlap check, and the
     * fallback is checked last.
     */
    public final void clearNonFallbackAdsAndRequestNew(String currentShowingAdUnitId) {
        HwLogManager.i("HwAdsMain", "销毁非兜底层广告并请求新层级，保留N-1层广告，保留正在展示的广告: " + currentShowingAdUnitId);

        String secondHighestRevenueAdUnitId = null;
        double currentAdRevenue = 0.0;
        // The showing ad's revenue is per impression, the same unit as the reserve threshold, so
        // no scaling is needed.
        if (currentShowingAdUnitId != null && rewardRevenueMap.containsKey(currentShowingAdUnitId)) {
            Double revenue = rewardRevenueMap.get(currentShowingAdUnitId);
            if (revenue != null) {
                currentAdRevenue = revenue.doubleValue();
            }
        }

        boolean shouldReserveSecondHighest = shouldReserveSecondHighest(currentAdRevenue);

        if (shouldReserveSecondHighest) {
            // The returned unit is the highest-revenue ready ad other than the showing one;
            // marking it lets recordAdDisplaySource tag it when it is later shown.
            secondHighestRevenueAdUnitId = getSecondHighestRevenueAdUnitId(currentShowingAdUnitId);
            if (secondHighestRevenueAdUnitId != null) {
                HwLogManager.i("HwAdsMain", "B组且展示价格大于阈值，将保留次高价素材: " + secondHighestRevenueAdUnitId);
                secondHighestCacheMap.put(secondHighestRevenueAdUnitId, true);
            }
        }

        double effectiveRevenue = 0.0;

        // Value source, in order: the latest shown value, then the history average when this is
        // not the day's first launch, else 0, which findTierByUserValue maps to the highest-priced
        // tier.
        if (latestAdRevenue > 0) {
            effectiveRevenue = latestAdRevenue;
            HwLogManager.i("HwAdsMain", "使用最新广告价值: " + effectiveRevenue);
        } else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            effectiveRevenue = getCurrentUserValue();
            HwLogManager.i("HwAdsMain", "当天二次启动，使用历史广告价值: " + effectiveRevenue);
        } else {
            HwLogManager.i("HwAdsMain", "无有效价值记录，使用默认值: 0.0");
        }

        int adTier = findTierByUserValue(effectiveRevenue);
        // Stored before any request, so calculateTierLevel and getCurrentTargetTier see the new N
        // for the ads requested below.
        currentRequestTargetTier = adTier;
        HwLogManager.i("HwAdsMain", "根据最新价值(" + effectiveRevenue + ")重新映射的目标层级: " + adTier);

        List<String> adUnitIdsToCheck = new ArrayList<>();
        boolean isBelowAllTiers = isValueBelowAllTiers(effectiveRevenue);

        // These IDs describe the intended round and serve only the overlap test; a value below all
        // tiers considers tier N alone.
        if (!isBelowAllTiers) {
            PriceTier currentTier = findPriceTierByTierNumber(adTier);
            if (currentTier != null) {
                adUnitIdsToCheck.add(currentTier.getAdUnitId());
            }

            // A cheaper neighbour N+1 exists only when N is not already the largest tier number,
            // and N-1 only when N is not the smallest. Example with tiers 1 to 3 and N = 1: only
            // units of tiers 1 and 2 are checked.
            if (adTier < getLowestTier()) {
                PriceTier nextTier = findPriceTierByTierNumber(adTier + 1);
                if (nextTier != null) {
                    adUnitIdsToCheck.add(nextTier.getAdUnitId());
                }
            }

            if (adTier > getHighestTier()) {
                PriceTier prevTier = findPriceTierByTierNumber(adTier - 1);
                if (prevTier != null) {
                    adUnitIdsToCheck.add(prevTier.getAdUnitId());
                }
            }
        } else {
            PriceTier currentTier = findPriceTierByTierNumber(adTier);
            if (currentTier != null) {
                adUnitIdsToCheck.add(currentTier.getAdUnitId());
            }
        }

        List<Integer> targetTiers = new ArrayList<>();
        boolean shouldUseSupplementStrategy = false;

        // Switch to supplement tiers when the same ad units would be requested again
        if (effectiveRevenue > 0 && !supplementPriceTiers.isEmpty() && hasAdUnitIdOverlap(adUnitIdsToCheck)) {
            HwLogManager.i("HwAdsMain", "B组检测到广告ID重合，启用补充层级策略");
            HwLogManager.i("HwAdsMain", "B组策略：从补充层级中选择当前价格(" + effectiveRevenue + ")对应层级+向上探索");
            shouldUseSupplementStrategy = true;

            // Example: supplement floors 3, 6 and 9 with a value of 7 select the 6 tier and then
            // probe the 9 tier. If no supplement floor is at or below the value, the regular set
            // alone is requested.
            PriceTier priceBasedSupplementTier = selectSupplementTierByPrice(effectiveRevenue);
            if (priceBasedSupplementTier != null) {
                targetTiers.add(priceBasedSupplementTier.getTier());
                HwLogManager.i("HwAdsMain", "B组添加当前价格对应的补充层级: " +
                        priceBasedSupplementTier.getTier() + ", 广告ID: " + priceBasedSupplementTier.getAdUnitId() +
                        ", 价格: " + priceBasedSupplementTier.getMinPrice());

                PriceTier higherSupplementTier = findHigherSupplementTier(priceBasedSupplementTier);
                if (higherSupplementTier != null) {
                    targetTiers.add(higherSupplementTier.getTier());
                    HwLogManager.i("HwAdsMain", "B组添加向上探索的补充层级: " +
                            higherSupplementTier.getTier() + ", 广告ID: " + higherSupplementTier.getAdUnitId() +
                            ", 价格: " + higherSupplementTier.getMinPrice());
                } else {
                    HwLogManager.i("HwAdsMain", "当前已是最高价格的补充层级，无法向上探索");
                }

                HwLogManager.i("HwAdsMain", "B组启用补充层级探索策略，将请求层级: " + targetTiers);
            } else {
                HwLogManager.i("HwAdsMain", "B组未在补充层级中找到适合当前价格的层级，使用常规策略");
                shouldUseSupplementStrategy = false;
            }
        }

        // This block only logs whether the N-1 unit is already loaded; it does not change which
        // instances are kept or requested.
        if (adTier > getHighestTier()) {
            PriceTier lowerTier = findPriceTierByTierNumber(adTier - 1);
            if (lowerTier != null) {
                String lowerTierAdUnitId = lowerTier.getAdUnitId();
                if (rewardAdMap.containsKey(lowerTierAdUnitId) &&
                        Boolean.TRUE.equals(rewardLoadedMap.get(lowerTierAdUnitId))) {
                    MaxRewardedAd lowerTierAd = rewardAdMap.get(lowerTierAdUnitId);
                    if (lowerTierAd != null && lowerTierAd.isReady()) {
                        HwLogManager.i("HwAdsMain", "N-1层广告有可用缓存: " + lowerTierAdUnitId);
                    } else {
                        HwLogManager.i("HwAdsMain", "N-1层广告状态异常，不保留: " + lowerTierAdUnitId);
                    }
                } else {
                    HwLogManager.i("HwAdsMain", "N-1层广告无缓存或未加载: " + lowerTierAdUnitId);
                }
            }
        }

        List<MaxRewardedAd> adsToDestroy = new ArrayList<>();
        List<String> adsToRemove = new ArrayList<>();

        // This loop only collects IDs and instances; the maps are changed in the loops that
        // follow.
        for (Map.Entry<String, MaxRewardedAd> entry : rewardAdMap.entrySet()) {
            String adUnitId = entry.getKey();

            if (adUnitId.equals(fallbackAdUnitId)) {
                HwLogManager.i("HwAdsMain", "保留兜底广告: " + adUnitId);
                continue;
            }

            if (currentShowingAdUnitId != null && adUnitId.equals(currentShowingAdUnitId)) {
                HwLogManager.i("HwAdsMain", "保留正在展示的广告: " + adUnitId);
                continue;
            }

            if (shouldReserveSecondHighest && adUnitId.equals(secondHighestRevenueAdUnitId)) {
                HwLogManager.i("HwAdsMain", "B组策略：保留次高价素材: " + adUnitId);
                continue;
            }

            // A marker on any unit other than the one kept now is stale, so it is dropped and that
            // unit is destroyed like the rest.
            if (secondHighestCacheMap.containsKey(adUnitId) && !adUnitId.equals(secondHighestRevenueAdUnitId)) {
                secondHighestCacheMap.remove(adUnitId);
                HwLogManager.i("HwAdsMain", "移除过期的次高价缓存标记: " + adUnitId);
            }

            MaxRewardedAd ad = entry.getValue();
            if (ad != null) {
                adsToDestroy.add(ad);
                HwLogManager.i("HwAdsMain", "标记销毁广告: " + adUnitId);
            }

            adsToRemove.add(adUnitId);
        }

        // All four maps lose each ID together, so no loaded flag, revenue or retry count outlives
        // its instance.
        for (String id : adsToRemove) {
            rewardAdMap.remove(id);
            rewardLoadedMap.remove(id);
            rewardRevenueMap.remove(id);
            retryAttemptMap.remove(id);
        }

        for (MaxRewardedAd ad : adsToDestroy) {
            try {
                ad.destroy();
                HwLogManager.i("HwAdsMain", "成功销毁广告实例");
            } catch (Exception e) {
                Log.e("HwAdsMain", "销毁广告实例失败", e);
            }
        }

        HwLogManager.i("HwAdsMain", "已清理非兜底广告，基于层级 " + adTier + " 请求新广告");
        // lastShowTier now holds the planned tier N rather than the tier that was shown.
        lastShowTier = adTier;
        incrementAndTrackRequestRotation();

        List<Integer> tiersToRequest = new ArrayList<>();
        List<String> adUnitIdsToRequest = new ArrayList<>();

        // Supplement tiers go first, so they are requested before the regular tiers.
        if (shouldUseSupplementStrategy && !targetTiers.isEmpty()) {
            HwLogManager.i("HwAdsMain", "B组使用补充层级探索策略");
            tiersToRequest.addAll(targetTiers);
        }

        // N is requested even when supplement tiers are used.
        tiersToRequest.add(adTier);

        if (isBelowAllTiers) {
            HwLogManager.i("HwAdsMain", "低价值情况(" + effectiveRevenue + ")，只请求最低层级: " + adTier);
        } else {
            // N+1 is skipped here when its unit is already loaded; N-1 is always added and the
            // loaded check at request time filters it.
            if (adTier < getLowestTier()) {
                int nextTier = adTier + 1;
                PriceTier nextTierObj = findPriceTierByTierNumber(nextTier);
                if (nextTierObj != null) {
                    if (rewardAdMap.containsKey(nextTierObj.getAdUnitId()) &&
                            Boolean.TRUE.equals(rewardLoadedMap.get(nextTierObj.getAdUnitId()))) {
                        HwLogManager.i("HwAdsMain", "N+1层广告已存在且已加载，跳过请求: " + nextTier);
                    } else {
                        tiersToRequest.add(nextTier);
                        HwLogManager.i("HwAdsMain", "添加N+1层请求: " + nextTier);
                    }
                }
            }

            if (adTier > getHighestTier()) {
                int prevTier = adTier - 1;
                tiersToRequest.add(prevTier);
                HwLogManager.i("HwAdsMain", "添加N-1层请求: " + prevTier);
            }
        }

        // Tier numbers with no matching tier are dropped, so the saved list can be shorter than
        // tiersToRequest.
        for (Integer tier : tiersToRequest) {
            PriceTier priceTier = findPriceTierByTierNumber(tier);
            if (priceTier != null) {
                adUnitIdsToRequest.add(priceTier.getAdUnitId());
            }
        }

        // Saved even for units that are already loaded and will not be requested, so the next
        // overlap test sees the whole intended set.
        lastRequestedAdUnitIds.clear();
        lastRequestedAdUnitIds.addAll(adUnitIdsToRequest);
        HwLogManager.i("HwAdsMain", "保存当前请求的广告ID列表: " + lastRequestedAdUnitIds);

        for (Integer tier : tiersToRequest) {
            PriceTier priceTier = findPriceTierByTierNumber(tier);

            if (priceTier != null) {
                // Already-loaded units are left as they are; createRewardedAd would also skip
                // them.
                if (rewardAdMap.containsKey(priceTier.getAdUnitId()) &&
                        Boolean.TRUE.equals(rewardLoadedMap.get(priceTier.getAdUnitId()))) {
                    HwLogManager.i("HwAdsMain", "层级 " + tier + " 广告已缓存，跳过请求: " + priceTier.getAdUnitId());
                } else {
                    HwLogManager.i("HwAdsMain", "请求层级 " + tier + " 广告: " + priceTier.getAdUnitId());
                    createRewardedAd(priceTier.getAdUnitId(), tier);
                }
            }
        }

        // Runs last, so the fallback unit is requested if the cleanup or tier requests left it
        // missing or not ready.
        ensureFallbackAdAvailable();
    }

    /**
     * Creates or reloads the instance for one ad unit and records the tier it was requested for;
     * tier is 0 for the fallback and is captured by every listener below, so an instance keeps
     * reporting the tier of its first creation.
     */
    public final void createRewardedAd(final String adUnitId, final int tier) {
        // IDs shorter than five characters are rejected before any map is touched.
        if (adUnitId == null || adUnitId.isEmpty() || adUnitId.length() < 5) {
            Log.w("HwAdsMain", "无效的广告ID: " + adUnitId);
            return;
        }

        // A loaded unit is left alone; callers that want a fresh load, such as reloadDisplayedAd,
        // clear the loaded flag first.
        if (rewardAdMap.containsKey(adUnitId) && Boolean.TRUE.equals(rewardLoadedMap.get(adUnitId))) {
            HwLogManager.i("HwAdsMain", "广告已加载，跳过创建: " + adUnitId);
            return;
        }

        HwLogManager.i("HwAdsMain", "创建激励广告: " + adUnitId + ", 层级: " + tier);

        // An existing but unloaded instance is reloaded in place; its listeners, tier and map
        // entries stay as they were, so this call's tier argument is not applied.
        if (rewardAdMap.containsKey(adUnitId)) {
            MaxRewardedAd existingAd = rewardAdMap.get(adUnitId);
            if (existingAd != null) {
                existingAd.loadAd();
                return;
            }
        }

        final MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(adUnitId);

        // Revenue callback: stores the paid revenue for the unit and forwards it to the analytics
        // manager.
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                String sourceName = ad.getNetworkName();
                double revenue = ad.getRevenue();
                HwLogManager.i("HwAdsMain", "激励广告收入: " + adUnitId + ", 层级: " + tier + ", 收入: " + revenue);

                // Meta networks report zero revenue; fall back to the ad unit's floor price (per mille)
                if (revenue == 0 && sourceName != null &&
                        (sourceName.toLowerCase().contains("facebook") ||
                                sourceName.toLowerCase().contains("meta") ||
                                sourceName.toLowerCase().contains("audience network"))) {
                    // Example: a floor of 5.0 per thousand becomes 5.0 / 1000 = 0.005 per
                    // impression; a unit with no known floor keeps 0.
                    double minPrice = getAdUnitMinPrice(adUnitId);
                    if (minPrice > 0) {
                        revenue = minPrice / 1000.0;
                    }
                }

                // Stored before the tracking checks, so the revenue map is updated even when
                // tracking is skipped below.
                rewardRevenueMap.put(adUnitId, revenue);

                if (hwAdsMain.analyticsManager != null) {
                    // A missing network name skips all three analytics calls, not just the revenue
                    // report.
                    if (TextUtils.isEmpty(sourceName)) {
                        HwLogManager.i("HwAdsMain", "onAdRevenuePaid: adSource is empty, skip tracking.");
                        return;
                    }

                    hwAdsMain.analyticsManager.trackAdRevenue("AppLovin", "Reward", ad.getNetworkName(), revenue, adUnitId);

                    hwAdsMain.analyticsManager.postAdjustEventMax(ad);
                    hwAdsMain.analyticsManager.postFirebaseAdEvent(ad);
                }
            }
        });

        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdClicked(MaxAd ad) {
                HwLogManager.i("HwAdsMain", "激励广告点击: " + adUnitId + ", 层级: " + tier);
                // Uses the SDK's unit ID and creative ID, so different creatives from one unit are
                // counted separately.
                String adId = ad.getAdUnitId() + "_" + ad.getCreativeId();

                if (!clickedAdIds.contains(adId)) {
                    clickedAdIds.add(adId);
                    if (hwAdsMain.analyticsManager != null) {
                        final String content = "adType=adClicked&adUnitId=" +adUnitId;
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(content);
                    }
                }

                if (hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onRewardedVideoClicked();
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.e("HwAdsMain", "激励广告播放失败: " + adUnitId + ", 层级: " + tier + ", 错误: " + error.getMessage());
                hwAdsMain.isRewardLoaded = false;
                hwAdsMain.isRewardWatchSuccess = false;

                if (hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onRewardedVideoClosed();
                }

                // If the first fallback display fails, the first round ends here and tier requests
                // start, as a successful first display would do.
                if (adUnitId.equals(fallbackAdUnitId) && isFirstRequest) {
                    Log.w("HwAdsMain", "首次兜底广告展示失败，尝试请求其他层级");
                    isFirstRequest = false;
                    requestAdsBasedOnUserValue();
                }

                // Reloads without touching rewardLoadedMap, which showBestRewardAd already set to
                // false.
                rewardedAd.loadAd();
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                HwLogManager.i("HwAdsMain", "激励广告开始播放: " + adUnitId + ", 层级: " + tier);
                // Must run before calculateTierLevel below, which reads the source recorded here.
                recordAdDisplaySource(adUnitId);

                // Uses the display-time revenue, with the same floor-price substitute as the
                // revenue callback for zero-revenue displays from the matched networks.
                double revenue = ad.getRevenue();
                if (revenue == 0) {
                    String sourceName = ad.getNetworkName();
                    if (sourceName != null &&
                            (sourceName.toLowerCase().contains("facebook") ||
                                    sourceName.toLowerCase().contains("meta") ||
                                    sourceName.toLowerCase().contains("audience network"))) {
                        double minPrice = getAdUnitMinPrice(adUnitId);
                        if (minPrice > 0) {
                            revenue = minPrice / 1000.0;
                        }
                    }
                }
                // Converts to × 1000 units; revenue 0.004 gives latestAdRevenue 4.0, which is also
                // added to the history. A zero revenue leaves the previous latest value in place.
                if (revenue > 0) {
                    latestAdRevenue = revenue * 1000;
                    addUserValueRecord(latestAdRevenue);
                    HwLogManager.i("HwAdsMain", "广告开始展示，保存最新广告价值: " + revenue + ", 转换后价值: " + latestAdRevenue);
                }

                // Compared in per-impression units, so a zero revenue marks the user low value
                // whenever the threshold is positive.
                isLowValueUser = checkIfLowValueUser(revenue);
                if (isLowValueUser) {
                    HwLogManager.i("HwAdsMain", "展示价值过低(" + revenue + ")，标记为低价值用户，仅请求兜底组");
                } else {
                    HwLogManager.i("HwAdsMain", "展示价值正常(" + revenue + ")，后续可请求其他层级");
                }

                // A low-value user's fallback display is reported without a tier level, like a
                // first-round display.
                boolean isLowerLevelAd = isLowValueUser && tier == 0;

                if (hwAdsMain.analyticsManager != null) {
                    if (!isFirstRequest && !isLowerLevelAd) {
                        int tierLevel = calculateTierLevel(adUnitId, tier);
                        final String content = "adType=adStart&adUnitId=" +adUnitId + "&adRevenue=" + revenue +
                                "&adNetworkName=" + ad.getNetworkName() + "&tier_level=" + tierLevel;

                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(content);
                    } else {
                        HwLogManager.i("HwAdsMain", "首轮广告展示，不记录层级信息");
                        // During the first round only a priced tier is remembered; the fallback's
                        // tier 0 never overwrites it.
                        if (tier > 0) {
                            lastShowTier = tier;
                            HwLogManager.i("HwAdsMain", "记录首轮基准层级: " + lastShowTier);
                        }
                        final String content = "adType=adStart&adUnitId=" +adUnitId + "&adRevenue=" + revenue + "&adNetworkName=" + ad.getNetworkName();
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(content);
                    }
                }

                if (tier > 0) {
                    lastShowTier = tier;
                }

                // Planning happens while this ad is showing; passing it as the showing ID keeps
                // the cleanup from destroying it.
                checkAdsAvailabilityAndRequest(tier, adUnitId, adUnitId);

                // Arms the one-time reward callback that onUserRewarded or onAdHidden sends,
                // whichever runs first.
                hwAdsMain.needSendReawardCallBack = true;
                if (hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onRewardedVideoStarted();
                }

                // The keep marker is spent once the kept ad has been shown.
                if (secondHighestCacheMap.containsKey(adUnitId)) {
                    secondHighestCacheMap.remove(adUnitId);
                    HwLogManager.i("HwAdsMain", "移除已展示的次高价缓存标记: " + adUnitId);
                }

                hwAdsMain.setLastShowAdTime();
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                HwLogManager.i("HwAdsMain", "激励广告关闭: " + adUnitId + ", 层级: " + tier);
                if (tier > 0) {
                    lastShowTier = tier;
                }

                if (hwAdsMain.needSendReawardCallBack) {
                    hwAdsMain.postRewardCloseCallBack(ad);
                    hwAdsMain.needSendReawardCallBack = false;
                }

                hwAdsMain.setLastShowAdTime();

                ensureFallbackAdAvailable();

                if (!isLowValueUser) {
                    if (tier > 0 && shouldReloadDisplayedAd(adUnitId, tier)) {
                        reloadDisplayedAd(adUnitId, tier);
                    }

                    // Emergency refill only when no round is running and no ad is ready; passing
                    // null as the showing ID lets a cleanup destroy the just-closed unit too,
                    // including a reload started just above.
                    if (!isRequestingNewAds) {
                        int readyAdsCount = getReadyAdsCount();
                        if (readyAdsCount < 1) {
                            HwLogManager.i("HwAdsMain", "广告关闭时发现缓存严重不足，紧急补充");
                            checkAdsAvailabilityAndRequest(tier, adUnitId, null);
                        }
                    }
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                HwLogManager.i("HwAdsMain", "激励广告加载失败: " + adUnitId + ", 错误: " + error.getMessage());
                if (adUnitId != null) {
                    rewardLoadedMap.put(adUnitId, false);
                }

                int maxRetry = getMaxRetryAttempts(adUnitId);
                Integer retryCount = retryAttemptMap.get(adUnitId);
                // Example: with a limit of 3, failures 1 to 3 retry after 2, 4 and 8 seconds; the
                // fourth calls handleMaxRetryReached, which drops the count.
                int attempt = retryCount != null ? retryCount + 1 : 1;

                // A negative count restarts at 1 rather than disabling the retry limit check.
                if (attempt < 0) {
                    attempt = 1;
                    HwLogManager.i("HwAdsMain", "重试次数异常，重置为1: " + adUnitId);
                }
                retryAttemptMap.put(adUnitId, attempt);

                HwLogManager.i("HwAdsMain", "广告加载失败重试: " + adUnitId +
                        ", 当前重试次数: " + attempt +
                        ", 最大重试次数: " + maxRetry +
                        ", 错误信息: " + error.getMessage());

                if (attempt <= maxRetry) {
                    long delay = calculateRetryDelay(attempt);
                    HwLogManager.i("HwAdsMain", "准备重试广告: " + adUnitId +
                            ", 第" + attempt + "次重试, 延迟" + delay + "ms");

                    scheduleAdRetry(adUnitId, delay);
                } else {
                    HwLogManager.i("HwAdsMain", "广告重试次数已达上限: " + adUnitId +
                            ", 重试次数: " + attempt +
                            ", 上限: " + maxRetry);
                    handleMaxRetryReached(adUnitId, error);
                }
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                HwLogManager.i("HwAdsMain", "激励广告加载成功: " + adUnitId +
                        ", 收入: " + ad.getRevenue() +
                        ", 网络: " + ad.getNetworkName());

                double revenue = ad.getRevenue();
                if (revenue == 0) {
                    String sourceName = ad.getNetworkName();
                    if (sourceName != null &&
                            (sourceName.toLowerCase().contains("facebook") ||
                                    sourceName.toLowerCase().contains("meta") ||
                                    sourceName.toLowerCase().contains("audience network"))) {
                        double minPrice = getAdUnitMinPrice(adUnitId);
                        if (minPrice > 0) {
                            revenue = minPrice / 1000.0;
                        }
                    }
                }
                rewardLoadedMap.put(adUnitId, true);
                rewardRevenueMap.put(adUnitId, revenue);

                // A success clears the failure count, so a later failure starts backoff again from
                // 2 seconds.
                retryAttemptMap.put(adUnitId, 0);

                if (hwAdsMain.analyticsManager != null) {
                    final String content = "adType=adLoaded&adUnitId=" + adUnitId + "&adNetworkName="+ ad.getNetworkName()+"&adRevenue=" + revenue;
                    hwAdsMain.analyticsManager.postAdjustAdRecordEvent(content);
                }

                if (hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onRewardedVideoLoadSuccess();
                }
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                HwLogManager.i("HwAdsMain", "激励广告奖励: " + adUnitId + ", 层级: " + tier);
                hwAdsMain.isRewardWatchSuccess = true;
                if (hwAdsMain.needSendReawardCallBack) {
                    hwAdsMain.postRewardCloseCallBack(ad);
                    hwAdsMain.needSendReawardCallBack = false;
                }
            }
        });

        // Entries are created before loadAd, so callbacks for this unit find all four maps filled.
        rewardAdMap.put(adUnitId, rewardedAd);
        rewardLoadedMap.put(adUnitId, false);
        rewardRevenueMap.put(adUnitId, 0.0);
        retryAttemptMap.put(adUnitId, 0);

        rewardedAd.loadAd();
    }

    /**
     * Requests the fallback when it has no instance, is not marked loaded, or the SDK says it is
     * not ready. For low-value users each such request also counts as a rotation, because the tier
     * request paths that count rotations return early for them.
     */
    public final void ensureFallbackAdAvailable() {
        boolean needsRequest = false;
        String requestReason = "";

        if (!rewardAdMap.containsKey(fallbackAdUnitId)) {
            needsRequest = true;
            requestReason = "兜底广告不存在";
        } else if (!Boolean.TRUE.equals(rewardLoadedMap.get(fallbackAdUnitId))) {
            needsRequest = true;
            requestReason = "兜底广告未加载";
        } else {
            MaxRewardedAd fallbackAd = rewardAdMap.get(fallbackAdUnitId);
            if (fallbackAd == null || !fallbackAd.isReady()) {
                needsRequest = true;
                requestReason = "兜底广告状态异常";
            }
        }

        if (needsRequest) {
            HwLogManager.i("HwAdsMain", requestReason + "，重新请求兜底广告: " + fallbackAdUnitId);
            hasFallbackAdRequested = false;
            createRewardedAd(fallbackAdUnitId, 0);
            hasFallbackAdRequested = true;

            if (isLowValueUser) {
                incrementAndTrackRequestRotation();
            }
        } else {
            HwLogManager.i("HwAdsMain", "兜底广告状态正常: " + fallbackAdUnitId);
        }
    }

    /**
     * Returns the supplement tier with the smallest floor strictly above the given one. Example:
     * floors 3, 6 and 9 with current 6 return the 9 tier; current 9 returns null. A tier with an
     * equal floor is never chosen.
     */
    public final PriceTier findHigherSupplementTier(PriceTier currentTier) {
        if (currentTier == null || supplementPriceTiers.isEmpty()) {
            return null;
        }

        double currentPrice = currentTier.getMinPrice();
        PriceTier higherTier = null;

        for (PriceTier tier : supplementPriceTiers) {
            if (tier.getMinPrice() > currentPrice) {
                if (higherTier == null || tier.getMinPrice() < higherTier.getMinPrice()) {
                    higherTier = tier;
                }
            }
        }

        if (higherTier != null) {
            HwLogManager.i("HwAdsMain", "找到更高价格的补充层级: " +
                    higherTier.getTier() + ", 价格: " + higherTier.getMinPrice() +
                    " (当前价格: " + currentPrice + ")");
        } else {
            HwLogManager.i("HwAdsMain", "未找到更高价格的补充层级 (当前价格: " + currentPrice + ")");
        }

        return higherTier;
    }

    /**
     * Searches regular tiers first; supplement tiers are searched only for numbers of 100 and up.
     * Returns null when nothing matches, which callers treat as nothing to request.
     */
    public final PriceTier findPriceTierByTierNumber(int tierNumber) {
        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() == tierNumber) {
                return tier;
            }
        }

        if (isSupplementTierNumber(tierNumber)) {
            for (PriceTier tier : supplementPriceTiers) {
                if (tier.getTier() == tierNumber) {
                    HwLogManager.i("HwAdsMain", "在补充层级中找到: tier=" + tierNumber + ", adUnitId=" + tier.getAdUnitId());
                    return tier;
                }
            }
        }
        return null;
    }

    /**
     * Maps a value in × 1000 units to a tier number. Example with tiers 1, 2 and 3 floored at 10,
     * 5 and 2: a value of 6 gives tier 2, 12 gives tier 1, 20 (above 1.5 × 10) gives tier 1, 1
     * gives tier 3, and 0 gives tier 1.
     */
    public final int findTierByUserValue(double userValue) {
        // No value means the highest-priced tier is tried first; with no tiers at all this is
        // getHighestTier's default of 1.
        if (userValue <= 0 || activePriceTiers.isEmpty()) {
            int tier = getHighestTier();
            HwLogManager.i("HwAdsMain", "无价值记录，返回最高层级: " + tier);
            return tier;
        }

        if (isValueBelowAllTiers(userValue)) {
            int tier = getLowestTier();
            HwLogManager.i("HwAdsMain", "价值低于所有层级(" + userValue + ")，返回最低层级: " + tier);
            return tier;
        }

        if (isValueAboveAllTiers(userValue)) {
            int tier = getHighestTier();
            HwLogManager.i("HwAdsMain", "价值高于所有层级(" + userValue + ")，返回最高层级: " + tier);
            return tier;
        }

        // Sorted on a copy, so the shared list is left untouched by this lookup.
        List<PriceTier> sortedTiers = new ArrayList<>(activePriceTiers);
        Collections.sort(sortedTiers, new Comparator<PriceTier>() {
            @Override
            public int compare(PriceTier o1, PriceTier o2) {
                return Integer.compare(o1.getTier(), o2.getTier());
            }
        });

        // Lower tier numbers are higher-priced; take the first tier whose floor the value reaches
        for (int i = 0; i < sortedTiers.size(); i++) {
            PriceTier currentTier = sortedTiers.get(i);

            if (userValue >= currentTier.getMinPrice()) {
                HwLogManager.i("HwAdsMain", "找到匹配层级: 用户价值=" + userValue +
                        ", 层级=" + currentTier.getTier() +
                        ", 最低价=" + currentTier.getMinPrice());
                return currentTier.getTier();
            }
        }

        int tier = getLowestTier();
        HwLogManager.i("HwAdsMain", "未找到匹配层级，返回最低层级: " + tier);
        return tier;
    }

    /**
     * Floor price per thousand impressions for a unit, used only to replace zero revenue; 0 for
     * the fallback or an unknown unit, which callers read as no substitute.
     */
    public final double getAdUnitMinPrice(String adUnitId) {
        if (adUnitId.equals(fallbackAdUnitId)) {
            return 0.0;
        }

        for (PriceTier tier : activePriceTiers) {
            if (tier.getAdUnitId().equals(adUnitId)) {
                return tier.getMinPrice();
            }
        }

        for (PriceTier tier : supplementPriceTiers) {
            if (tier.getAdUnitId().equals(adUnitId)) {
                return tier.getMinPrice();
            }
        }

        Log.w("HwAdsMain", "未找到广告单元对应的底价: " + adUnitId);
        return 0.0;
    }

    /**
     * Picks, among ads both marked loaded and ready, the one with the highest stored revenue; null
     * when none qualify or ads are removed. The search starts at -1.0, so an ad with revenue 0 can
     * still win; on equal revenue the first met in map iteration order is kept. The tier lookup
     * below only chooses the log line.
     */
    public String getBestRewardAdUnitId() {
        if (hasRemoveAds) {
            return null;
        }

        List<String> availableAdUnitIds = new ArrayList<>();

        for (Map.Entry<String, Boolean> entry : rewardLoadedMap.entrySet()) {
            String adUnitId = entry.getKey();
            Boolean isLoaded = entry.getValue();

            if (Boolean.TRUE.equals(isLoaded) && rewardAdMap.containsKey(adUnitId)) {
                MaxRewardedAd ad = rewardAdMap.get(adUnitId);
                if (ad != null && ad.isReady()) {
                    availableAdUnitIds.add(adUnitId);
                }
            }
        }

        if (availableAdUnitIds.isEmpty()) {
            Log.w("HwAdsMain", "没有可用的广告");
            return null;
        }

        if (availableAdUnitIds.size() == 1) {
            return availableAdUnitIds.get(0);
        }

        HwLogManager.i("HwAdsMain", "检测到 " + availableAdUnitIds.size() + " 个可用广告，开始比价");

        String bestAdUnitId = null;
        double maxRevenue = -1.0;

        for (String adUnitId : availableAdUnitIds) {
            Double revenueObj = rewardRevenueMap.get(adUnitId);
            double revenue = revenueObj != null ? revenueObj.doubleValue() : 0.0;

            HwLogManager.i("HwAdsMain", "比价检查广告: " + adUnitId + ", 收入: " + revenue);

            if (revenue > maxRevenue) {
                maxRevenue = revenue;
                bestAdUnitId = adUnitId;
            }
        }

        if (bestAdUnitId != null) {
            if (bestAdUnitId.equals(fallbackAdUnitId)) {
                HwLogManager.i("HwAdsMain", "比价结果 - 选择兜底广告: " + bestAdUnitId + ", 收入: " + maxRevenue);
            } else {
                for (PriceTier tier : activePriceTiers) {
                    if (tier.getAdUnitId().equals(bestAdUnitId)) {
                        HwLogManager.i("HwAdsMain", "比价结果 - 选择层级 " + tier.getTier() + " 广告: " + bestAdUnitId + ", 收入: " + maxRevenue);
                        break;
                    }
                }
            }
        } else {
            Log.w("HwAdsMain", "比价完成但未找到合适的广告");
        }

        return bestAdUnitId;
    }

    /**
     * Returns the latest round's target tier when one is recorded; the value-based tier computed
     * here applies only while that target is 0.
     */
    public final int getCurrentTargetTier() {
        double effectiveRevenue = 0.0;

        if (latestAdRevenue > 0) {
            effectiveRevenue = latestAdRevenue;
            HwLogManager.i("HwAdsMain", "使用最新广告价值计算目标层级: " + effectiveRevenue);
        } else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            effectiveRevenue = getCurrentUserValue();
            HwLogManager.i("HwAdsMain", "使用历史广告价值计算目标层级: " + effectiveRevenue);
        } else {
            HwLogManager.i("HwAdsMain", "无有效价值记录，使用默认值计算目标层级: 0.0");
        }

        int baseTier = findTierByUserValue(effectiveRevenue);
        if (currentRequestTargetTier > 0) {
            HwLogManager.i("HwAdsMain", "使用当前请求目标层级: " + currentRequestTargetTier);
            return currentRequestTargetTier;
        }

        return baseTier;
    }

    /**
     * Average of the stored history in × 1000 units: 0 when empty, the single value, or the mean
     * of the two, so [4.0, 6.0] gives 5.0.
     */
    public double getCurrentUserValue() {
        if (userValueHistory.isEmpty()) {
            return 0.0;
        } else if (userValueHistory.size() == 1) {
            return userValueHistory.get(0);
        } else {
            double sum = 0.0;
            for (double value : userValueHistory) {
                sum += value;
            }
            return sum / userValueHistory.size();
        }
    }

    // The highest tier is the one with the smallest tier number
    public final int getHighestTier() {
        // Starts at Integer.MAX_VALUE so any configured tier replaces it; with no tiers the result
        // falls back to 1.
        int highestTier = Integer.MAX_VALUE;
        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() < highestTier) {
                highestTier = tier.getTier();
            }
        }
        return highestTier == Integer.MAX_VALUE ? 1 : highestTier;
    }

    /**
     * Threshold in per-impression revenue taken from hwAdsMain's string setting; text that does
     * not parse as a number yields 0.001.
     */
    public final double getLowValueThreshold() {
        try {
            String thresholdStr = hwAdsMain.getLowValueThreshold();
            return Double.parseDouble(thresholdStr);
        } catch (NumberFormatException e) {
            Log.e("HwAdsMain", "解析低价值阈值失败，使用默认值0.001", e);
            return 0.001;
        }
    }

    // The lowest tier is the one with the largest tier number
    public final int getLowestTier() {
        // Starts at 1, so with no tiers, or only tier numbers below 1, the result is 1; with
        // getHighestTier's matching default, both neighbour checks are false on an empty list.
        int lowestTier = 1;
        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() > lowestTier) {
                lowestTier = tier.getTier();
            }
        }
        return lowestTier;
    }

    /**
     * Retry limit for a unit from hwAdsMain's per-unit setting, clamped to 0..6; an empty ID, a
     * missing hwAdsMain or any exception gives 6. A limit of 0 sends the first failure straight to
     * handleMaxRetryReached.
     */
    public final int getMaxRetryAttempts(String adUnitId) {
        try {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                HwLogManager.i("HwAdsMain", "广告ID为空，使用默认重试次数: 6");
                return 6;
            }

            if (hwAdsMain == null) {
                HwLogManager.i("HwAdsMain", "hwAdsMain为null，使用默认重试次数: 6");
                return 6;
            }

            int retryCount = hwAdsMain.getAdRetryFrequency(adUnitId);

            if (retryCount < 0) {
                HwLogManager.i("HwAdsMain", "服务端配置重试次数小于0，使用0: " + adUnitId);
                return 0;
            }
            if (retryCount > 6) {
                HwLogManager.i("HwAdsMain", "服务端配置重试次数过大，限制为6: " + adUnitId);
                return 6;
            }

            HwLogManager.i("HwAdsMain", "使用服务端配置重试次数: " + adUnitId + " -> " + retryCount);
            return retryCount;

        } catch (Exception e) {
            Log.i("HwAdsMain","获取重试次数时发生异常，使用默认值: " + adUnitId, e);
            return 6;
        }
    }

    /**
     * Counts ads marked loaded that the SDK also reports ready; onAdHidden uses it to detect an
     * empty pool.
     */
    public final int getReadyAdsCount() {
        int count = 0;

        for (Map.Entry<String, MaxRewardedAd> entry : rewardAdMap.entrySet()) {
            MaxRewardedAd ad = entry.getValue();
            String adUnitId = entry.getKey();
            if (ad != null && ad.isReady() && Boolean.TRUE.equals(rewardLoadedMap.get(adUnitId))) {
                count++;
            }
        }

        return count;
    }

    /**
     * Per-impression revenue from which a cleanup keeps the best other ready ad; text that does
     * not parse yields 0.01.
     */
    public final double getReserveSecondHighest() {
        try {
            String reserveSecondHighestStr = hwAdsMain.getReserveSecondHighest();
            return Double.parseDouble(reserveSecondHighestStr);
        } catch (NumberFormatException e) {
            Log.e("HwAdsMain", "解析保留次高价阈值失败，使用默认值0.01", e);
            return 0.01;
        }
    }

    // Returns the highest-revenue ready ad other than the excluded (currently shown) one
    public final String getSecondHighestRevenueAdUnitId(String excludeAdUnitId) {
        // Candidates are ready, loaded ads other than the excluded one; revenue missing from the
        // map counts as 0. A null exclude ID excludes nothing.
        List<Map.Entry<String, Double>> eligibleAdUnits = new ArrayList<>();

        try {
            for (Map.Entry<String, MaxRewardedAd> entry : rewardAdMap.entrySet()) {
                String adUnitId = entry.getKey();
                MaxRewardedAd ad = entry.getValue();

                if (adUnitId.equals(excludeAdUnitId)) {
                    HwLogManager.i("HwAdsMain", "排除当前展示的广告: " + adUnitId);
                    continue;
                }

                boolean isAvailable = false;
                if (ad != null && ad.isReady()) {
                    Boolean loaded = rewardLoadedMap.get(adUnitId);
                    if (Boolean.TRUE.equals(loaded)) {
                        isAvailable = true;
                    }
                }

                if (isAvailable) {
                    Double revenueObj = rewardRevenueMap.get(adUnitId);
                    double revenue = revenueObj != null ? revenueObj.doubleValue() : 0.0;
                    eligibleAdUnits.add(new AbstractMap.SimpleEntry<>(adUnitId, revenue));
                }
            }

            HwLogManager.i("HwAdsMain", "找到 " + eligibleAdUnits.size() + " 个候选广告进行最高价排序");

            if (eligibleAdUnits.isEmpty()) {
                HwLogManager.i("HwAdsMain", "无候选广告，无法确定最高价");
                return null;
            }

            // Sorted by revenue, highest first, so the first entry wins; revenues 0.003, 0.008 and
            // 0.005 give the 0.008 unit. Any exception returns null, and the cleanup then keeps
            // nothing extra.
            Collections.sort(eligibleAdUnits, new Comparator<Map.Entry<String, Double>>() {
                @Override
                public int compare(Map.Entry<String, Double> ad1, Map.Entry<String, Double> ad2) {
                    return Double.compare(ad2.getValue(), ad1.getValue());
                }
            });

            return eligibleAdUnits.get(0).getKey();
        } catch (Exception e) {
            Log.e("HwAdsMain", "getSecondHighestRevenueAdUnitId 发生异常", e);
            return null;
        }
    }

    /**
     * Final failure: only the fallback unit tells the app listener that loading failed. The retry
     * entry is removed so a later reload counts from 1 again, while the instance stays in the pool
     * with its loaded flag false.
     */
    public final void handleMaxRetryReached(String adUnitId, MaxError error) {
        try {
            if (adUnitId != null && adUnitId.equals(fallbackAdUnitId)) {
                Log.e("HwAdsMain", "兜底广告重试失败，通知监听器: " + adUnitId);

                if (hwAdsMain != null && hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onRewardedVideoLoadFailure();
                }
            }

            if (adUnitId != null) {
                retryAttemptMap.remove(adUnitId);
            }

            HwLogManager.i("HwAdsMain", "广告加载最终失败处理完成: " + adUnitId);
        } catch (Exception e) {
            Log.e("HwAdsMain", "处理最大重试次数时发生异常: " + adUnitId, e);
        }
    }

    /**
     * True when any planned unit was also in the last requested set; false when either list is
     * empty, so the first cleanup never uses supplement tiers.
     */
    public final boolean hasAdUnitIdOverlap(List<String> currentAdUnitIds) {
        if (lastRequestedAdUnitIds.isEmpty() || currentAdUnitIds.isEmpty()) {
            return false;
        }

        for (String adUnitId : currentAdUnitIds) {
            if (lastRequestedAdUnitIds.contains(adUnitId)) {
                HwLogManager.i("HwAdsMain", "检测到广告ID重合: " + adUnitId);
                return true;
            }
        }

        return false;
    }

    /**
     * Increments and persists the round counter; the analytics report is skipped when no analytics
     * manager is set, but the count is still stored.
     */
    public final void incrementAndTrackRequestRotation() {
        requestRotationCount++;

        pref.edit().putInt("request_rotation_count", requestRotationCount).apply();

        if (hwAdsMain.analyticsManager != null) {
            final String content = "adType=requestRotationCount&request_rotation=" + requestRotationCount;
            hwAdsMain.analyticsManager.postAdjustAdRecordEvent(content);
            HwLogManager.i("HwAdsMain", "记录广告请求轮转: " + requestRotationCount);
        }
    }

    /**
     * Entry point for the first load: the first round starts with the fallback unit alone and
     * counts one rotation; otherwise tier requests go out at once, and requestAdsBasedOnUserValue
     * requests the fallback as well.
     */
    public void initializeAdRequest() {
        if (hasRemoveAds) {
            HwLogManager.i("HwAdsMain", "用户已购买去广告，跳过广告初始化");
            return;
        }

        if (isFirstRequest) {
            incrementAndTrackRequestRotation();

            HwLogManager.i("HwAdsMain", "首次请求，加载兜底广告: " + fallbackAdUnitId);
            createRewardedAd(fallbackAdUnitId, 0);
            hasFallbackAdRequested = true;
        } else {
            HwLogManager.i("HwAdsMain", "非首次请求，根据历史价值请求广告");
            requestAdsBasedOnUserValue();
        }
    }

    /**
     * True for the target itself or a neighbour inside the configured range. Example with tiers 1
     * to 3: target 1 accepts ads of tiers 1 and 2 but not 3, and target 3 accepts 2 and 3.
     */
    public final boolean isAdInTargetTierRange(int adTier, int targetTier) {
        if (adTier == targetTier) {
            HwLogManager.i("HwAdsMain", "广告属于目标层级: " + adTier);
            return true;
        }

        if (adTier == targetTier + 1 && targetTier < getLowestTier()) {
            HwLogManager.i("HwAdsMain", "广告属于目标层级+1: " + adTier + " (目标: " + targetTier + ")");
            return true;
        }

        if (adTier == targetTier - 1 && targetTier > getHighestTier()) {
            HwLogManager.i("HwAdsMain", "广告属于目标层级-1: " + adTier + " (目标: " + targetTier + ")");
            return true;
        }

        HwLogManager.i("HwAdsMain", "广告不在目标层级范围内: " +
                "广告层级=" + adTier +
                ", 目标层级=" + targetTier +
                " (范围: " + Math.max(targetTier - 1, getHighestTier()) +
                " - " + Math.min(targetTier + 1, getLowestTier()) + ")");
        return false;
    }

    /**
     * Same availability test as getBestRewardAdUnitId, returning on the first ad found.
     */
    public boolean isAnyRewardAdLoaded() {
        if (hasRemoveAds) {
            return false;
        }

        for (Map.Entry<String, Boolean> entry : rewardLoadedMap.entrySet()) {
            Boolean isLoaded = entry.getValue();
            if (Boolean.TRUE.equals(isLoaded)) {
                String adUnitId = entry.getKey();
                MaxRewardedAd ad = rewardAdMap.get(adUnitId);
                if (ad != null && ad.isReady()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares calendar year and day of year in the default time zone; 23:59 and 00:01 the next
     * day count as different days although only two minutes apart.
     */
    public final boolean isNewDay(long lastResetTime, long currentTime) {
        Calendar lastCal = Calendar.getInstance();
        lastCal.setTimeInMillis(lastResetTime);

        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(currentTime);

        return lastCal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR) ||
                lastCal.get(Calendar.DAY_OF_YEAR) != currentCal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Matches the +100 offset added in parseSupplementLevels; any number of 100 or above passes,
     * whichever list it came from.
     */
    public final boolean isSupplementTierNumber(int tierNumber) {
        return tierNumber >= 100;
    }

    /**
     * The top floor is taken from the smallest tier number, not the largest floor, and a value
     * must exceed 1.5 times it; a top floor of 10 makes values above 15 count as above all tiers.
     */
    public final boolean isValueAboveAllTiers(double userValue) {
        if (activePriceTiers.isEmpty() || userValue <= 0) {
            return false;
        }

        double highestMinPrice = 0.0;
        int highestTier = Integer.MAX_VALUE;

        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() < highestTier) {
                highestTier = tier.getTier();
                highestMinPrice = tier.getMinPrice();
            }
        }

        return userValue > highestMinPrice * 1.5;
    }

    /**
     * Uses the smallest floor in the list; an empty list or a non-positive value counts as below,
     * which makes the request paths ask for tier N alone.
     */
    public final boolean isValueBelowAllTiers(double userValue) {
        if (activePriceTiers.isEmpty() || userValue <= 0) {
            return true;
        }

        double lowestMinPrice = Double.MAX_VALUE;

        for (PriceTier tier : activePriceTiers) {
            if (tier.getMinPrice() < lowestMinPrice) {
                lowestMinPrice = tier.getMinPrice();
            }
        }

        return userValue < lowestMinPrice;
    }

    /**
     * Reads the comma-separated history written by saveUserValueToPrefs; an entry that does not
     * parse is skipped and the others are kept.
     */
    public final void loadUserValueFromPrefs() {
        userValueHistory.clear();

        String savedValue = pref.getString("reward_user_value", "");
        if (!savedValue.isEmpty()) {
            String[] values = savedValue.split(",");
            for (int i = 0; i < values.length; i++) {
                try {
                    double value = Double.parseDouble(values[i]);
                    userValueHistory.add(value);
                } catch (NumberFormatException e) {
                    Log.e("HwAdsMain", "解析用户价值失败", e);
                }
            }
        }

        HwLogManager.i("HwAdsMain", "从本地加载用户价值历史: " + userValueHistory.size() + " 条记录");
    }

    /**
     * Reads hwAdsMain's supplement setting as a JSON array of objects with ad_unit_id, min_price
     * and tier.
     */
    public final void parseSupplementLevels() {
        supplementPriceTiers.clear();

        String supplementLevelsStr = hwAdsMain.getSupplementLevels();
        if (supplementLevelsStr == null || supplementLevelsStr.trim().isEmpty()) {
            HwLogManager.i("HwAdsMain", "补充层级配置为空");
            return;
        }

        try {
            // A malformed entry stops parsing with the entries read so far kept, and the sort
            // below is then skipped.
            JSONArray jsonArray = new JSONArray(supplementLevelsStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String adUnitId = obj.getString("ad_unit_id");
                double minPrice = obj.getDouble("min_price");
                int originalTier = obj.getInt("tier");
                // Supplement tiers are offset by 100 to keep them apart from regular tiers
                int modifiedTier = originalTier + 100;
                // Example: an entry with tier 2 and min_price 6.0 is stored as tier 102 with floor
                // 6.0.
                supplementPriceTiers.add(new PriceTier(adUnitId, minPrice, modifiedTier));
            }

            // Kept in tier-number order; the price-based selectors scan every entry, so this order
            // affects only ties and logs.
            Collections.sort(supplementPriceTiers, new Comparator<PriceTier>() {
                @Override
                public int compare(PriceTier o1, PriceTier o2) {
                    return Integer.compare(o1.getTier(), o2.getTier());
                }
            });

            HwLogManager.i("HwAdsMain", "解析补充层级配置成功，共 " + supplementPriceTiers.size() + " 个层级");
            for (PriceTier tier : supplementPriceTiers) {
                HwLogManager.i("HwAdsMain", "补充层级: " + tier.getTier() + ", ID: " + tier.getAdUnitId() + ", 价格: " + tier.getMinPrice());
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "解析补充层级配置失败", e);
        }
    }

    /**
     * The kept-ad marker is checked before supplement membership, so a supplement unit kept during
     * a cleanup is recorded as "cached_second_highest".
     */
    public final void recordAdDisplaySource(String adUnitId) {
        if (secondHighestCacheMap.containsKey(adUnitId) &&
                Boolean.TRUE.equals(secondHighestCacheMap.get(adUnitId))) {
            displayedAdSource = "cached_second_highest";
            HwLogManager.i("HwAdsMain", "记录展示广告来源: 次高价缓存");
            return;
        }

        for (PriceTier tier : supplementPriceTiers) {
            if (tier.getAdUnitId().equals(adUnitId)) {
                displayedAdSource = "supplement";
                HwLogManager.i("HwAdsMain", "记录展示广告来源: 补充层级");
                return;
            }
        }

        displayedAdSource = "normal";
        HwLogManager.i("HwAdsMain", "记录展示广告来源: 正常层级");
    }

    /**
     * Clearing the loaded flag first lets createRewardedAd reach its reload branch instead of
     * skipping a loaded unit; the existing instance and its listeners are reused.
     */
    public final void reloadDisplayedAd(String adUnitId, int tier) {
        HwLogManager.i("HwAdsMain", "重新加载刚展示完的广告: " + adUnitId + ", 层级: " + tier);
        rewardLoadedMap.put(adUnitId, false);
        createRewardedAd(adUnitId, tier);
    }

    /**
     * Requests target tier N and its neighbours without destroying anything; unlike the cleanup
     * path it never uses supplement tiers and does not update lastRequestedAdUnitIds.
     */
    public final void requestAdsBasedOnUserValue() {
        if (hasRemoveAds) {
            return;
        }

        if (isLowValueUser) {
            HwLogManager.i("HwAdsMain", "低价值用户，只请求兜底广告");
            ensureFallbackAdAvailable();
            return;
        }

        // The fallback is checked first, so it is requested even when no priced tier matches.
        ensureFallbackAdAvailable();

        double effectiveRevenue = 0.0;

        if (latestAdRevenue > 0) {
            effectiveRevenue = latestAdRevenue;
            HwLogManager.i("HwAdsMain", "使用最新广告价值: " + effectiveRevenue);
        } else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            effectiveRevenue = getCurrentUserValue();
            HwLogManager.i("HwAdsMain", "当天二次启动，使用历史广告价值: " + effectiveRevenue);
        } else {
            HwLogManager.i("HwAdsMain", "无有效价值记录，使用默认值: 0.0");
        }

        int targetTier = findTierByUserValue(effectiveRevenue);

        currentRequestTargetTier = targetTier;

        HwLogManager.i("HwAdsMain", "根据用户价值请求广告 - 当前价值: " + effectiveRevenue +
                ", 目标层级: " + targetTier + ", 上次展示层级: " + lastShowTier);

        incrementAndTrackRequestRotation();

        List<Integer> tiersToRequest = new ArrayList<>();
        tiersToRequest.add(targetTier);

        boolean isBelowAllTiers = isValueBelowAllTiers(effectiveRevenue);

        if (isBelowAllTiers) {
            HwLogManager.i("HwAdsMain", "低价值情况(" + effectiveRevenue + ")，只请求最低层级: " + targetTier);
        } else {
            // N+1 is added without a loaded check; the loop below skips any unit that is already
            // loaded.
            if (targetTier < getLowestTier()) {
                int nextTier = targetTier + 1;
                tiersToRequest.add(nextTier);
                HwLogManager.i("HwAdsMain", "添加N+1层请求: " + nextTier);
            }

            if (targetTier > getHighestTier()) {
                int lowerTier = targetTier - 1;
                tiersToRequest.add(lowerTier);
                HwLogManager.i("HwAdsMain", "添加N-1层请求: " + lowerTier);
            }
        }

        for (Integer tier : tiersToRequest) {
            PriceTier priceTier = findPriceTierByTierNumber(tier);

            if (priceTier != null) {
                if (rewardAdMap.containsKey(priceTier.getAdUnitId()) &&
                        Boolean.TRUE.equals(rewardLoadedMap.get(priceTier.getAdUnitId()))) {
                    HwLogManager.i("HwAdsMain", "层级 " + tier + " 广告已缓存: " + priceTier.getAdUnitId());
                } else {
                    HwLogManager.i("HwAdsMain", "请求层级 " + tier + " 广告: " + priceTier.getAdUnitId());
                    createRewardedAd(priceTier.getAdUnitId(), tier);
                }
            }
        }
    }

    /**
     * Writes the history as "4.0,6.0" for two values or an empty string for none, and stamps the
     * current time in the same edit, which checkAndResetUserValue reads as the last reset day.
     */
    public final void saveUserValueToPrefs() {
        StringBuilder sb = new StringBuilder();
        for (Double value : userValueHistory) {
            if (value != null) {
                sb.append(value).append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        pref.edit()
                .putString("reward_user_value", sb.toString())
                .putLong("last_value_reset_date", System.currentTimeMillis())
                .apply();
    }

    /**
     * Schedules one reload of the unit's existing instance; when it runs it rechecks and does
     * nothing if ads were removed, the instance is gone or it has loaded meanwhile.
     */
    public final void scheduleAdRetry(final String adUnitId, long delayMillis) {
        try {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                HwLogManager.i("HwAdsMain", "重试调度: 广告ID为空");
                return;
            }

            // A negative delay becomes 1000 ms and anything over 300000 ms (five minutes) becomes
            // 300000; calculateRetryDelay itself never exceeds 64000.
            if (delayMillis < 0) {
                delayMillis = 1000;
            } else if (delayMillis > 300000) {
                delayMillis = 300000;
            }

            // The no-argument Handler binds to the calling thread's Looper; on a thread without
            // one the constructor throws and the catch below reloads immediately instead.
            Handler handler = new Handler();
            Runnable retryRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (hasRemoveAds) {
                            HwLogManager.i("HwAdsMain", "用户已购买去广告，取消重试: " + adUnitId);
                            return;
                        }

                        MaxRewardedAd ad = rewardAdMap.get(adUnitId);
                        if (ad != null) {
                            Boolean currentlyLoaded = rewardLoadedMap.get(adUnitId);
                            if (!Boolean.TRUE.equals(currentlyLoaded)) {
                                HwLogManager.i("HwAdsMain", "执行延迟重试: " + adUnitId);
                                ad.loadAd();
                            } else {
                                HwLogManager.i("HwAdsMain", "广告已加载成功，取消重试: " + adUnitId);
                            }
                        } else {
                            HwLogManager.i("HwAdsMain", "广告实例不存在，取消重试: " + adUnitId);
                        }
                    } catch (Exception e) {
                        Log.e("HwAdsMain", "执行延迟重试时发生异常: " + adUnitId, e);
                    }
                }
            };

            handler.postDelayed(retryRunnable, delayMillis);

        } catch (Exception e) {
            Log.e("HwAdsMain", "调度延迟重试时发生异常: " + adUnitId, e);

            try {
                MaxRewardedAd ad = rewardAdMap.get(adUnitId);
                if (ad != null) {
                    ad.loadAd();
                }
            } catch (Exception ex) {
                Log.e("HwAdsMain", "立即重试也失败: " + adUnitId, ex);
            }
        }
    }

    /**
     * Example: floors 3, 6 and 9 with a target of 7 pick 6 (difference 1), a target of 6 picks 6,
     * and a target of 2 returns null. On equal differences the first tier in list order is kept.
     */
    public final PriceTier selectSupplementTierByPrice(double targetPrice) {
        if (supplementPriceTiers.isEmpty()) {
            HwLogManager.i("HwAdsMain", "补充层级配置为空，无法选择补充层级");
            return null;
        }

        PriceTier bestTier = null;
        double minDifference = Double.MAX_VALUE;

        // Closest floor price not above the target price
        for (PriceTier tier : supplementPriceTiers) {

            if (tier.getMinPrice() <= targetPrice) {
                double difference = targetPrice - tier.getMinPrice();
                if (difference < minDifference) {
                    minDifference = difference;
                    bestTier = tier;
                }
            }
        }

        if (bestTier != null) {
            HwLogManager.i("HwAdsMain", "选择补充层级: 层级=" + bestTier.getTier() +
                    ", 价格=" + bestTier.getMinPrice() +
                    ", 目标价格=" + targetPrice);
        } else {
            HwLogManager.i("HwAdsMain", "未找到合适的补充层级，目标价格: " + targetPrice);
        }

        return bestTier;
    }

    /**
     * Replaces the regular tiers with the given ones sorted by tier number; until this is called,
     * tier lookups find nothing and only the fallback unit is requested.
     */
    public void setPriceTiers(List<PriceTier> tiers) {
        activePriceTiers.clear();
        activePriceTiers.addAll(tiers);

        Collections.sort(activePriceTiers, new Comparator<PriceTier>() {
            @Override
            public int compare(PriceTier o1, PriceTier o2) {
                return Integer.compare(o1.getTier(), o2.getTier());
            }
        });

        HwLogManager.i("HwAdsMain", "设置价格层级: " + activePriceTiers.size() + " 个层级");
    }

    /**
     * Turning removal on destroys the whole pool; turning it off only clears the flag, and ads
     * load again on the next request call.
     */
    public void setRemoveAdsStatus(boolean hasRemoveAds) {
        this.hasRemoveAds = hasRemoveAds;

        if (hasRemoveAds) {
            HwLogManager.i("HwAdsMain", "用户已购买去广告，将不再加载广告");
            clearAllRewardAds();
        }
    }

    /**
     * Decides whether a closed ad's unit is loaded again: always for the fallback, never for
     * supplement tiers, and for priced tiers only within one tier of the current target.
     */
    public final boolean shouldReloadDisplayedAd(String displayedAdUnitId, int displayedTier) {
        if (displayedTier == 0) {
            HwLogManager.i("HwAdsMain", "兜底广告总是重新加载: " + displayedAdUnitId);
            return true;
        }

        if (isSupplementTierNumber(displayedTier)) {
            HwLogManager.i("HwAdsMain", "补充层级广告不重新加载: " + displayedAdUnitId + ", 层级: " + displayedTier);
            return false;
        }

        // Uses the latest round's target when one is set, so a tier shown from an older round can
        // fall out of range.
        int targetTier = getCurrentTargetTier();

        if (isAdInTargetTierRange(displayedTier, targetTier)) {
            HwLogManager.i("HwAdsMain", "展示的广告属于目标层级范围，重新加载: " + displayedAdUnitId +
                    ", 展示层级: " + displayedTier +
                    ", 目标层级: " + targetTier);
            return true;
        }

        HwLogManager.i("HwAdsMain", "展示的广告不在目标层级范围，不重新加载: " + displayedAdUnitId +
                ", 展示层级: " + displayedTier +
                ", 目标层级: " + targetTier);
        return false;
    }

    /**
     * True when the shown ad's per-impression revenue reaches the reserve threshold, inclusive;
     * with 0.01 a display of 0.01 keeps a second ad but 0.009 does not.
     */
    public final boolean shouldReserveSecondHighest(double displayPrice) {
        double pricingThreshold = getReserveSecondHighest();

        boolean shouldReserve = displayPrice >= pricingThreshold;

        HwLogManager.i("HwAdsMain", "Firebase AB测试B组 - 展示价格: " + displayPrice +
                ", 阈值: " + pricingThreshold +
                ", 是否保留次高价: " + shouldReserve);

        return shouldReserve;
    }

    /**
     * Shows the best available ad and returns whether a show was started; false when ads are
     * removed, nothing is ready, or the call comes off the main thread with no activity.
     */
    public boolean showBestRewardAd(final String placement) {
        if (hasRemoveAds) {
            return false;
        }

        String bestAdUnitId = getBestRewardAdUnitId();

        if (bestAdUnitId == null) {
            Log.w("HwAdsMain", "没有可用的广告可展示");
            return false;
        }

        final MaxRewardedAd ad = rewardAdMap.get(bestAdUnitId);
        if (ad != null && ad.isReady()) {
            HwLogManager.i("HwAdsMain", "展示广告: " + bestAdUnitId + ", 标签: " + placement);
            // Off the main thread the show needs the activity to post it; without one nothing is shown.
            if (Looper.myLooper() != Looper.getMainLooper() && (hwAdsMain == null || hwAdsMain.mActivity == null)) {
                return false;
            }
            // Marked not loaded before showing, so the same unit is not picked again while it
            // plays; the listeners reload it later.
            rewardLoadedMap.put(bestAdUnitId, false);

            // showAd runs on the main thread; from other threads it is posted to the activity's UI
            // thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ad.showAd(placement, hwAdsMain.mActivity);
            } else {
                hwAdsMain.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ad.showAd(placement, hwAdsMain.mActivity);
                    }
                });
            }
            return true;
        }

        return false;
    }
}
