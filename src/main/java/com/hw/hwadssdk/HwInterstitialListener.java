/*
 * Callbacks through which the SDK tells the host about each stage of an interstitial ad, from load
 * to dismissal.
 */
package com.hw.hwadssdk;

/**
 * 插屏广告回调，由宿主（Unity游戏）实现
 */
public interface HwInterstitialListener {
    void onInterstitialLoaded();

    void onInterstitialFailed();

    void onInterstitialShown();

    void onInterstitialClicked();

    /**
     * @param isFborAdmob 展示的广告是否来自Google或Facebook
     */
    void onInterstitialDismissed(boolean isFborAdmob);
}
