/*
 * Keeps a pool of AppLovin MAX interstitial ads keyed by ad unit ID: a fallback unit plus price
 * tiers chosen from the user's recent ad value, and at show time it picks the loaded, ready ad
 * with the highest recorded revenue. Four concurrent maps (instance, loaded flag, revenue, retry
 * count) are kept in step per unit, so entries are added and removed in all four together. Display
 * callbacks feed revenue back into latestAdRevenue and a two-entry history persisted in
 * SharedPreferences; findTierByUserValue maps that value to the N-1/N/N+1 tier set requested after
 * each show. When the host's A/B group is "b", tiers come from a supplement list numbered from 200
 * upward, and the best remaining ad can be kept in cache. The constructor only reads prefs and
 * supplement config, so setPriceTiers must run before any lookup can return a real tier rather
 * than the empty-list defaults.
 */
package com.hw.hwadssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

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

/**
 * 高级插屏广告管理器
 * 按用户价值分层请求插屏广告，并在展示时比价选择收益最高的广告
 */
public class HwAdvancedInterstitialAdManager {
    /**
     * One log tag for every message here, whether it goes through Log or HwLogManager.
     */
    private static final String TAG = "HwAdsMain";

    // 广告存储结构
    public final Map<String, MaxInterstitialAd> interstitialAdMap = new ConcurrentHashMap<>();
    /**
     * Raw revenue the SDK reports for each unit, before the ×1000 scaling used for tier prices. It
     * is 0.0 on creation and is overwritten on load and on paid revenue.
     * getBestInterstitialAdUnitId compares these values.
     */
    public final Map<String, Double> interstitialRevenueMap = new ConcurrentHashMap<>(); // 存储每个广告的收入
    /**
     * A unit counts as usable only when this is TRUE and its instance also reports isReady(). The
     * flag goes false on creation, on load failure, on reload and the moment the ad is handed to
     * showAd.
     */
    public final Map<String, Boolean> interstitialLoadedMap = new ConcurrentHashMap<>(); // 记录广告是否已加载
    /**
     * Failures since the last successful load. It is reset to 0 on creation and on load, and
     * removed once the retry limit is reached, so the next failure counts from 1 again.
     */
    public final Map<String, Integer> retryAttemptMap = new ConcurrentHashMap<>(); // 记录重试次数

    /**
     * Kept sorted by ascending tier number in setPriceTiers. getHighestTier treats the smallest
     * number as the highest-priced tier, and findTierByUserValue relies on that order.
     */
    public List<PriceTier> activePriceTiers = new ArrayList<>(); // 活跃的插屏广告层级
    /**
     * At most two values, each revenue × 1000, oldest first. Stored as a comma-joined string under
     * interstitial_user_value and averaged by getCurrentUserValue.
     */
    public List<Double> userValueHistory = new ArrayList<>(); // 插屏广告用户价值历史记录

    /**
     * Last shown regular tier number; 0 means nothing tiered has been shown yet. Overwritten with
     * the remapped target tier by clearNonFallbackAdsAndRequestNew.
     */
    public int lastShowTier = 0; // 上次展示的广告层级
    public String fallbackAdUnitId; // 兜底广告单元ID
    public HwAdsMain hwAdsMain;
    /**
     * While true, the fallback unit is loaded first, and display events are reported without a
     * tier_level. It is cleared once the first fallback show completes or fails to display.
     */
    public boolean isFirstRequest = true; // 标记是否为首次请求
    public boolean hasFallbackAdRequested = false; // 标记是否已请求兜底广告

    public boolean hasRemoveAds = false; // 是否已购买去广告

    // Firebase AB测试相关字段
    public String firebaseAbTestGroup = "a"; // 存储Firebase AB测试组值
    /**
     * Read from prefs once in the constructor, before the stored flag is flipped to false, so it
     * stays true for the whole session that is the day's first launch.
     */
    public boolean isFirstLaunchToday = true; // SharePreference中存储是否是当天首次启动应用

    // B组策略相关变量
    public double latestAdRevenue = 0.0; // 存储最新的广告收入值（千次收益）
    /**
     * Prices are per-thousand values, like activePriceTiers. Tier numbers are the configured tier
     * plus 200, which is how isSupplementTierNumber tells them apart.
     */
    public List<PriceTier> supplementPriceTiers = new ArrayList<>(); // 插屏补充层级列表
    /**
     * Rewritten only by clearNonFallbackAdsAndRequestNew, with the unit IDs of the tiers it
     * decided to request.
     */
    public List<String> lastRequestedAdUnitIds = new ArrayList<>(); // 保存上次请求的插屏广告ID列表

    // 广告来源跟踪相关字段
    public String displayedAdSource = "normal"; // 记录当前展示的插屏广告来源：normal, supplement, cached_second_highest

    // 插屏管理器的独立配置
    public SharedPreferences pref;

    // 缓存次高价广告ID
    public final Map<String, Boolean> secondHighestCacheMap = new ConcurrentHashMap<>();

    // 请求轮转计数和当前目标层级
    public int requestRotationCount = 0; // 记录请求轮转的次数
    /**
     * Target tier of the latest request round; 0 means none yet. calculateTierLevel and
     * getCurrentTargetTier use it only when it is positive.
     */
    public int currentRequestTargetTier = 0; // 当前正在请求的目标层级

    // 插屏点击记录
    public final Set<String> clickedAdIds = new HashSet<>();

    /**
     * When true, only the fallback unit is kept loaded and no tiered requests are made. It is
     * recomputed on every display from that ad's raw revenue.
     */
    public boolean isLowValueUser = false; // 是否为插屏低价值用户
    /**
     * Guards checkAdsAvailabilityAndRequest against re-entry. It is set before the work and
     * cleared in finally, and onAdHidden reads it before starting an emergency refill.
     */
    public volatile boolean isRequestingNewAds = false;

    /**
     * The order of steps matters: history is loaded, then the day check may wipe it and reset the
     * first-launch flag, and only then is that flag read.
     */
    public HwAdvancedInterstitialAdManager(HwAdsMain hwAdsMain, Context context, String fallbackAdUnitId) {
        this.hwAdsMain = hwAdsMain;
        this.fallbackAdUnitId = fallbackAdUnitId;

        // A separate prefs file, so the interstitial history, rotation count and flags do not mix
        // with other managers.
        this.pref = context.getSharedPreferences("HwAdvancedInterAdManager", Context.MODE_PRIVATE);
        this.requestRotationCount = pref.getInt("request_rotation_count_inter", 0);

        loadUserValueFromPrefs(); // 从SP加载数据（访问持久化状态变量）
        // Runs after loading, so a new day wipes the history just read. It also writes
        // is_first_launch_today_inter back to true, which is why that flag is read only
        // afterwards.
        boolean isNewDay = checkAndResetUserValue();
        isFirstLaunchToday = pref.getBoolean("is_first_launch_today_inter", true);

        // 根据历史数据判断用户是否为低价值用户
        // 只有在非新的一天且有历史记录时才判断为低价值用户
        if (isNewDay || userValueHistory.isEmpty()) {
            // A new day or an empty history never starts as low value, so the first round still
            // requests tiers.
            isLowValueUser = false; // 初始化为正常用户
            HwLogManager.i(TAG, "初始化插屏用户状态为正常用户 (新的一天: " + isNewDay + ", 无历史记录: " + userValueHistory.isEmpty() + ")");
        } else {
            // 不是新的一天且有历史记录，根据历史价值判断用户状态
            double historicalValue = getCurrentUserValue() / 1000.0; // 转换为原始值进行比较
            isLowValueUser = checkIfLowValueUser(historicalValue);
            HwLogManager.i(TAG, "根据历史价值初始化插屏用户状态: " + (isLowValueUser ? "低价值" : "正常") + ", 历史价值: " + historicalValue);
        }

        // The stored flag is cleared at once, but the field keeps true for this session. So only
        // the next launch on the same day sees false.
        if (isFirstLaunchToday) {
            // 标记当天已启动过
            pref.edit().putBoolean("is_first_launch_today_inter", false).apply();
            Log.i(TAG, "插屏管理器：当天首次启动应用");
        } else {
            Log.i(TAG, "插屏管理器：当天二次启动应用");
        }

        // 获取Firebase AB测试值
        firebaseAbTestGroup = hwAdsMain.getFirebaseABValue();
        Log.i(TAG, "插屏管理器启动应用Firebase AB测试值是" + firebaseAbTestGroup);

        // 解析插屏补充层级配置
        parseSupplementLevels();

        // 根据是否为新的一天设置首次请求状态
        // 新的一天或从未使用过时视为首次请求
        this.isFirstRequest = userValueHistory.isEmpty() || isNewDay || isFirstLaunchToday;

        // isFirstRequest is true on a new day, on the day's first launch or with no history. Since
        // a new day also resets the first-launch flag, it is false only on a later same-day launch
        // that has stored history.
        HwLogManager.i(TAG, "初始化插屏广告管理器 - 历史记录数: " + userValueHistory.size() + ", 是否新的一天: " + isNewDay + ", 是否为首次请求: " + this.isFirstRequest);
    }

    /**
     * 添加用户价值记录，只保留最近两次
     * @param value 新的用户价值记录
     */
    public final void addUserValueRecord(double value) {
        // Zero or negative values are dropped, so shows with no reported revenue never dilute the
        // average.
        if (value <= 0) return;

        // 最多只保留两条记录，满了就移除最早的一条
        if (userValueHistory.size() >= 2) {
            // Keeps a two-slot FIFO. Example: [1.2, 2.0] plus 3.0 becomes [2.0, 3.0], and the
            // average moves from 1.6 to 2.5.
            userValueHistory.remove(0);
        }
        userValueHistory.add(value);
        // Saving also stamps last_interstitial_value_reset_date with the current time, so the next
        // day check is measured from the last recorded value.
        saveUserValueToPrefs();

        HwLogManager.i(TAG, "插屏添加用户价值记录: " + value + ", 最近两次均值: " + getCurrentUserValue());
    }

    /**
     * 计算指数退避重试延迟
     * @param retryCount 当前重试次数
     * @return 延迟时间（毫秒）
     */
    public final long calculateRetryDelay(int retryCount) {
        // 确保重试次数在合理范围内
        if (retryCount <= 0) {
            // Counts are clamped to 1..10 before the exponent is taken, so zero or negative counts
            // still wait 2 seconds.
            retryCount = 1;
        } else if (retryCount > 10) {
            // 防止重试次数过大导致的问题，最大按10次计算
            retryCount = 10;
        }

        try {
            // 指数退避：2^n 秒，n 最大取6（2→4→8→16→32→64秒）
            long delay = (long) Math.pow(2, Math.min(6, retryCount));
            return TimeUnit.SECONDS.toMillis(delay);
        } catch (Exception e) {
            // 异常情况下使用默认延迟
            Log.i(TAG, "计算插屏重试延迟时发生异常，使用默认延迟", e);
            return TimeUnit.SECONDS.toMillis(5); // 发生异常时使用5秒作为默认延迟
        }
    }

    /**
     * 根据广告单元ID和广告源动态计算层级值
     * 按照指定规则：正常计算层级，放入N-1、N、N+1层级判断
     * @param adUnitId 广告单元ID
     * @param tierNumber 原始层级号
     * @return 动态计算的层级值，用于埋点分析
     */
    public final int calculateTierLevel(String adUnitId, int tierNumber) {
        // 检查是否为插屏补充层级广告
        for (PriceTier tier : supplementPriceTiers) {
            // Supplement units are checked before the fallback and source checks, so a supplement
            // ad always reports -4, even if it came from the second-highest cache.
            if (tier.getAdUnitId().equals(adUnitId)) {
                // 展示插屏补充层级广告，返回-4
                HwLogManager.i(TAG, "展示插屏补充层级广告，层级代码: -4");
                return -4;
            }
        }

        // 如果是兜底广告或tier_level为0，返回-2
        if (tierNumber == 0 || adUnitId.equals(fallbackAdUnitId)) {
            // Code values used in analytics: -4 supplement, -2 fallback or tier 0, -3
            // second-highest cache, and -1, 0 or 1 relative to the current target; anything else
            // falls through to 0.
            HwLogManager.i(TAG, "展示插屏兜底广告，层级代码: -2");
            return -2;
        }

        // 检查是否为次高价广告展示
        if ("cached_second_highest".equals(displayedAdSource)) {
            // 展示次高价缓存广告，返回-3
            HwLogManager.i(TAG, "展示插屏次高价缓存广告，层级代码: -3");
            // Depends on recordAdDisplaySource having run earlier in onAdDisplayed for this same
            // show.
            return -3;
        }

        // 动态层级计算：根据当前请求目标层级(currentRequestTargetTier)来判断
        // 层级按照 N-1、N、N+1 的模式来计算
        if (currentRequestTargetTier > 0) {
            // 等于目标层级，返回0
            if (tierNumber == currentRequestTargetTier) {
                // Example with target 3: tier 3 gives 0, tier 4 gives 1, tier 2 gives -1, and tier
                // 5 falls through to the default 0. With no target recorded (0), every tier gives
                // 0.
                HwLogManager.i(TAG, "展示插屏目标层级广告 (N)，层级代码: 0");
                return 0;
            } else if (tierNumber == currentRequestTargetTier + 1) {
                // 等于目标层级+1，返回1
                HwLogManager.i(TAG, "展示插屏目标层级+1广告 (N+1)，层级代码: 1");
                return 1;
            } else if (tierNumber == currentRequestTargetTier - 1) {
                // 等于目标层级-1，返回-1
                HwLogManager.i(TAG, "展示插屏目标层级-1广告 (N-1)，层级代码: -1");
                return -1;
            }
        }

        // 默认情况返回0
        HwLogManager.i(TAG, "展示插屏其他层级广告，层级代码: 0 (默认)");
        return 0;
    }

    /**
     * 检查广告可用性并请求新广告
     * @param tierNumber 展示的广告层级
     * @param showingAdUnitId 展示的广告单元ID
     * @param currentAdUnitId 当前广告单元ID
     */
    public final void checkAdsAvailabilityAndRequest(int tierNumber, String showingAdUnitId, String currentAdUnitId) {
        // 检查是否已经在请求新的插屏广告
        if (isRequestingNewAds) {
            // The flag is cleared in finally before this method returns. So this only skips calls
            // that arrive while a previous call is still running, such as a callback fired from
            // inside it.
            HwLogManager.i(TAG, "已在请求新插屏广告中，跳过重复请求");
            return;
        }

        // 低价值用户只处理兜底广告逻辑
        if (isLowValueUser) {
            // Returns before the flag is set, so low-value users never block a later tiered
            // request.
            HwLogManager.i(TAG, "低价值用户，只处理插屏兜底广告逻辑");
            ensureFallbackAdAvailable();
            return;
        }

        // 标记开始请求新的插屏广告
        isRequestingNewAds = true;

        // The counts below are used only for the last branch. The first two branches act on
        // tierNumber and the shown unit alone.
        try {
            // 1. 统计缓存数量和检查兜底广告状态
            int cachedAdsCount = 0;
            boolean isFallbackAdReady = false;
            boolean isTargetTierAdReady = false;

            for (Map.Entry<String, MaxInterstitialAd> entry : interstitialAdMap.entrySet()) {
                String adUnitId = entry.getKey();
                MaxInterstitialAd ad = entry.getValue();

                // Both the SDK's isReady() and the local loaded flag must agree before an ad
                // counts as cached.
                if (ad != null && ad.isReady() && Boolean.TRUE.equals(interstitialLoadedMap.get(adUnitId))) {
                    cachedAdsCount++;

                    if (adUnitId.equals(fallbackAdUnitId)) {
                        isFallbackAdReady = true;
                    }

                    // isTargetTierAdReady is true only when the ad for lastShowTier's configured
                    // unit is among the ready ads.
                    if (lastShowTier > 0) {
                        PriceTier tier = findPriceTierByTierNumber(lastShowTier);
                        if (tier != null && adUnitId.equals(tier.getAdUnitId())) {
                            isTargetTierAdReady = true;
                        }
                    }
                }
            }

            HwLogManager.i(TAG, "插屏广告关闭后检查 - 准备好的广告数: " + cachedAdsCount +
                    ", 兜底广告就绪: " + isFallbackAdReady +
                    ", 目标层级就绪: " + isTargetTierAdReady);

            // When called from onAdDisplayed, the shown unit is passed as currentAdUnitId, so
            // clearNonFallbackAdsAndRequestNew keeps the ad on screen while it rebuilds the tier
            // set.
            if (tierNumber > 0) {
                clearNonFallbackAdsAndRequestNew(currentAdUnitId);
            } else if (showingAdUnitId.equals(fallbackAdUnitId)){
                // The first fallback show only moves into tiered requests. Later fallback shows go
                // through the full cleanup and remapping.
                if (this.isFirstRequest) {
                    HwLogManager.i(TAG, "首次插屏兜底广告展示完成，请求对应层级广告");
                    this.isFirstRequest = false;
                    requestAdsBasedOnUserValue();
                } else {
                    // 非首次时，销毁非兜底层级广告并请求新层级
                    HwLogManager.i(TAG, "非首次插屏兜底广告关闭，清理并请求新广告");
                    clearNonFallbackAdsAndRequestNew(currentAdUnitId);
                }
            } else if (cachedAdsCount < 2 || !isFallbackAdReady) {
                // Reached for a non-fallback ad with tier 0 or below, when fewer than two ads are
                // ready or the fallback is not ready.
                HwLogManager.i(TAG, "插屏广告不足，补充加载");

                // 补充兜底广告
                if (!isFallbackAdReady) {
                    // hasFallbackAdRequested is set false and then true around the call, so after
                    // it the flag always reads true, whether or not createInterstitialAd started a
                    // load.
                    hasFallbackAdRequested = false;
                    createInterstitialAd(fallbackAdUnitId, 0);
                    hasFallbackAdRequested = true;
                }

                // 补充目标层级
                if (lastShowTier > 0 && !isTargetTierAdReady) {
                    // Requests the whole value-based tier set, not only lastShowTier. Cached tiers
                    // are skipped inside requestAdsBasedOnUserValue.
                    requestAdsBasedOnUserValue();
                }
            }
        } finally {
            // 确保在方法结束时重置请求状态标志
            isRequestingNewAds = false;
        }
    }

    /**
     * 检查并处理跨天重置用户数据
     * @return 是否为新的一天
     */
    public final boolean checkAndResetUserValue() {
        // A missing key defaults to 0 (the epoch), so the first run ever always counts as a new
        // day.
        long lastResetDate = pref.getLong("last_interstitial_value_reset_date", 0);
        boolean isNewDay = isNewDay(lastResetDate, System.currentTimeMillis());
        if (isNewDay) {
            HwLogManager.i(TAG, "新的一天，重置插屏用户价值历史");
            // Clearing and then saving also re-stamps the reset date, so the next call on the same
            // day returns false.
            userValueHistory.clear();
            saveUserValueToPrefs();

            // 重置首次启动标记，确保新的一天视为"首次请求"
            pref.edit().putBoolean("is_first_launch_today_inter", true).apply();

            // 重置轮转计数
            this.requestRotationCount = 0;
            // The rotation count restarts daily in both the field and prefs, so analytics see a
            // per-day sequence.
            pref.edit().putInt("request_rotation_count_inter", 0).apply();
            HwLogManager.i(TAG, "重置插屏请求轮转计数为0");

            // 清理插屏点击广告ID记录
            clearClickedAdIds();
        }
        return isNewDay;
    }

    /**
     * 检查插屏用户是否为低价值用户
     * @param adValue 当前广告的收益（原始值，不是千次收益）
     * @return 是否为低价值用户
     */
    public final boolean checkIfLowValueUser(double adValue) {
        double threshold = getLowValueThreshold(); // 阈值为原始收益值（非千次收益）
        // A strict comparison against raw revenue. Example: with a threshold of 0.001, revenue
        // 0.0008 is low value, while exactly 0.001 is not.
        boolean result = adValue < threshold;
        HwLogManager.i(TAG, "检查插屏用户价值: 广告收入=" + adValue + ", 阈值=" + threshold + ", 是否低价值=" + result);
        return result;
    }

    public void clearAllInterstitialAds() {
        HwLogManager.i(TAG, "清理所有插屏广告实例");

        // 先收集需要销毁的广告实例
        List<MaxInterstitialAd> adsToDestroy = new ArrayList<>();
        // Instances are gathered first and destroyed only after every map is emptied, so no lookup
        // during destroy finds a half-removed entry.
        for (MaxInterstitialAd ad : interstitialAdMap.values()) {
            if (ad != null) {
                adsToDestroy.add(ad);
            }
        }

        // 先从map中移除引用
        interstitialAdMap.clear();
        interstitialRevenueMap.clear();
        interstitialLoadedMap.clear();
        retryAttemptMap.clear();

        // 最后销毁广告实例
        for (MaxInterstitialAd ad : adsToDestroy) {
            // Each destroy has its own try, so one failure does not stop the others from being
            // destroyed.
            try {
                ad.destroy();
            } catch (Exception e) {
                Log.e(TAG, "销毁插屏广告实例失败", e);
            }
        }
    }

    /**
     * 清理插屏点击广告ID记录
     */
    public final void clearClickedAdIds() {
        clickedAdIds.clear();
        HwLogManager.i(TAG, "已清理插屏点击广告ID记录");
    }

    /**
     * 清理所有非兜底层级的插屏广告并请求新的目标层级广告
     * 保留次高价缓存的广告不销毁，同时保留N-1层级的广告在缓存中
     * 保留正在展示的广告不销毁
     * @param showingAdUnitId 正在展示的广告单元ID
     */
    public final void clearNonFallbackAdsAndRequestNew(String showingAdUnitId) {
        // Steps: read the shown ad's revenue, maybe reserve the best remaining ad, remap the
        // target tier from value, choose regular or supplement tiers, keep only the fallback, the
        // shown ad, the reserved ad and (group "a") a ready N-1 ad, destroy the rest, then request
        // the new tiers and re-check the fallback.
        HwLogManager.i(TAG, "销毁非兜底层插屏广告并请求新层级，保留N-1层广告，保留正在展示的广告: " + showingAdUnitId);

        // 1. 获取刚展示完的广告收入（B组专用）
        double justShownAdRevenue = 0.0;

        // 安全获取收入，处理null值
        if (showingAdUnitId != null && interstitialRevenueMap.containsKey(showingAdUnitId)) {
            // Raw revenue (not ×1000). It drives the group "b" reserve and supplement choices; a
            // missing or null entry leaves it at 0, which turns both off.
            Double revenue = interstitialRevenueMap.get(showingAdUnitId);
            if (revenue != null) {
                justShownAdRevenue = revenue;
            }
        }

        // 2. 检查是否需要保留次高价缓存广告
        boolean shouldReserveSecondHighest = shouldReserveSecondHighest(justShownAdRevenue);
        String secondHighestRevenueAdUnitId = null;
        if (shouldReserveSecondHighest) {
            // Returns the highest-revenue ready ad other than the shown one. Marking it in
            // secondHighestCacheMap lets recordAdDisplaySource tag its later show as
            // cached_second_highest.
            secondHighestRevenueAdUnitId = getSecondHighestRevenueAdUnitId(showingAdUnitId);
            if (secondHighestRevenueAdUnitId != null) {
                HwLogManager.i(TAG, "B组且展示价格大于阈值，将保留插屏次高价素材: " + secondHighestRevenueAdUnitId);
                // The mark is kept until that ad is shown or a later cleanup drops it.
                secondHighestCacheMap.put(secondHighestRevenueAdUnitId, true);
            }
        }

        // 3. 确定要使用的插屏广告价值
        double adValueToUse = 0.0;

        // latestAdRevenue and the history are both revenue × 1000, the same units as tier prices.
        // A value of 0 maps to the highest tier in findTierByUserValue.
        if (latestAdRevenue > 0) {
            // 使用最新展示的插屏广告收入
            adValueToUse = latestAdRevenue;
            HwLogManager.i(TAG, "使用最新插屏广告价值: " + adValueToUse);
        } else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            // 当天二次请求时，使用插屏历史平均价值
            adValueToUse = getCurrentUserValue();
            HwLogManager.i(TAG, "当天二次启动，使用历史插屏广告价值: " + adValueToUse);
        } else {
            // 首次请求时没有历史值，使用0
            adValueToUse = 0.0;
            HwLogManager.i(TAG, "无有效插屏价值记录，使用默认值: " + adValueToUse);
        }

        // 4. 重新映射层级
        int newTargetTier = findTierByUserValue(adValueToUse);
        // Stored so calculateTierLevel and getCurrentTargetTier work relative to this round.
        currentRequestTargetTier = newTargetTier; // 更新当前请求目标层级
        HwLogManager.i(TAG, "根据最新价值(" + adValueToUse + ")重新映射的插屏目标层级: " + newTargetTier);

        // 5. 确定要保留的广告层级 (N-1, N, N+1)
        List<String> tiersToKeep = new ArrayList<>();

        // 检查是否为低价值情况
        boolean isLowValueCase = isValueBelowAllTiers(adValueToUse);

        // With value at or below zero, or under every tier price, findTierByUserValue already
        // returned the lowest tier and only that one is listed.
        if (isLowValueCase) {
            // 低价值情况下，只保留N层
            PriceTier targetTier = findPriceTierByTierNumber(newTargetTier);
            if (targetTier != null) {
                tiersToKeep.add(targetTier.getAdUnitId());
            }
        } else {
            // 添加目标层及其相邻层级
            PriceTier targetTier = findPriceTierByTierNumber(newTargetTier);
            if (targetTier != null) {
                tiersToKeep.add(targetTier.getAdUnitId());
            }

            // 添加下一个层级 (N+1)
            if (newTargetTier < getLowestTier()) {
                // N+1 is a cheaper tier number, added only when the target is not already the
                // lowest tier.
                PriceTier nextTier = findPriceTierByTierNumber(newTargetTier + 1);
                if (nextTier != null) {
                    tiersToKeep.add(nextTier.getAdUnitId());
                }
            }

            // 添加前一个层级 (N-1)
            if (newTargetTier > getHighestTier()) {
                PriceTier prevTier = findPriceTierByTierNumber(newTargetTier - 1);
                if (prevTier != null) {
                    tiersToKeep.add(prevTier.getAdUnitId());
                }
            }
        }

        // 6. 创建要请求的补充层级列表
        List<Integer> supplementTiersToRequest = new ArrayList<>();
        boolean shouldActivateSupplementTiers = false;

        // Supplement exploration needs group "b", a positive raw revenue from the shown ad and a
        // non-empty supplement list. Revenue is scaled by 1000 on the next line because supplement
        // prices are per thousand.
        if ("b".equalsIgnoreCase(firebaseAbTestGroup) && justShownAdRevenue > 0 && !supplementPriceTiers.isEmpty()) {
            HwLogManager.i(TAG, "B组策略：从插屏补充层级中选择当前价格(" + justShownAdRevenue + ")对应层级+向上探索");

            // 找到当前价格对应的补充层级（补充层级底价为千次收益，与激励广告共用同一配置）
            PriceTier currentPriceTier = selectSupplementTierByPrice(justShownAdRevenue * 1000.0);
            // Example: supplement prices 1, 2 and 5 and revenue 0.003 (3 per thousand) select the
            // tier priced 2, and findHigherSupplementTier then adds the tier priced 5.
            if (currentPriceTier != null) {
                supplementTiersToRequest.add(currentPriceTier.getTier());
                HwLogManager.i(TAG, "B组添加当前价格对应的插屏补充层级: " + currentPriceTier.getTier() +
                        ", 广告ID: " + currentPriceTier.getAdUnitId() + ", 价格: " + currentPriceTier.getMinPrice());

                // 找到更高价格的层级
                PriceTier higherPriceTier = findHigherSupplementTier(currentPriceTier);
                // When the current tier is already the most expensive, only that one tier is
                // requested.
                if (higherPriceTier != null) {
                    supplementTiersToRequest.add(higherPriceTier.getTier());
                    HwLogManager.i(TAG, "B组添加向上探索的插屏补充层级: " + higherPriceTier.getTier() +
                            ", 广告ID: " + higherPriceTier.getAdUnitId() + ", 价格: " + higherPriceTier.getMinPrice());
                } else {
                    HwLogManager.i(TAG, "当前已是最高价格的插屏补充层级，无法向上探索");
                }
                HwLogManager.i(TAG, "B组启用插屏补充层级探索策略，将请求层级: " + supplementTiersToRequest);
                shouldActivateSupplementTiers = true;
            } else {
                HwLogManager.i(TAG, "B组未在插屏补充层级中找到适合当前价格的层级，使用常规策略");
            }
        }

        // 7. 安全的N-1层级判断逻辑
        String n1LevelAdUnitId = null;
        boolean shouldKeepN1Ad = false;

        // N-1 is kept only if it is loaded and the SDK reports it ready. The keep loop below
        // applies this only in group "a".
        if (newTargetTier > getHighestTier()) {
            PriceTier n1Tier = findPriceTierByTierNumber(newTargetTier - 1);
            if (n1Tier != null) {
                n1LevelAdUnitId = n1Tier.getAdUnitId();
                // containsKey alone is not enough, because a failed or just-reloaded unit stays in
                // the map with a false flag.
                if (interstitialAdMap.containsKey(n1LevelAdUnitId) &&
                        Boolean.TRUE.equals(interstitialLoadedMap.get(n1LevelAdUnitId))) {
                    MaxInterstitialAd n1Ad = interstitialAdMap.get(n1LevelAdUnitId);
                    if (n1Ad != null && n1Ad.isReady()) {
                        shouldKeepN1Ad = true;
                        HwLogManager.i(TAG, "N-1层插屏广告有可用缓存: " + n1LevelAdUnitId);
                    } else {
                        HwLogManager.i(TAG, "N-1层插屏广告状态异常，不保留: " + n1LevelAdUnitId);
                    }
                } else {
                    HwLogManager.i(TAG, "N-1层插屏广告无缓存或未加载: " + n1LevelAdUnitId);
                }
            }
        }

        // 8. 收集需要销毁的广告ID
        List<String> idsToRemove = new ArrayList<>();
        List<MaxInterstitialAd> adsToDestroy = new ArrayList<>();

        // Entries to drop are collected first and removed after the loop, so the map is not
        // changed while it is being iterated.
        for (Map.Entry<String, MaxInterstitialAd> entry : interstitialAdMap.entrySet()) {
            String adUnitId = entry.getKey();

            // 检查是否需要保留这个广告
            boolean shouldKeep = false;
            String reason = "";

            // 总是保留兜底广告
            if (adUnitId.equals(fallbackAdUnitId)) {
                // The fallback is never removed here; ensureFallbackAdAvailable at the end only
                // reloads it if needed.
                shouldKeep = true;
                reason = "兜底广告";
            }
            // 保留正在展示的广告
            else if (showingAdUnitId != null && adUnitId.equals(showingAdUnitId)) {
                shouldKeep = true;
                reason = "正在展示的广告";
            }
            // 保留应该缓存的次高价广告（B组）
            else if (shouldReserveSecondHighest && adUnitId.equals(secondHighestRevenueAdUnitId)) {
                // secondHighestRevenueAdUnitId is null unless reserving was on and a candidate
                // existed, so this branch cannot match otherwise.
                shouldKeep = true;
                reason = "B组插屏次高价素材";
            }
            // 保留确定的N-1层级广告（A组）
            else if ("a".equalsIgnoreCase(firebaseAbTestGroup) && shouldKeepN1Ad && adUnitId.equals(n1LevelAdUnitId)) {
                // The group check is case-insensitive. In group "b" a ready N-1 ad is destroyed
                // unless it is also the reserved ad.
                shouldKeep = true;
                reason = "A组N-1层缓存";
            }

            if (shouldKeep) {
                HwLogManager.i(TAG, "保留插屏广告: " + adUnitId + " (" + reason + ")");
            } else {
                // 清理次高价缓存标记
                if (secondHighestCacheMap.containsKey(adUnitId) && !adUnitId.equals(secondHighestRevenueAdUnitId)) {
                    // Drops stale reserve marks for ads about to be destroyed, so a mark never
                    // outlives its ad.
                    secondHighestCacheMap.remove(adUnitId);
                    HwLogManager.i(TAG, "移除过期的插屏次高价缓存标记: " + adUnitId);
                }

                // 安全地收集需要销毁的广告
                MaxInterstitialAd ad = entry.getValue();
                if (ad != null) {
                    adsToDestroy.add(ad);
                    HwLogManager.i(TAG, "标记销毁插屏广告: " + adUnitId);
                }

                // Collected even when the instance is null, so orphan keys are also removed from
                // all four maps.
                idsToRemove.add(adUnitId);
            }
        }

        // 9. 从map中移除引用
        for (String id : idsToRemove) {
            // All four maps are cleared per unit together. A later createInterstitialAd then
            // builds a fresh instance with new listeners and the new tier number.
            interstitialAdMap.remove(id);
            interstitialLoadedMap.remove(id);
            interstitialRevenueMap.remove(id);
            retryAttemptMap.remove(id);
        }

        // 10. 安全地销毁广告实例
        for (MaxInterstitialAd ad : adsToDestroy) {
            // Instances are destroyed only after removal from the maps. A failed destroy is logged
            // and the loop goes on.
            try {
                ad.destroy();
                HwLogManager.i(TAG, "成功销毁插屏广告实例");
            } catch (Exception e) {
                Log.e(TAG, "销毁插屏广告实例失败", e);
            }
        }

        HwLogManager.i(TAG, "已清理非兜底插屏广告，基于层级 " + newTargetTier + " 请求新广告");

        // 更新最后展示的层级
        lastShowTier = newTargetTier;

        // 11. 增加请求轮转计数并跟踪
        incrementAndTrackRequestRotation();

        // 12. 根据是否激活补充层级探索策略来决定请求哪些广告
        List<Integer> tiersToRequest = new ArrayList<>();
        List<String> adUnitIdsToSave = new ArrayList<>();

        // In group "b" only the supplement tiers are requested, and the regular N-1/N/N+1 set is
        // skipped for this round.
        if (shouldActivateSupplementTiers && !supplementTiersToRequest.isEmpty()) {
            // B组：使用补充层级探索策略
            HwLogManager.i(TAG, "B组使用插屏补充层级探索策略");
            tiersToRequest.addAll(supplementTiersToRequest);

            // 将补充层级对应的广告ID添加到保存列表
            for (Integer supplementTier : supplementTiersToRequest) {
                PriceTier supplementPriceTier = findPriceTierByTierNumber(supplementTier);
                if (supplementPriceTier != null) {
                    adUnitIdsToSave.add(supplementPriceTier.getAdUnitId());
                    HwLogManager.i(TAG, "B组插屏探索策略添加: 层级=" + supplementTier + ", 广告ID=" + supplementPriceTier.getAdUnitId());
                } else {
                    HwLogManager.i(TAG, "B组插屏探索策略：未找到层级" + supplementTier + "对应的广告配置");
                }
            }
        } else {
            // A组或未满足探索条件：使用常规策略
            HwLogManager.i(TAG, "使用常规插屏层级策略");
            tiersToRequest.add(newTargetTier); // 首先添加当前目标层级

            if (isLowValueCase) {
                // 低价值情况，只请求最低层级
                HwLogManager.i(TAG, "低价值情况(" + adValueToUse + ")，只请求最低插屏层级: " + newTargetTier);
            } else {
                // 添加下一个层级 (N+1)，但如果它已经缓存了就不添加到请求列表
                if (newTargetTier < getLowestTier()) {
                    // Example with tiers 1..5: target 3 requests 3, 4 (unless 4 is already loaded)
                    // and 2; target 1 requests 1 and 2; target 5 requests 5 and 4.
                    int nextLevel = newTargetTier + 1;
                    PriceTier nextTier = findPriceTierByTierNumber(nextLevel);
                    if (nextTier != null) {
                        // Only N+1 is filtered here. N and N-1 are filtered later by the loading
                        // loop, so the saved ID list may include tiers that are already cached.
                        if (interstitialAdMap.containsKey(nextTier.getAdUnitId()) &&
                                Boolean.TRUE.equals(interstitialLoadedMap.get(nextTier.getAdUnitId()))) {
                            HwLogManager.i(TAG, "插屏N+1层广告已存在且已加载，跳过请求: " + nextLevel);
                        } else {
                            tiersToRequest.add(nextLevel);
                            HwLogManager.i(TAG, "添加插屏N+1层请求: " + nextLevel);
                        }
                    }
                }

                // 添加前一个层级 (N-1)
                if (newTargetTier > getHighestTier()) {
                    // Unlike requestAdsBasedOnUserValue, getHighestTier is the smallest tier
                    // number present, so target 1 never asks for tier 0.
                    int prevLevel = newTargetTier - 1;
                    tiersToRequest.add(prevLevel);
                    HwLogManager.i(TAG, "添加插屏N-1层请求: " + prevLevel);
                }
            }

            // 将常规层级对应的广告ID添加到保存列表
            for (Integer tier : tiersToRequest) {
                // Tier numbers with no configured tier (possible when the tier numbers are not
                // contiguous) are left out of the saved list.
                PriceTier priceTier = findPriceTierByTierNumber(tier);
                if (priceTier != null) {
                    adUnitIdsToSave.add(priceTier.getAdUnitId());
                }
            }
        }

        // 13. 保存当前请求的插屏广告ID列表
        lastRequestedAdUnitIds.clear();
        // The list is replaced, not appended to, so it always describes only the latest round.
        lastRequestedAdUnitIds.addAll(adUnitIdsToSave);
        HwLogManager.i(TAG, "保存当前插屏请求的广告ID列表: " + lastRequestedAdUnitIds);

        // 14. 依次加载所有需要的广告
        for (Integer tier : tiersToRequest) {
            // findPriceTierByTierNumber searches both lists, so supplement tier numbers of 200 and
            // up resolve here as well.
            PriceTier priceTier = findPriceTierByTierNumber(tier);
            if (priceTier != null) {
                if (interstitialAdMap.containsKey(priceTier.getAdUnitId()) &&
                        Boolean.TRUE.equals(interstitialLoadedMap.get(priceTier.getAdUnitId()))) {
                    HwLogManager.i(TAG, "插屏层级 " + tier + " 广告已缓存，跳过请求: " + priceTier.getAdUnitId());
                } else {
                    HwLogManager.i(TAG, "请求插屏层级 " + tier + " 广告: " + priceTier.getAdUnitId());
                    createInterstitialAd(priceTier.getAdUnitId(), tier);
                }
            }
        }

        // 15. 确保兜底广告总是可用
        ensureFallbackAdAvailable();
    }

    /**
     * 创建并加载插屏广告实例
     * @param adUnitId 广告单元ID
     * @param tierNumber 层级（0为兜底广告）
     */
    public final void createInterstitialAd(final String adUnitId, final int tierNumber) {
        // 检查参数有效性
        if (adUnitId == null || adUnitId.isEmpty() || adUnitId.length() < 5) {
            // Rejects null, empty and very short IDs (under five characters) without touching any
            // map, so no callbacks or retries are set up for them.
            Log.w(TAG, "无效的插屏广告ID: " + adUnitId);
            return;
        }

        // 如果广告已存在且已加载，跳过
        if (interstitialAdMap.containsKey(adUnitId) && Boolean.TRUE.equals(interstitialLoadedMap.get(adUnitId))) {
            HwLogManager.i(TAG, "插屏广告已加载，跳过创建: " + adUnitId);
            return;
        }

        HwLogManager.i(TAG, "创建插屏广告: " + adUnitId + ", 层级: " + tierNumber);

        // 创建或重用广告实例
        if (interstitialAdMap.containsKey(adUnitId)) {
            // A kept instance is reloaded with its original listeners, which still carry the
            // tierNumber captured at creation, not the one passed now.
            MaxInterstitialAd existingAd = interstitialAdMap.get(adUnitId);
            if (existingAd != null) {
                existingAd.loadAd();
                return;
            }
        }

        // 创建新广告实例
        final MaxInterstitialAd interstitialAd = new MaxInterstitialAd(adUnitId);

        // 设置收入监听器
        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                // Runs on paid revenue and is separate from onAdDisplayed. It overwrites the
                // cached revenue with the revenue from this event.
                String adSource = ad.getNetworkName();
                double adRevenue = ad.getRevenue();
                HwLogManager.i(TAG, "插屏广告收入: " + adUnitId + ", 层级: " + tierNumber + ", 收入: " + adRevenue);

                // 处理收入为0的情况
                if (adRevenue == 0.0) {
                    // 针对Facebook Audience Network广告源的特殊处理
                    if (adSource != null && (adSource.toLowerCase().contains("facebook") || adSource.toLowerCase().contains("meta") || adSource.toLowerCase().contains("audience network"))) {
                        // Tier prices are per thousand, so dividing by 1000 gives raw revenue.
                        // Example: a tier price of 2.0 becomes 0.002. The fallback unit's price is
                        // always 0, so it stays 0.0.
                        double bottomPrice = getAdUnitMinPrice(adUnitId);
                        if (bottomPrice > 0) {
                            adRevenue = bottomPrice / 1000.0;
                        }
                    }
                }

                // 1. 更新广告收入缓存
                interstitialRevenueMap.put(adUnitId, adRevenue);

                // The revenue is cached before this check, so a missing analytics manager or
                // network name only skips reporting.
                if (hwAdsMain.analyticsManager != null) {
                    // The empty-source return ends only this callback and affects nothing else in
                    // the manager.
                    if (TextUtils.isEmpty(adSource)) {
                        HwLogManager.i(TAG, "插屏onAdRevenuePaid: adSource is empty, skip tracking.");
                        return;
                    }
                    hwAdsMain.analyticsManager.trackAdRevenue("AppLovin", "Inter", ad.getNetworkName(), adRevenue, adUnitId);
                    hwAdsMain.analyticsManager.postAdjustEventMax(ad);
                    hwAdsMain.analyticsManager.postFirebaseAdEvent(ad);
                }
            }
        });
        // 设置广告监听器
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdClicked(MaxAd ad) {
                HwLogManager.i(TAG, "插屏广告点击: " + adUnitId + ", 层级: " + tierNumber);

                // 仅首次点击广告上报
                String clickId = ad.getAdUnitId() + "_" + ad.getCreativeId();
                if (!clickedAdIds.contains(clickId)) {
                    clickedAdIds.add(clickId);
                    if (hwAdsMain.analyticsManager != null) {
                        // 上报广告点击事件
                        String params = "adType=interAdClicked&adUnitId=" + adUnitId;
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(params);
                    }
                }

                // The host listener is notified on every click, even when the analytics event is
                // suppressed.
                if (hwAdsMain.mInterListener != null) {
                    hwAdsMain.mInterListener.onInterstitialClicked();
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // The host is told about the failure before any reload, and the same instance is
                // reloaded afterwards in every case.
                Log.e(TAG, "插屏广告播放失败: " + adUnitId + ", 层级: " + tierNumber + ", 错误: " + error.getMessage());

                if (hwAdsMain.mInterListener != null) {
                    hwAdsMain.mInterListener.onInterstitialFailed();
                }

                // 兜底广告展示失败处理
                if (adUnitId.equals(fallbackAdUnitId) && isFirstRequest) {
                    // A failed first fallback show moves straight to tiered requests, as a
                    // completed one would.
                    Log.w(TAG, "插屏首次兜底广告展示失败，尝试请求其他层级");
                    isFirstRequest = false;
                    requestAdsBasedOnUserValue();
                }

                // 重新加载广告
                interstitialAd.loadAd();
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                // Order matters: the source is recorded first, so calculateTierLevel can return
                // -3, and the reserve mark is removed only at the end of this callback.
                HwLogManager.i(TAG, "插屏广告开始播放: " + adUnitId + ", 层级: " + tierNumber);

                // 记录广告来源
                recordAdDisplaySource(adUnitId);

                // 获取当前广告收入
                double adRevenue = ad.getRevenue();

                // 处理收入为0的情况
                if (adRevenue == 0.0) {
                    // The same zero-revenue substitution as on load and on paid revenue, using the
                    // tier price divided by 1000 when the network name matches one of the listed
                    // names.
                    String adSource = ad.getNetworkName();
                    // 针对Facebook Audience Network广告源的特殊处理
                    if (adSource != null && (adSource.toLowerCase().contains("facebook") || adSource.toLowerCase().contains("meta") || adSource.toLowerCase().contains("audience network"))) {
                        // getAdUnitMinPrice gives 0 for the fallback and for unknown units, so
                        // those keep a revenue of 0.
                        double bottomPrice = getAdUnitMinPrice(adUnitId);
                        if (bottomPrice > 0) {
                            adRevenue = bottomPrice / 1000.0;
                        }
                    }
                }

                // 保存最新的广告收入（仅展示时保存，用于B组插屏判定和重映射操作）
                if (adRevenue > 0) {
                    // 转换为千次收益
                    latestAdRevenue = adRevenue * 1000.0;

                    // 保存展示时的用户价值到历史记录
                    addUserValueRecord(latestAdRevenue);

                    // Only positive revenue updates latestAdRevenue and the history. A
                    // zero-revenue show keeps the previous value for the next remapping.
                    HwLogManager.i(TAG, "插屏广告开始展示，保存最新广告价值: " + adRevenue + ", 转换后价值: " + latestAdRevenue);
                }

                // 检查广告收入是否不足以继续请求其他层级
                isLowValueUser = checkIfLowValueUser(adRevenue);
                // Uses the raw revenue of this show, so a single zero-revenue show with a positive
                // threshold marks the user low value.
                if (isLowValueUser) {
                    HwLogManager.i(TAG, "插屏展示价值过低(" + adRevenue + ")，标记为低价值用户");
                } else {
                    HwLogManager.i(TAG, "插屏展示价值正常(" + adRevenue + ")，后续可请求其他层级" );
                }

                // A fallback show by a low-value user is reported without a tier level, the same
                // as a first-round show.
                boolean isLowerLevelAd = isLowValueUser && tierNumber == 0;

                if (hwAdsMain.analyticsManager != null) {
                    // First-round events omit tier_level because no target tier has been set yet.
                    if (isFirstRequest || isLowerLevelAd) {
                        HwLogManager.i(TAG, "插屏首轮广告展示，不记录层级信息");
                        // Even in the first round a tiered show records its tier, so later rounds
                        // have a reference point.
                        if (tierNumber >0) {
                            lastShowTier = tierNumber;
                            HwLogManager.i(TAG, "记录插屏首轮基准层级: " + lastShowTier);
                        }
                        // 上报广告开始事件
                        String params = "adType=interAdStart&adUnitId=" + adUnitId + "&adRevenue=" + adRevenue + "&adNetworkName=" + ad.getNetworkName();
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(params);
                    } else {
                        // 正常记录层级信息
                        int tierLevel = calculateTierLevel(adUnitId, tierNumber);
                        // 上报广告开始事件
                        String params = "adType=interAdStart&adUnitId=" + adUnitId + "&adRevenue=" + adRevenue + "&adNetworkName=" + ad.getNetworkName() + "&tier_level=" + tierLevel;
                        // calculateTierLevel depends on currentRequestTargetTier and
                        // displayedAdSource, both set earlier.
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(params);
                    }
                }

                // 更新最后展示的层级
                if (tierNumber > 0) {
                    lastShowTier = tierNumber;
                }
                // The shown unit is passed twice, so a tiered show goes into
                // clearNonFallbackAdsAndRequestNew with this ad marked as showing and kept.
                checkAdsAvailabilityAndRequest(tierNumber, adUnitId, adUnitId);

                if (hwAdsMain.mInterListener != null) {
                    hwAdsMain.mInterListener.onInterstitialShown();
                }

                // 从次高价缓存中移除已展示的广告
                if (secondHighestCacheMap.containsKey(adUnitId)) {
                    // The mark is removed after calculateTierLevel has used it, so it tags only
                    // this single show.
                    secondHighestCacheMap.remove(adUnitId);
                    HwLogManager.i(TAG, "移除已展示的插屏次高价缓存标记: " + adUnitId);
                }

                // 记录最近一次展示广告的时间
                hwAdsMain.setLastShowAdTime();
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Fires when the ad closes. Cleanup and refilling after a tiered show already
                // happened in onAdDisplayed, so this mostly reloads the closed ad and checks the
                // fallback.
                HwLogManager.i(TAG, "插屏广告关闭: " + adUnitId + ", 层级: " + tierNumber);

                // 更新最后展示的层级
                if (tierNumber > 0) {
                    // onAdDisplayed may have remapped lastShowTier, and this sets it back to the
                    // closed ad's own tier.
                    lastShowTier = tierNumber;
                }

                if (hwAdsMain.mInterListener != null) {
                    // The flag is true when the network name contains either of the two listed
                    // strings. The host gets it through onInterstitialDismissed.
                    boolean isFborAdmob = false;
                    if (ad.getNetworkName().contains("Google") || ad.getNetworkName().contains("Facebook")) {
                        Log.i(TAG, "onAdHidden: isFborAdmob is true");
                        isFborAdmob = true;
                    }
                    hwAdsMain.mInterListener.onInterstitialDismissed(isFborAdmob);
                }

                // 记录最近一次展示广告的时间
                hwAdsMain.setLastShowAdTime();

                // 确保兜底广告总是可用
                ensureFallbackAdAvailable();

                // 低价值用户不需要额外补充广告逻辑
                if (isLowValueUser) {
                    // Low-value users stop here after the fallback check: the closed tiered ad is
                    // not reloaded and no emergency refill runs.
                    return;
                }

                // 1. 重新加载刚展示完的广告
                if (tierNumber > 0 && shouldReloadDisplayedAd(adUnitId, tierNumber)) {
                    // Only tiered ads are considered. Supplement ads and tiers outside the current
                    // target range are left unloaded.
                    reloadDisplayedAd(adUnitId, tierNumber);
                }

                // 2. 检查总可用广告数量，不足时紧急补充
                if (!isRequestingNewAds) {
                    // The reload above has just cleared this ad's flag, so it no longer counts as
                    // ready here.
                    int readyAdsCount = getReadyAdsCount();
                    if (readyAdsCount < 1) {
                        HwLogManager.i(TAG, "插屏广告关闭时发现缓存严重不足，紧急补充");
                        // currentAdUnitId is null, so a tiered call into
                        // clearNonFallbackAdsAndRequestNew protects no showing ad and reads no
                        // shown revenue.
                        checkAdsAvailabilityAndRequest(tierNumber, adUnitId, null);
                    }
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // The adUnitId parameter hides the captured one with the same name, so this code
                // uses the ID the SDK reports.
                HwLogManager.i(TAG, "插屏广告加载失败: " + adUnitId + ", 错误: " + error.getMessage());

                // 1. 标记广告未加载
                if (adUnitId != null) {
                    // The flag is cleared so that availability checks and the scheduled retry know
                    // the unit is not ready.
                    interstitialLoadedMap.put(adUnitId, false);
                }

                // 2. 获取最大重试次数配置
                int maxRetryCount = getMaxRetryAttempts(adUnitId);

                // 3. 获取或初始化重试次数记录
                Integer retryCount = retryAttemptMap.get(adUnitId);
                int currentRetryCount = (retryCount == null) ? 0 : retryCount;

                // 更新重试次数，添加溢出检查
                int newRetryCount = currentRetryCount + 1;
                // The wrap to a negative value is guarded so the count never goes below 1.
                if (newRetryCount < 0) {
                    // 防止溢出
                    newRetryCount = 1;
                    HwLogManager.i(TAG, "插屏重试次数异常，重置为1: " + adUnitId);
                }
                // Example with a limit of 3: failures 1 to 3 retry after 2, 4 and 8 seconds; the
                // 4th goes to handleMaxRetryReached, which clears the count.
                retryAttemptMap.put(adUnitId, newRetryCount);

                HwLogManager.i(TAG, "插屏广告加载失败重试: " + adUnitId +
                        ", 当前重试次数: " + newRetryCount + ", 最大重试次数: " + maxRetryCount +
                        ", 错误信息: " + error.getMessage());

                // 4. 检查是否达到最大重试次数
                if (newRetryCount <= maxRetryCount) {
                    // 计算重试延迟时间（使用指数退避策略）
                    long retryDelayMs = calculateRetryDelay(newRetryCount);

                    // 添加日志记录重试计划
                    HwLogManager.i(TAG, "准备重试插屏广告: " + adUnitId +
                            ", 第" + newRetryCount + "次重试" + ", 延迟" + retryDelayMs + "ms");

                    // 使用延迟重试
                    scheduleInterstitialAdRetry(adUnitId, retryDelayMs);
                } else {
                    HwLogManager.i(TAG, "插屏广告重试次数已达上限: " + adUnitId +
                            ", 重试次数: " + newRetryCount + ", 上限: " + maxRetryCount);
                    // 最终失败处理
                    handleMaxRetryReached(adUnitId, error);
                }
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                // A successful load sets the flag, caches revenue and resets retries. It does not
                // change the target tier or trigger more requests.
                HwLogManager.i(TAG, "插屏广告加载成功: " + adUnitId + ", 收入: " + ad.getRevenue() + ", 网络: " + ad.getNetworkName());

                // 检查广告价值是否为0，如果是则尝试用底价替代
                double adRevenue = ad.getRevenue();
                // The revenue cached here is what getBestInterstitialAdUnitId compares before the
                // ad is ever shown.
                if (adRevenue == 0.0) {
                    String adSource = ad.getNetworkName();
                    // 针对Facebook Audience Network广告源的特殊处理
                    if (adSource != null && (adSource.toLowerCase().contains("facebook") || adSource.toLowerCase().contains("meta") || adSource.toLowerCase().contains("audience network"))) {
                        double bottomPrice = getAdUnitMinPrice(adUnitId);
                        if (bottomPrice > 0) {
                            adRevenue = bottomPrice / 1000.0;
                        }
                    }
                }

                // 标记广告已加载
                interstitialLoadedMap.put(adUnitId, true);
                // Overwrites any earlier value for this unit, so a reload replaces the revenue of
                // the ad that was shown before.
                interstitialRevenueMap.put(adUnitId, adRevenue);

                // 重置重试次数
                retryAttemptMap.put(adUnitId, 0);

                // The analytics event carries the substituted revenue, not ad.getRevenue().
                if (hwAdsMain.analyticsManager != null) {
                    String params = "adType=interAdLoaded&adUnitId=" + adUnitId + "&adNetworkName=" + ad.getNetworkName() + "&adRevenue=" + adRevenue;
                    hwAdsMain.analyticsManager.postAdjustAdRecordEvent(params);
                }
                if (hwAdsMain.mInterListener != null){
                    hwAdsMain.mInterListener.onInterstitialLoaded();
                }
            }
        });

        // 存储广告实例
        interstitialAdMap.put(adUnitId, interstitialAd);
        // The unit is registered in all four maps before loadAd, so callbacks that fire early find
        // its entries.
        interstitialLoadedMap.put(adUnitId, false);
        interstitialRevenueMap.put(adUnitId, 0.0);
        retryAttemptMap.put(adUnitId, 0);

        // 开始加载
        interstitialAd.loadAd();
    }

    /**
     * 确保兜底广告总是可用
     */
    public final void ensureFallbackAdAvailable() {
        // A reload is needed when the unit is missing, its flag is not TRUE, or the SDK says it is
        // not ready.
        boolean needsRequest = false;
        String reason = "";

        // On a missing unit createInterstitialAd builds a new instance. On the other two cases it
        // reuses the existing one and calls loadAd.
        if (!interstitialAdMap.containsKey(fallbackAdUnitId)) {
            needsRequest = true;
            reason = "插屏兜底广告不存在";
        } else if (!Boolean.TRUE.equals(interstitialLoadedMap.get(fallbackAdUnitId))) {
            needsRequest = true;
            reason = "插屏兜底广告未加载";
        } else {
            // 检查广告是否就绪
            MaxInterstitialAd fallbackAd = interstitialAdMap.get(fallbackAdUnitId);
            if (fallbackAd == null || !fallbackAd.isReady()) {
                needsRequest = true;
                reason = "插屏兜底广告状态异常";
            }
        }

        if (needsRequest) {
            HwLogManager.i(TAG, reason + "，重新请求兜底广告: " + fallbackAdUnitId);
            // The request flag is set false and then true around the call, so it ends up true even
            // if createInterstitialAd skipped an invalid ID.
            hasFallbackAdRequested = false;
            createInterstitialAd(fallbackAdUnitId, 0);
            hasFallbackAdRequested = true;

            // 低价值用户请求兜底广告也需要增加轮转计数
            if (isLowValueUser) {
                // Only low-value users count a fallback reload as a rotation. Tiered rounds
                // already count themselves.
                incrementAndTrackRequestRotation();
            }
        } else {
            HwLogManager.i(TAG, "插屏兜底广告状态正常: " + fallbackAdUnitId);
        }
    }

    /**
     * 在补充层级中查找价格高于当前层级的最低价层级
     * @param currentTier 当前补充层级
     * @return 更高价格的补充层级，如果没有则返回null
     */
    public final PriceTier findHigherSupplementTier(PriceTier currentTier) {
        // Null input or an empty list returns null, which callers read as already at the top
        // price.
        if (currentTier == null || supplementPriceTiers.isEmpty()) {
            return null;
        }

        double currentPrice = currentTier.getMinPrice();
        PriceTier higherTier = null;

        // 在插屏补充层级中寻找比当前价格高的最小层级
        for (PriceTier supplementTier : supplementPriceTiers) {
            // The next strictly higher price is chosen. Example: prices 1, 2, 2 and 5 with current
            // 2 give 5; equal prices are skipped.
            if (supplementTier.getMinPrice() > currentPrice) {
                if (higherTier == null || supplementTier.getMinPrice() < higherTier.getMinPrice()) {
                    higherTier = supplementTier;
                }
            }
        }

        if (higherTier != null) {
            HwLogManager.i(TAG, "找到更高价格的插屏补充层级: " + higherTier.getTier() +
                    ", 价格: " + higherTier.getMinPrice() + " (当前价格: " + currentPrice + ")");
        } else {
            HwLogManager.i(TAG, "未找到更高价格的插屏补充层级 (当前价格: " + currentPrice + ")");
        }

        return higherTier;
    }

    /**
     * 根据层级号查找对应的价格层级配置
     * @param tierNumber 层级号
     * @return 价格层级配置，如果找不到返回null
     */
    public final PriceTier findPriceTierByTierNumber(int tierNumber) {
        // 首先在常规广告层级中查找
        for (PriceTier tier : activePriceTiers) {
            // Regular tiers are searched first, so a regular tier numbered 200 or more would hide
            // a supplement tier with the same number.
            if (tier.getTier() == tierNumber) {
                return tier;
            }
        }

        // 如果是补充层级，在补充层级列表中查找
        if (isSupplementTierNumber(tierNumber)) {
            // Supplement tiers are searched only for numbers of 200 and above.
            for (PriceTier tier : supplementPriceTiers) {
                if (tier.getTier() == tierNumber) {
                    HwLogManager.i(TAG, "在插屏补充层级中找到: tier=" + tierNumber + ", adUnitId=" + tier.getAdUnitId());
                    return tier;
                }
            }
        }

        return null;
    }

    /**
     * 根据用户价值查找对应的广告层级
     * @param userValue 用户价值
     * @return 应该使用的广告层级
     */
    public final int findTierByUserValue(double userValue) {
        // Zero value or no tiers maps to the highest tier; with an empty list getHighestTier
        // returns 1.
        if (userValue <= 0 || activePriceTiers.isEmpty()) {
            // 没有价值记录或没有层级配置时使用最高层级
            int highestTier = getHighestTier();
            HwLogManager.i(TAG, "插屏无价值记录，返回最高层级: " + highestTier);
            return highestTier;
        }

        // 检查是否低于所有层级的最低要求
        if (isValueBelowAllTiers(userValue)) {
            // 如果广告价值低于所有层级，使用最低层级
            int lowestTier = getLowestTier();
            // A value below every tier price maps to the cheapest tier (the largest number) and
            // not to no tier at all.
            HwLogManager.i(TAG, "插屏价值低于所有层级(" + userValue + ")，返回最低层级: " + lowestTier);
            return lowestTier;
        }

        // 检查是否高于所有层级的最高要求
        if (isValueAboveAllTiers(userValue)) {
            // 如果插屏广告价值明显高于所有层级（高于最高层级50%以上），使用最高层级
            int highestTier = getHighestTier();
            // "Above all" means more than 1.5 times the price of the smallest-numbered tier.
            HwLogManager.i(TAG, "插屏价值高于所有层级(" + userValue + ")，返回最高层级: " + highestTier);
            return highestTier;
        }

        // 正常情况，按层级顺序查找匹配的价格层级
        // 创建副本以防止并发修改
        List<PriceTier> sortedTiers = new ArrayList<>(activePriceTiers);

        // 确保层级按从小到大排列
        Collections.sort(sortedTiers, new Comparator<PriceTier>() {
            @Override
            public int compare(PriceTier t1, PriceTier t2) {
                return Integer.compare(t1.getTier(), t2.getTier());
            }
        });

        // Returns the first tier in ascending number order whose price the value reaches. Example:
        // prices tier1=10, tier2=5, tier3=2 and value 6 give tier 2; 20 gives tier 1 by the rule
        // above; 1 gives tier 3.
        for (int i = 0; i < sortedTiers.size(); i++) {
            PriceTier tier = sortedTiers.get(i);
            if (userValue >= tier.getMinPrice()) {
                HwLogManager.i(TAG, "插屏找到匹配层级: 用户价值=" + userValue +
                        ", 层级=" + tier.getTier() + ", 最低价=" + tier.getMinPrice());
                return tier.getTier();
            }
        }

        // 如果都不匹配，返回最低层级
        int lowestTier = getLowestTier();
        HwLogManager.i(TAG, "插屏未找到匹配层级，返回最低层级: " + lowestTier);
        return lowestTier;
    }

    /**
     * 获取指定广告单元ID对应的底价
     * @param adUnitId 广告单元ID
     * @return 底价，如果找不到则返回0
     */
    public final double getAdUnitMinPrice(String adUnitId) {
        // The fallback has no configured price, so its zero revenue is never replaced.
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

        // Returns 0 for an unknown unit, which leaves a zero revenue unchanged at every call site.
        Log.w(TAG, "未找到插屏广告单元对应的底价: " + adUnitId);
        return 0.0;
    }

    /**
     * 比价逻辑：获取收益最高的广告单元ID
     * @return 收益最高的广告单元ID，如果没有可用广告则返回null
     */
    public String getBestInterstitialAdUnitId() {
        // Removing ads also makes showBestInterstitialAd return false, because it relies on this
        // method.
        if (hasRemoveAds) return null;

        // 收集所有已加载且可用的广告
        List<String> availableAdUnits = new ArrayList<>();

        // Iterates the loaded flags and checks each instance, so entries without an instance are
        // ignored.
        for (Map.Entry<String, Boolean> entry : interstitialLoadedMap.entrySet()) {
            String adUnitId = entry.getKey();
            Boolean isLoaded = entry.getValue();

            if (Boolean.TRUE.equals(isLoaded) && interstitialAdMap.containsKey(adUnitId)) {
                MaxInterstitialAd ad = interstitialAdMap.get(adUnitId);
                if (ad != null && ad.isReady()) {
                    availableAdUnits.add(adUnitId);
                }
            }
        }

        // 没有可用广告
        if (availableAdUnits.isEmpty()) {
            Log.w(TAG, "没有可用的插屏广告");
            return null;
        }

        // 只有一个可用广告
        if (availableAdUnits.size() == 1) {
            // With one candidate the revenue comparison is skipped.
            return availableAdUnits.get(0);
        }

        HwLogManager.i(TAG, "检测到 " + availableAdUnits.size() + " 个可用插屏广告，开始比价");

        // 收集每个广告的收益信息用于比价
        double maxRevenue = -1;
        String bestAdUnitId = null;

        // 记录所有可用广告的收益信息用于分析
        for (String adUnitId : availableAdUnits) {
            Double revenue = interstitialRevenueMap.get(adUnitId);
            double adRevenue = (revenue != null) ? revenue : 0.0;

            HwLogManager.i(TAG, "插屏比价检查广告: " + adUnitId + ", 收入: " + adRevenue);

            // Strict greater-than keeps the first of equal revenues, and ConcurrentHashMap
            // iteration order is not defined, so ties have no set winner.
            if (adRevenue > maxRevenue) {
                maxRevenue = adRevenue;
                bestAdUnitId = adUnitId;
            }
        }

        // 记录比价结果
        if (bestAdUnitId != null) {
            // The tier lookup here only feeds logging. Supplement units are not found and log
            // nothing.
            if (!bestAdUnitId.equals(fallbackAdUnitId)) {
                // 查找广告源层级信息用于记录
                for (PriceTier tier : activePriceTiers) {
                    if (tier.getAdUnitId().equals(bestAdUnitId)) {
                        HwLogManager.i(TAG, "插屏比价结果 - 选择层级 " + tier.getTier() + " 广告: " + bestAdUnitId + ", 收入: " + maxRevenue);
                        break;
                    }
                }
            } else {
                HwLogManager.i(TAG, "插屏比价结果 - 选择兜底广告: " + bestAdUnitId + ", 收入: " + maxRevenue);
            }
        } else {
            Log.w(TAG, "插屏比价完成但未找到合适的广告");
        }

        return bestAdUnitId;
    }

    /**
     * 获取当前广告管理器应针对的目标层级
     * @return 当前目标层级
     */
    public final int getCurrentTargetTier() {
        // This value is only a fallback: a recorded currentRequestTargetTier takes priority.
        double adValue = latestAdRevenue;
        // 如果有最新广告收入，使用最新收入
        if (adValue > 0) {
            HwLogManager.i(TAG, "使用最新插屏广告价值计算目标层级: " + adValue);
        }
        // 否则使用历史平均值
        else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            adValue = getCurrentUserValue();
            HwLogManager.i(TAG, "使用历史插屏广告价值计算目标层级: " + adValue);
        } else {
            HwLogManager.i(TAG, "无有效插屏价值记录，使用默认值计算目标层级: 0.0");
            adValue = 0.0;
        }
        // findTierByUserValue runs and logs even when its result is then replaced by
        // currentRequestTargetTier.
        int targetTier = findTierByUserValue(adValue);

        // 如果有请求目标层级记录，优先使用
        if (currentRequestTargetTier > 0) {
            HwLogManager.i(TAG, "使用当前插屏请求目标层级: " + currentRequestTargetTier);
            return currentRequestTargetTier;
        }

        return targetTier;
    }

    public double getCurrentUserValue() {
        if (userValueHistory.isEmpty()) return 0;
        // One entry is returned as is. With two, the average is returned. Example: [2.0, 3.0]
        // gives 2.5.
        if (userValueHistory.size() == 1) return userValueHistory.get(0);

        double sum = 0;
        for (double value : userValueHistory) {
            sum += value;
        }
        // Because the history is capped at two, this is at most a two-value mean.
        return sum / userValueHistory.size();
    }

    /**
     * Returns the smallest tier number, which is the most expensive tier in this ordering.
     */
    public final int getHighestTier() {
        int minTier = Integer.MAX_VALUE;
        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() < minTier) {
                minTier = tier.getTier();
            }
        }
        // An empty tier list gives 1, so callers still get a usable number.
        return minTier == Integer.MAX_VALUE ? 1 : minTier;
    }

    /**
     * 获取插屏广告的低价值阈值
     * @return 低价值广告的收益阈值
     */
    public final double getLowValueThreshold() {
        try {
            // 从插屏广告专用配置获取阈值
            String thresholdStr = hwAdsMain.getInterLowValueThreshold();
            // The host supplies the threshold as a string. Only a parse error falls back to the
            // default 0.001.
            return Double.parseDouble(thresholdStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, "解析插屏低价值阈值失败，使用默认值0.001", e);
            return 0.001; // 默认阈值
        }
    }

    /**
     * Returns the largest tier number, the cheapest tier.
     */
    public final int getLowestTier() {
        // Starting at 1 means an empty list gives 1, and tier numbers below 1 can never be
        // returned.
        int maxTier = 1;
        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() > maxTier) {
                maxTier = tier.getTier();
            }
        }
        return maxTier;
    }

    /**
     * 获取广告单元ID对应的重试次数
     * @param adUnitId 广告单元ID
     * @return 重试次数
     */
    public final int getMaxRetryAttempts(String adUnitId) {
        try {
            // 优先从服务端配置获取重试次数
            if (adUnitId != null && !adUnitId.trim().isEmpty()) {
                // 检查hwAdsMain是否为null，作为一道安全防线
                if (hwAdsMain == null) {
                    HwLogManager.i(TAG, "hwAdsMain为null，使用插屏默认重试次数: 6");
                    return 6;
                }

                // The host's value is clamped to 0..6. A value of 0 means the first failure
                // already goes to handleMaxRetryReached.
                int serverRetryCount = hwAdsMain.getAdRetryFrequency(adUnitId);
                if (serverRetryCount < 0) {
                    HwLogManager.i(TAG, "服务端插屏配置重试次数小于0，使用0: " + adUnitId);
                    return 0;
                } else if (serverRetryCount > 6) {
                    HwLogManager.i(TAG, "服务端插屏配置重试次数过大，限制为6: " + adUnitId);
                    return 6;
                }
                HwLogManager.i(TAG, "使用服务端插屏配置重试次数: " + adUnitId + " -> " + serverRetryCount);
                return serverRetryCount;
            }

            // 如果广告ID为空，返回默认值
            HwLogManager.i(TAG, "插屏广告ID为空，使用默认重试次数: 6");
            // A blank ID and any exception from the host both give the default of 6.
            return 6;
        } catch (Exception e) {
            // 发生任何异常时，使用默认值
            Log.i(TAG, "获取插屏重试次数时发生异常，使用默认值: " + adUnitId, e);
            return 6;
        }
    }

    /**
     * 获取当前准备好的广告数量
     * @return 准备好的广告数量
     */
    public final int getReadyAdsCount() {
        int count = 0;

        for (Map.Entry<String, MaxInterstitialAd> entry : interstitialAdMap.entrySet()) {
            MaxInterstitialAd ad = entry.getValue();
            String adUnitId = entry.getKey();

            // Uses the same two-part readiness test as the other availability checks.
            if (ad != null && ad.isReady() && Boolean.TRUE.equals(interstitialLoadedMap.get(adUnitId))) {
                count++;
            }
        }

        return count;
    }

    /**
     * 获取需要保留在缓存中的次高价广告素材价格阈值
     * @return 保留素材价格阈值
     */
    public final double getReserveSecondHighest() {
        try {
            // 从插屏广告专用配置获取阈值
            String thresholdStr = hwAdsMain.getReserveSecondHighest();
            // The result is compared with raw revenue, not revenue × 1000. A parse error gives
            // 0.01.
            return Double.parseDouble(thresholdStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, "解析插屏保留次高价阈值失败，使用默认值0.01", e);
            return 0.01; // 默认阈值
        }
    }

    /**
     * 从当前可用的广告中获取收入最高的广告单元ID，排除当前正在展示的广告
     * @param currentShowingAdUnitId 当前正在展示的广告单元ID
     * @return 排除展示广告后收入最高的广告单元ID，如果没有则返回null
     */
    public final String getSecondHighestRevenueAdUnitId(String currentShowingAdUnitId) {
        // 用于存储广告ID和对应价格的列表
        List<Map.Entry<String, Double>> adRevenueList = new ArrayList<>();

        try {
            // 遍历所有已加载的广告，收集价格信息
            for (Map.Entry<String, MaxInterstitialAd> entry : interstitialAdMap.entrySet()) {
                String adUnitId = entry.getKey();
                MaxInterstitialAd ad = entry.getValue();

                // 排除当前正在展示的广告
                if (adUnitId.equals(currentShowingAdUnitId)) {
                    HwLogManager.i(TAG, "排除当前展示的插屏广告: " + adUnitId);
                    continue;
                }

                // 只考虑已加载且可用的广告
                if (ad != null && ad.isReady()) {
                    Boolean isLoaded = interstitialLoadedMap.get(adUnitId);
                    if (Boolean.TRUE.equals(isLoaded)) {
                        Double revenue = interstitialRevenueMap.get(adUnitId);
                        double adRevenue = (revenue != null) ? revenue : 0.0;
                        adRevenueList.add(new AbstractMap.SimpleEntry<>(adUnitId, adRevenue));
                    }
                }
            }

            HwLogManager.i(TAG, "找到 " + adRevenueList.size() + " 个候选插屏广告进行最高价排序");

            // 如果没有候选广告，返回null
            if (adRevenueList.isEmpty()) {
                HwLogManager.i(TAG, "无候选插屏广告，无法确定最高价");
                return null;
            }

            // 按价格降序排序
            Collections.sort(adRevenueList, new Comparator<Map.Entry<String, Double>>() {
                @Override
                public int compare(Map.Entry<String, Double> e1, Map.Entry<String, Double> e2) {
                    // Sorted by revenue in descending order, so index 0 is the top earner among
                    // the remaining ready ads.
                    return Double.compare(e2.getValue(), e1.getValue());
                }
            });

            // Only the first key is used. Any exception in the scan or sort returns null, so
            // nothing is reserved.
            return adRevenueList.get(0).getKey();
        } catch (Exception e) {
            Log.e(TAG, "getSecondHighestRevenueAdUnitId 插屏发生异常", e);
            return null;
        }
    }

    /**
     * 处理达到最大重试次数
     */
    public final void handleMaxRetryReached(String adUnitId, MaxError error) {
        try {
            // 如果是兜底广告，通知监听器
            if (adUnitId != null && adUnitId.equals(fallbackAdUnitId)) {
                Log.e(TAG, "插屏兜底广告重试失败，通知监听器: " + adUnitId);

                // 通知监听器插屏加载失败
                if (hwAdsMain != null && hwAdsMain.mInterListener != null) {
                    hwAdsMain.mInterListener.onInterstitialFailed();
                }
            }

            // 清理重试次数记录以便下次重新开始
            if (adUnitId != null) {
                // Removing the count lets a later load of this unit start again with a full retry
                // budget.
                retryAttemptMap.remove(adUnitId);
            }

            HwLogManager.i(TAG, "插屏广告加载最终失败处理完成: " + adUnitId);
        } catch (Exception e) {
            Log.e(TAG, "处理插屏最大重试次数时发生异常: " + adUnitId, e);
        }
    }

    /**
     * 增加请求轮转计数并记录
     */
    public final void incrementAndTrackRequestRotation() {
        // Persisted at once, so the count survives restarts within the day. checkAndResetUserValue
        // zeroes it on a new day.
        this.requestRotationCount += 1;
        pref.edit().putInt("request_rotation_count_inter", this.requestRotationCount).apply();
        if (hwAdsMain.analyticsManager != null) {
            // 记录插屏请求轮转变化
            String params = "adType=interRequestRotationCount&request_rotation=" + requestRotationCount;
            hwAdsMain.analyticsManager.postAdjustAdRecordEvent(params);
            HwLogManager.i(TAG,"记录插屏广告请求轮转: " + requestRotationCount);
        }
    }

    /**
     * 初始化广告请求方法
     */
    public void initializeAdRequest() {
        // An early return, so neither the rotation count nor the maps change for users who removed
        // ads.
        if (hasRemoveAds) {
            HwLogManager.i(TAG, "用户已购买去广告，跳过插屏广告初始化");
            return;
        }

        // 记录首次请求轮次变化
        if (isFirstRequest) {
            // A first round counts one rotation and loads only the fallback. Tiers follow once
            // that fallback has been shown or has failed to display.
            incrementAndTrackRequestRotation();
            // 首次请求时，加载兜底广告
            HwLogManager.i(TAG, "首次请求，加载插屏兜底广告: " + fallbackAdUnitId);
            createInterstitialAd(fallbackAdUnitId, 0);
            hasFallbackAdRequested = true;
        } else {
            // 非首次请求，根据用户价值请求对应层级广告
            HwLogManager.i(TAG, "非首次请求，根据历史价值请求插屏广告");
            requestAdsBasedOnUserValue();
        }
    }

    /**
     * 检查广告是否属于目标层级范围（目标层级、N-1、N+1）
     */
    public final boolean isAdInTargetTierRange(int adTier, int targetTier) {
        // 目标层级
        if (adTier == targetTier) {
            HwLogManager.i(TAG, "插屏广告属于目标层级: " + adTier);
            return true;
        }

        // 目标层级+1
        if (adTier == targetTier + 1 && targetTier < getLowestTier()) {
            HwLogManager.i(TAG, "插屏广告属于目标层级+1: " + adTier + " (目标: " + targetTier + ")");
            return true;
        }

        // 目标层级-1
        if (adTier == targetTier - 1 && targetTier > getHighestTier()) {
            HwLogManager.i(TAG, "插屏广告属于目标层级-1: " + adTier + " (目标: " + targetTier + ")");
            return true;
        }

        HwLogManager.i(TAG, "插屏广告不在目标层级范围内: 广告层级=" + adTier + ", 目标层级=" + targetTier);
        return false;
    }

    public boolean isAnyInterstitialAdLoaded() {
        if (hasRemoveAds) return false;
        // Returns on the first unit that both flags and the SDK report ready, without comparing
        // revenue.
        for (Map.Entry<String, Boolean> entry : interstitialLoadedMap.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                String adUnitId = entry.getKey();
                // 检查广告是否真的就绪
                MaxInterstitialAd ad = interstitialAdMap.get(adUnitId);
                if (ad != null && ad.isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查是否为新的一天
     */
    public final boolean isNewDay(long lastDate, long currentDate) {
        Calendar lastCal = Calendar.getInstance();
        lastCal.setTimeInMillis(lastDate);

        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(currentDate);

        // Compares calendar dates in the device's default time zone. Example: 23:59 then 00:01 is
        // a new day, and the same date one year apart differs by year.
        return lastCal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR) ||
                lastCal.get(Calendar.DAY_OF_YEAR) != currentCal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 判断给定的层级号是否为插屏补充层级
     * @param tierNumber 层级号
     * @return true if 是插屏补充层级
     */
    public final boolean isSupplementTierNumber(int tierNumber) {
        // 补充层级号在配置层级基础上加200
        return tierNumber >= 200;
    }

    /**
     * 检查用户价值是否高于所有层级
     * @param userValue 用户价值
     * @return true if 用户价值高于所有层级(超过最高层级50%)
     */
    public final boolean isValueAboveAllTiers(double userValue) {
        if (activePriceTiers.isEmpty() || userValue <= 0) return false;

        // 找到最高层级（即数字最小的层级）
        double highestTierPrice = 0;
        int minTierNumber = Integer.MAX_VALUE;

        // The price comes from the smallest tier number, not the largest price. Example: a tier 1
        // price of 10 makes any value above 15 count as above all tiers.
        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() < minTierNumber) {
                minTierNumber = tier.getTier();
                highestTierPrice = tier.getMinPrice();
            }
        }

        // 如果用户价值高于最高层级的50%以上，则认为高于所有层级
        return userValue > (highestTierPrice * 1.5);
    }

    /**
     * 检查用户价值是否低于所有层级
     * @param userValue 用户价值
     * @return true if 用户价值低于所有层级
     */
    public final boolean isValueBelowAllTiers(double userValue) {
        // Empty tiers or a non-positive value count as below all tiers, while isValueAboveAllTiers
        // returns false for the same input.
        if (activePriceTiers.isEmpty() || userValue <= 0) return true;

        // 找到最低层级的阈值
        double lowestTierPrice = Double.MAX_VALUE;

        // Uses the cheapest price in the list, whatever its tier number.
        for (PriceTier tier : activePriceTiers) {
            if (tier.getMinPrice() < lowestTierPrice) {
                lowestTierPrice = tier.getMinPrice();
            }
        }

        // 如果用户价值低于最低层级的阈值，则认为低于所有层级
        return userValue < lowestTierPrice;
    }

    /**
     * 从SP加载用户价值历史
     */
    public final void loadUserValueFromPrefs() {
        userValueHistory.clear();
        String historyStr = pref.getString("interstitial_user_value", "");

        if (!historyStr.isEmpty()) {
            // Entries that cannot be parsed are logged and skipped, so a damaged value loses only
            // that entry.
            String[] values = historyStr.split(",");
            for (String value : values) {
                try {
                    userValueHistory.add(Double.parseDouble(value));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "解析插屏用户价值失败", e);
                }
            }
        }

        HwLogManager.i(TAG, "从本地加载插屏用户价值历史: " + userValueHistory.size() + " 条记录");
    }

    /**
     * 解析插屏补充层级配置
     */
    public final void parseSupplementLevels() {
        // 清空现有层级配置
        supplementPriceTiers.clear();

        // 获取服务端返回的supplement levels
        String supplementLevels = hwAdsMain.getSupplementLevels();

        // 如果配置为空，直接返回
        if (supplementLevels == null || supplementLevels.trim().isEmpty()) {
            HwLogManager.i(TAG, "插屏补充层级配置为空");
            return;
        }

        // A malformed element stops parsing. Elements read before it stay in the list without
        // being sorted, because the sort is inside the same try.
        try {
            // 解析JSON配置
            JSONArray supplementArray = new JSONArray(supplementLevels);
            for (int i = 0; i < supplementArray.length(); i++) {
                JSONObject levelObj = supplementArray.getJSONObject(i);

                // 获取插屏补充层级配置参数
                String adUnitId = levelObj.getString("ad_unit_id");
                double minPrice = levelObj.getDouble("min_price");
                // The +200 offset keeps supplement tier numbers apart from regular ones. Example:
                // configured tier 3 becomes 203.
                int tier = levelObj.getInt("tier") + 200;
                // 创建插屏补充层级配置
                PriceTier priceTier = new PriceTier(adUnitId, minPrice, tier);
                supplementPriceTiers.add(priceTier);
            }

            // 按层级排序（从小到大）
            Collections.sort(supplementPriceTiers, new Comparator<PriceTier>() {
                @Override
                public int compare(PriceTier t1, PriceTier t2) {
                    return Integer.compare(t1.getTier(), t2.getTier());
                }
            });

            // 打印解析结果日志
            HwLogManager.i(TAG, "解析插屏补充层级配置成功，共 " + supplementPriceTiers.size() + " 个层级");
            for (PriceTier tier : supplementPriceTiers) {
                HwLogManager.i(TAG, "插屏补充层级: " + tier.getTier() +
                        ", ID: " + tier.getAdUnitId() +
                        ", 价格: " + tier.getMinPrice());
            }
        } catch (Exception e) {
            Log.e(TAG, "解析插屏补充层级配置失败", e);
        }
    }

    /**
     * 记录展示的广告来源
     * @param adUnitId 广告单元ID
     */
    public final void recordAdDisplaySource(String adUnitId) {
        // 检查是否是次高价缓存的广告
        if (secondHighestCacheMap.containsKey(adUnitId) && Boolean.TRUE.equals(secondHighestCacheMap.get(adUnitId))) {
            // The reserve mark takes priority, so a reserved supplement ad is recorded as
            // cached_second_highest.
            displayedAdSource = "cached_second_highest";
            HwLogManager.i(TAG, "记录插屏展示广告来源: 次高价缓存");
        } else {
            // 检查是否是补充层级广告
            boolean isSupplementAd = false;
            // Only supplement unit IDs are compared here; tier numbers are not used.
            for (PriceTier tier : supplementPriceTiers) {
                if (tier.getAdUnitId().equals(adUnitId)) {
                    isSupplementAd = true;
                    break;
                }
            }

            if (isSupplementAd) {
                displayedAdSource = "supplement";
                HwLogManager.i(TAG, "记录插屏展示广告来源: 补充层级");
            } else {
                displayedAdSource = "normal";
                HwLogManager.i(TAG, "记录插屏展示广告来源: 正常层级");
            }
        }
    }

    /**
     * 重新加载刚展示完的广告
     */
    public final void reloadDisplayedAd(String displayedAdUnitId, int tierNumber) {
        // The flag is cleared first so createInterstitialAd does not skip the unit as already
        // loaded. It then reuses the instance and calls loadAd.
        HwLogManager.i(TAG, "重新加载刚展示完的插屏广告: " + displayedAdUnitId + ", 层级: " + tierNumber);

        // 标记旧广告为未加载
        interstitialLoadedMap.put(displayedAdUnitId, false);

        // 重新加载广告
        createInterstitialAd(displayedAdUnitId, tierNumber);
    }

    /**
     * 根据用户广告价值请求对应层级广告
     */
    public final void requestAdsBasedOnUserValue() {
        // Removing ads skips everything, including the fallback check.
        if ( hasRemoveAds) return;

        // 如果是低价值用户，不请求其他层级的广告，但仍需确保兜底广告
        if (isLowValueUser) {
            // Low-value users keep only the fallback, and no rotation is counted unless the
            // fallback needs a reload.
            HwLogManager.i(TAG, "低价值用户，只请求插屏兜底广告");
            ensureFallbackAdAvailable();
            return;
        }

        // 确保兜底广告始终可用
        ensureFallbackAdAvailable();

        // 使用最新插屏广告收入（如果有）
        double adValue = 0.0;
        // Same value choice as clearNonFallbackAdsAndRequestNew: the latest revenue × 1000, else
        // the history average on a later same-day launch, else 0, which maps to the highest tier.
        if (latestAdRevenue > 0) {
            adValue = latestAdRevenue;
            HwLogManager.i(TAG, "使用最新插屏广告价值: " + adValue);
        }
        // 如果没有最新收入且当天二次请求，使用历史平均值
        else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            adValue = getCurrentUserValue();
            HwLogManager.i(TAG, "当天二次启动，使用历史插屏广告价值: " + adValue);
        } else {
            // 首次请求时没有历史值，使用0
            adValue = 0.0;
            HwLogManager.i(TAG, "无有效插屏价值记录，使用默认值: " + adValue);
        }

        // 计算目标插屏层级
        int targetTier = findTierByUserValue(adValue);
        currentRequestTargetTier = targetTier; // 更新当前请求目标层级

        HwLogManager.i(TAG, "根据用户价值请求插屏广告 - 当前价值: " + adValue +
                ", 目标层级: " + targetTier + ", 上次展示层级: " + lastShowTier);

        // 增加请求轮转计数并跟踪
        incrementAndTrackRequestRotation();

        // 确定需要请求的广告层级列表 (N-1, N, N+1)
        List<Integer> tiersToRequest = new ArrayList<>();
        tiersToRequest.add(targetTier); // 添加当前目标层级

        // 检查是否低于所有层级，如果是则只加载最低层的广告
        boolean isLowTier = isValueBelowAllTiers(adValue);
        // A low value requests only the target, which findTierByUserValue has already set to the
        // cheapest tier.
        if (isLowTier) {
            HwLogManager.i(TAG, "低价值情况(" + adValue + ")，只请求最低插屏层级: " + targetTier);
        } else {
            // 添加下一个层级 (N+1)
            if (targetTier < getLowestTier()) {
                // Unlike clearNonFallbackAdsAndRequestNew, N+1 is added even when cached. The
                // loading loop below skips cached tiers anyway.
                tiersToRequest.add(targetTier + 1);
                HwLogManager.i(TAG, "添加插屏N+1层请求: " + (targetTier + 1));
            }

            // 添加前一个层级 (N-1)
            if (targetTier > getHighestTier()) {
                tiersToRequest.add(targetTier - 1);
                HwLogManager.i(TAG, "添加插屏N-1层请求: " + (targetTier - 1));
            }
        }

        // 依次加载所有需要的广告
        for (Integer tier : tiersToRequest) {
            // Tier numbers with no configured tier are skipped without a message.
            PriceTier priceTier = findPriceTierByTierNumber(tier);
            if (priceTier != null) {
                // 如果已经有缓存，跳过请求
                if (interstitialAdMap.containsKey(priceTier.getAdUnitId()) &&
                        Boolean.TRUE.equals(interstitialLoadedMap.get(priceTier.getAdUnitId()))) {
                    HwLogManager.i(TAG, "插屏层级 " + tier + " 广告已缓存: " + priceTier.getAdUnitId());
                } else {
                    HwLogManager.i(TAG, "请求插屏层级 " + tier + " 广告: " + priceTier.getAdUnitId());
                    createInterstitialAd(priceTier.getAdUnitId(), tier);
                }
            }
        }
    }

    /**
     * 保存用户价值历史到SP
     */
    public final void saveUserValueToPrefs() {
        // Values are joined by commas in history order, and the trailing comma is removed below.
        StringBuilder sb = new StringBuilder();
        for (Double value : userValueHistory) {
            if (value != null) {
                sb.append(value).append(",");
            }
        }
        // An empty history saves an empty string, which loadUserValueFromPrefs reads back as no
        // records.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        // Every save also moves the reset date to now, which is what checkAndResetUserValue
        // compares against.
        pref.edit().putString("interstitial_user_value", sb.toString())
                .putLong("last_interstitial_value_reset_date", System.currentTimeMillis())
                .apply();
    }

    /**
     * 调度插屏广告延迟重试加载
     */
    public final void scheduleInterstitialAdRetry(final String adUnitId, long delay) {
        try {
            // 参数校验
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                HwLogManager.i(TAG, "插屏重试调度: 广告ID为空");
                return;
            }

            // 延迟时间范围校验
            if (delay < 0) {
                // Delays are clamped to 0..5 minutes; a negative delay becomes 1 second.
                delay = 1000; // 默认1秒
            } else if (delay > 5 * 60 * 1000) {
                delay = 5 * 60 * 1000; // 最大延迟5分钟
            }

            // new Handler() takes the calling thread's Looper. On a thread without one the
            // constructor throws, the outer catch runs and the ad is loaded at once with no delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 再次检查用户状态和广告状态
                        if (hasRemoveAds) {
                            HwLogManager.i(TAG, "用户已购买去广告，取消插屏重试: " + adUnitId);
                            return;
                        }

                        // 获取广告实例
                        MaxInterstitialAd ad = interstitialAdMap.get(adUnitId);
                        // The instance is looked up again at run time, so a unit destroyed during
                        // the delay is not retried.
                        if (ad != null) {
                            // 检查广告是否已经加载成功
                            Boolean isLoaded = interstitialLoadedMap.get(adUnitId);
                            // A load that succeeded during the delay cancels the retry.
                            if (!Boolean.TRUE.equals(isLoaded)) {
                                HwLogManager.i(TAG, "执行延迟重试插屏广告: " + adUnitId);
                                ad.loadAd();
                            } else {
                                HwLogManager.i(TAG, "插屏广告已加载成功，取消重试: " + adUnitId);
                            }
                        } else {
                            HwLogManager.i(TAG, "插屏广告实例不存在，取消重试: " + adUnitId);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "执行延迟重试插屏广告时发生异常: " + adUnitId, e);
                    }
                }
            }, delay);
        } catch (Exception e) {
            // 最外层的异常捕获，确保整个方法不会崩溃
            Log.e(TAG, "调度延迟重试插屏广告时发生异常: " + adUnitId, e);

            // 即使出现异常，也尝试直接加载广告（最佳努力）
            try {
                // If scheduling fails, this immediate load replaces the delayed retry.
                MaxInterstitialAd ad = interstitialAdMap.get(adUnitId);
                if (ad != null) {
                    ad.loadAd();
                }
            } catch (Exception fallbackEx) {
                Log.e(TAG, "立即重试插屏广告也失败: " + adUnitId, fallbackEx);
            }
        }
    }

    /**
     * 根据用户价值映射到最合适的插屏补充层级
     * @param userValue 用户价值
     * @return 匹配的插屏补充层级，如果找不到返回null
     */
    public final PriceTier selectSupplementTierByPrice(double userValue) {
        if (supplementPriceTiers.isEmpty()) {
            HwLogManager.i(TAG, "插屏补充层级配置为空，无法选择补充层级");
            return null;
        }

        PriceTier bestMatch = null;
        double bestDiff = Double.MAX_VALUE;

        // Picks the closest price at or below the value. Example: prices 1, 2 and 5 with value 3
        // give 2; a value of 0.5 gives null.
        for (PriceTier tier : supplementPriceTiers) {
            // 找到价格小于等于当前价值且差距最小的
            if (tier.getMinPrice() <= userValue) {
                double diff = userValue - tier.getMinPrice();
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestMatch = tier;
                }
            }
        }

        if (bestMatch != null) {
            HwLogManager.i(TAG, "选择插屏补充层级: 层级=" + bestMatch.getTier() +
                    ", 价格=" + bestMatch.getMinPrice() + ", 目标价格=" + userValue);
        } else {
            HwLogManager.i(TAG, "未找到合适的插屏补充层级，目标价格: " + userValue);
        }

        return bestMatch;
    }

    /**
     * 设置插屏广告层级配置
     */
    public void setPriceTiers(List<PriceTier> tiers) {
        // The old list is replaced in place, so references to activePriceTiers stay valid.
        this.activePriceTiers.clear();
        this.activePriceTiers.addAll(tiers);

        // 确保按层级从小到大排序 (1为最高层级)
        Collections.sort(this.activePriceTiers, new Comparator<PriceTier>() {
            @Override
            public int compare(PriceTier t1, PriceTier t2) {
                return Integer.compare(t1.getTier(), t2.getTier());
            }
        });

        HwLogManager.i(TAG, "设置插屏价格层级: " + activePriceTiers.size() + " 个层级");
    }

    /**
     * 设置去广告状态
     */
    public void setRemoveAdsStatus(boolean hasRemoveAds) {
        this.hasRemoveAds = hasRemoveAds;

        // Turning removal on destroys every ad. Turning it off again loads nothing until a request
        // method runs.
        if (hasRemoveAds) {
            HwLogManager.i(TAG, "用户已购买去广告，将不再加载插屏广告");
            clearAllInterstitialAds();
        }
    }

    /**
     * 检查是否需要重新加载刚展示完的广告
     */
    public final boolean shouldReloadDisplayedAd(String adUnitId, int tierNumber) {
        // 兜底广告总是重新加载
        if (tierNumber == 0) {
            // Tier 0 always reloads, but onAdHidden calls this only for positive tiers.
            HwLogManager.i(TAG, "插屏兜底广告总是重新加载: " + adUnitId);
            return true;
        }

        // 补充层级广告不重新加载
        if (isSupplementTierNumber(tierNumber)) {
            HwLogManager.i(TAG, "插屏补充层级广告不重新加载: " + adUnitId + ", 层级: " + tierNumber);
            return false;
        }

        // 检查常规层级广告是否属于目标层级范围
        int currentTargetTier = getCurrentTargetTier();
        // The range is measured against getCurrentTargetTier, which prefers the latest request
        // target.
        boolean isInRange = isAdInTargetTierRange(tierNumber, currentTargetTier);

        if (isInRange) {
            HwLogManager.i(TAG, "展示的插屏广告属于目标层级范围，重新加载: " +
                    adUnitId + ", 展示层级: " + tierNumber + ", 目标层级: " + currentTargetTier);
            return true;
        } else {
            HwLogManager.i(TAG, "展示的插屏广告不在目标层级范围，不重新加载: " +
                    adUnitId + ", 展示层级: " + tierNumber + ", 目标层级: " + currentTargetTier);
            return false;
        }
    }

    /**
     * 判断是否需要保留次高价广告素材
     * 基于当前展示价格与阈值的比较
     *
     * @param justShownAdRevenue 刚展示完广告的收入
     * @return 是否需要保留次高价广告素材
     */
    public final boolean shouldReserveSecondHighest(double justShownAdRevenue) {
        // 只有B组才执行此逻辑
        if (!"b".equalsIgnoreCase(firebaseAbTestGroup)) {
            HwLogManager.i(TAG, "Firebase AB测试A组，不保留插屏次高价素材");
            return false;
        }

        // 获取保留次高价广告素材阈值
        double constraint = getReserveSecondHighest();
        // The comparison is inclusive and uses raw revenue. Example: with the default 0.01,
        // revenue of exactly 0.01 keeps the reserve.
        boolean reserveSecond = justShownAdRevenue >= constraint;

        HwLogManager.i(TAG, "Firebase AB测试B组 - 插屏展示价格: " + justShownAdRevenue +
                ", 阈值: " + constraint + ", 是否保留次高价: " + reserveSecond);

        return reserveSecond;
    }

    /**
     * 展示最佳的插屏广告
     * @param entryPlace 插屏入口标识
     * @return 是否成功展示了插屏广告
     */
    public boolean showBestInterstitialAd(String entryPlace) {
        if (hasRemoveAds) return false;

        // 使用比价逻辑选择最佳广告
        String bestAdUnitId = getBestInterstitialAdUnitId();

        // 如果没有找到可用广告
        if (bestAdUnitId == null) {
            Log.w(TAG, "没有可用的插屏广告可展示");
            return false;
        }

        // 展示最佳广告
        final MaxInterstitialAd ad = interstitialAdMap.get(bestAdUnitId);
        // Rechecks readiness, because the ad's state can change after getBestInterstitialAdUnitId
        // picked it.
        if (ad != null && ad.isReady()) {
            HwLogManager.i(TAG, "展示插屏广告: " + bestAdUnitId + ", 标签: " + entryPlace);
            // Off the main thread the show needs the activity to post it; without one nothing is shown.
            if (Looper.myLooper() != Looper.getMainLooper() && (hwAdsMain == null || hwAdsMain.mActivity == null)) {
                return false;
            }
            // The flag is cleared before showAd, so the same ad is not offered again while it is
            // showing or queued for the UI thread.
            interstitialLoadedMap.put(bestAdUnitId, false);
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Off the main thread the show is posted to the activity's UI thread. It is
                // reported as shown at once, before showAd has run.
                hwAdsMain.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ad.showAd(entryPlace, hwAdsMain.mActivity);
                    }
                });
            } else {
                ad.showAd(entryPlace, hwAdsMain.mActivity);
            }
            return true;
        }
        return false;
    }
}
