// Stand-in for AppLovin MAX (the ad network can't be reached here): a full-screen ad unit, and the
// fill table that plays the network. The host or a test sets, per ad unit, which network fills it
// at what revenue per impression (raw, not per mille), or no fill, and what the user does in the
// next display. Every callback comes on the main looper; a destroyed ad sends no more callbacks.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public abstract class MaxFullscreenAd {
    public enum UserAction { WATCH_TO_END, CLOSE_EARLY, CLICK }

    private static final Map<String, String> fillNetworks = new HashMap<>();
    private static final Map<String, Double> fillRevenues = new HashMap<>();
    private static final Map<String, UserAction> nextActions = new HashMap<>();
    private static int creativeCount = 0;

    /** The unit fills from this network at this revenue; a null network means no fill. */
    public static void setFill(String adUnitId, String networkName, double revenue) {
        fillNetworks.put(adUnitId, networkName);
        fillRevenues.put(adUnitId, revenue);
    }

    /** What the user does in the next display of the unit; by default the ad is watched to the end. */
    public static void setNextUserAction(String adUnitId, UserAction action) {
        nextActions.put(adUnitId, action);
    }

    /** Forgets every fill, user action and rewarded instance. */
    public static void reset() {
        fillNetworks.clear();
        fillRevenues.clear();
        nextActions.clear();
        MaxRewardedAd.instances.clear();
    }

    final String adUnitId;
    private final MaxAdFormat format;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean loading;
    private boolean destroyed;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /** A load already under way is not started again. */
    public void loadAd() {
        if (destroyed || loading) {
            return;
        }
        loading = true;
        final String network = fillNetworks.get(adUnitId);
        final Double revenue = fillRevenues.get(adUnitId);
        post(() -> {
            loading = false;
            if (network == null) {
                listener.onAdLoadFailed(adUnitId, () -> "No Fill");
                return;
            }
            loadedAd = new MaxAd(adUnitId, format, network, revenue, null, "creative-" + (++creativeCount));
            listener.onAdLoaded(loadedAd);
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void showAd(String placement, Activity activity) {
        if (loadedAd == null) {
            post(() -> listener.onAdDisplayFailed(new MaxAd(adUnitId, format, null, 0, placement, null), () -> "Ad not ready"));
            return;
        }
        final MaxAd ad = new MaxAd(adUnitId, format, loadedAd.getNetworkName(), loadedAd.getRevenue(),
                placement, loadedAd.getCreativeId());
        loadedAd = null;
        UserAction action = nextActions.containsKey(adUnitId) ? nextActions.remove(adUnitId) : UserAction.WATCH_TO_END;
        post(() -> listener.onAdDisplayed(ad));
        post(() -> {
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
        if (action == UserAction.CLICK) {
            post(() -> listener.onAdClicked(ad));
        }
        if (action != UserAction.CLOSE_EARLY && listener instanceof MaxRewardedAdListener) {
            post(() -> ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() { }));
        }
        post(() -> listener.onAdHidden(ad));
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
    }

    private void post(Runnable callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.run();
            }
        });
    }
}
