/*
 * Callbacks through which the SDK tells the host about each stage of a rewarded video, from load
 * to close.
 */
package com.hw.hwadssdk;

/**
 * 激励广告回调，由宿主（Unity游戏）实现
 */
public interface HwRewardListener {
    void onRewardedVideoLoadSuccess();

    void onRewardedVideoLoadFailure();

    void onRewardedVideoStarted();

    void onRewardedVideoClicked();

    /**
     * 每次展示只回调一次，宿主此时读取HwAdsMain.isRewardWatchSuccess决定是否发放奖励
     */
    void onRewardedVideoClosed();
}
