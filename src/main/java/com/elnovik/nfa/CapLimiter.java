/*
 * Caps ad impressions by keeping a list of impression timestamps, as millisecond strings, in
 * SharedPreference under one key. recordImpression prunes entries older than the CapLimit window
 * and appends the current time. hasReachedCap prunes the same way and compares the remaining count
 * with getTimes. The key is the ad unit alone for the two-argument constructor with no network,
 * and the ad unit plus network name for the others. With a null CapLimit the cap is never reached
 * and nothing is pruned.
 */
package com.elnovik.nfa;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.Iterator;
import java.util.List;

public class CapLimiter implements ICapLimiter {

    private static String TAG = CapLimiter.class.getName();

    private String mNetworkName;
    private String mAdUnit;
    private CapLimit mCapLimit;
    private boolean isAdUnitCapLimiter;

    public CapLimiter(String adUnit, String networkName, CapLimit capLimit) {
        mNetworkName = networkName;
        mAdUnit = adUnit;
        mCapLimit = capLimit;
        isAdUnitCapLimiter = false;
    }

    public CapLimiter(Network network) {
        mAdUnit = network.getAdUnit();
        mNetworkName = network.getNetworkName();
        mCapLimit = network.getCapLimit();
        isAdUnitCapLimiter = false;
    }

    public CapLimiter(String adUnit, CapLimit capLimit) {
        mAdUnit = adUnit;
        mCapLimit = capLimit;
        isAdUnitCapLimiter = true;
    }

    @Override
    public boolean hasReachedCap() {
        if (mCapLimit == null) {
            return false;
        }

        int adsSinceCapFreq = getAdsShownSinceCapFrequency();

        LogUtils.LOGI(TAG, "ads since cap = " + adsSinceCapFreq);
        // For example, with getTimes 3 and a 24 hour window, entries 1, 5 and 30 hours old leave 2
        // after pruning, and 2 >= 3 is false.
        return adsSinceCapFreq >= mCapLimit.getTimes();
    }

    @Override
    public void recordImpression() {
        // Pruning first keeps the stored list limited to entries inside the window plus the new
        // one.
        clearOldRecords();

        LogUtils.LOGI(TAG, "Recording imp for " + getKey());

        long t = System.currentTimeMillis();
        List<String> list = SharedPreference.readStringList(getKey());
        list.add(String.valueOf(t));
        SharedPreference.writeStringList(getKey(), list);
    }

    private String getKey() {
        // Ad unit "U" with network "N" gives "U;N"; an ad-unit limiter uses just "U", so both
        // kinds keep separate lists.
        return isAdUnitCapLimiter ? mAdUnit : mAdUnit + ";" + mNetworkName;
    }

    private int getAdsShownSinceCapFrequency() {
        // clear old records
        clearOldRecords();

        List<String> imps = SharedPreference.readStringList(getKey());
        return imps.size();
    }

    private void clearOldRecords() {
        if (mCapLimit == null) {
            return;
        }

        List<String> list = SharedPreference.readStringList(getKey());

        long now = System.currentTimeMillis();
        LogUtils.LOGI(TAG, "lastRecordSize = " + list.size());
        for (Iterator<String> iter = list.iterator(); iter.hasNext(); ) {
            // Entries are expected to be the millisecond values written by recordImpression.
            long t = Long.valueOf(iter.next()); // time in milli second
            double hrsDiff = hoursDiff(now, t);

            LogUtils.LOGI(TAG, "hrsDiff = " + hrsDiff);

            // The comparison is strict, so an entry exactly as old as the window is kept.
            if (hrsDiff > mCapLimit.getFrequencyInHours()) {
                iter.remove();
                LogUtils.LOGI(TAG, "removing item with hrsDiff = " + hrsDiff);
            }
        }

        // The pruned list is written back so later reads and counts see only entries inside the
        // window.
        SharedPreference.writeStringList(getKey(), list);
    }

    private double hoursDiff(long t1, long t2) {
        // Math.abs makes the argument order irrelevant; 5,400,000 ms gives 1.5 hours.
        long mill = Math.abs(t1 - t2);
        return mill / (double)(60 * 60 * 1000);
    }

}
