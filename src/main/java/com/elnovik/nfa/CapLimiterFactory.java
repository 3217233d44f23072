package com.elnovik.nfa;

import android.content.Context;

/**
 * Builds the ad-unit cap limiter of the interstitial unit, with the cap the ad config gives or the
 * default one when it gives none.
 */
public class CapLimiterFactory {

    /**
     * One interstitial an hour while the config names no cap, the same cap the DFP interstitial
     * manager keeps.
     */
    private static final int DEFAULT_TIMES = 1;
    private static final double DEFAULT_FREQUENCY_IN_HOURS = 1;

    public static CapLimit getDefaultCapLimit(Context context) {
        return new CapLimit(DEFAULT_TIMES, DEFAULT_FREQUENCY_IN_HOURS);
    }

    public static ICapLimiter getInstance(Context context, CapLimit capLimit) {
        return new CapLimiter(ConfigFetcher.getAdUnit(ConfigFetcher.INTERSTITIAL), capLimit);
    }
}
