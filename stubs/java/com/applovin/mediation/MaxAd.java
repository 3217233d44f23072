/*
 * Stand-in for the AppLovin MAX MaxAd (com.applovin.mediation): a loaded ad of an ad unit. The
 * stand-in's ads come from the stand-in itself as network, pay no revenue, and are told apart by a
 * creative id made from the unit id.
 */
package com.applovin.mediation;

import java.util.concurrent.atomic.AtomicInteger;

public class MaxAd {

    public static final String STAND_IN_NETWORK = "AppLovin";

    private static final AtomicInteger creatives = new AtomicInteger();

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String placement;
    private final String creativeId;

    public MaxAd(String adUnitId, MaxAdFormat format, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
        this.creativeId = adUnitId + "-" + creatives.incrementAndGet();
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return STAND_IN_NETWORK;
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public double getRevenue() {
        return 0;
    }
}
