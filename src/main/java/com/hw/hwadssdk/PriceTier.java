/*
 * Immutable record of one configured tier, built by HwAdsMain.parsePriceTiers from ad_unit_id,
 * min_price and tier. Values are kept exactly as configured, without checks.
 */
package com.hw.hwadssdk;

/**
 * 价格层级配置
 * 层级号越小价格越高，minPrice为千次收益
 */
public class PriceTier {
    private final String adUnitId;
    private final double minPrice;
    private final int tier;

    public PriceTier(String adUnitId, double minPrice, int tier) {
        this.adUnitId = adUnitId;
        this.minPrice = minPrice;
        this.tier = tier;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public int getTier() {
        return tier;
    }
}
