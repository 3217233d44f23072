package com.elnovik.nfa;

import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;

import java.util.concurrent.TimeUnit;

/**
 * Keeps interstitials apart across the whole process: once one has been shown, no other is shown
 * until MIN_INTERVAL has passed, whatever the caps of the single ad units allow.
 */
public class InterstitialImpressionGuardian implements ICapLimiter {

    private static final String TAG = InterstitialImpressionGuardian.class.getSimpleName();
    private static final long MIN_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private long lastImpressionTime;

    @Override
    public synchronized boolean hasReachedCap() {
        boolean reached = lastImpressionTime > 0 && DateTimeUtil.millisSince(lastImpressionTime) < MIN_INTERVAL;
        if (reached)
            LogUtils.LOG_MONETIZATION(TAG, "Last interstitial shown %d ms ago", DateTimeUtil.millisSince(lastImpressionTime));
        return reached;
    }

    @Override
    public synchronized void recordImpression() {
        lastImpressionTime = System.currentTimeMillis();
    }
}
