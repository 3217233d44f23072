/*
 * Keeps one Sharethrough SDK instance per key and tracks how many of its ready ads have been
 * claimed. getInstance creates each factory lazily in a static SparseArray and fetches ads on
 * construction. hasAds compares the ready count with the claimed count that adapters raise through
 * incAdUsed. When nothing is left it refetches, with fetches spaced more than 15 seconds apart.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.util.SparseArray;

import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.sharethrough.sdk.STRSdkConfig;
import com.sharethrough.sdk.Sharethrough;

import java.util.concurrent.TimeUnit;

public class SharethroughAdFactory {
    private static SparseArray<SharethroughAdFactory> instances;

    private long lastFetchTime;
    private Sharethrough sharethrough;
    private int usedAdsCount;
    private static String TAG = "SharethroughAdFactory";

    public static SharethroughAdFactory getInstance(Context context, String key) {
        if (instances == null )
            instances = new SparseArray<SharethroughAdFactory>();
        // Entries are keyed by the key's hashCode rather than by the key string itself.
        int keyHash = key.hashCode();

        SharethroughAdFactory factory = instances.get(keyHash);
        if (factory == null) {
            factory = new SharethroughAdFactory(context, key);
            instances.put(keyHash, factory);
        }
        return factory;
    }

    private SharethroughAdFactory(Context context, String key) {
        // The application context is used so the cached SDK instance does not hold on to the
        // caller's context.
        this.sharethrough = new Sharethrough(new STRSdkConfig(context.getApplicationContext(), key));
        this.sharethrough.setOnStatusChangeListener(new Sharethrough.OnStatusChangeListener() {
            @Override
            public void newAdsToShow() {
                // There are ads ready to shown
            }

            @Override
            public void noAdsToShow() {
                // No ads are ready to be shown
                LogUtils.LOG_MONETIZATION(TAG, "noAdsToShow()");
            }
        });

        fetchAds();
    }

    /**
     * The constructor fetches first, so the 15-second window counts from the last actual fetch.
     */
    private boolean canFetchAds() { return DateTimeUtil.millisSince(lastFetchTime) > TimeUnit.SECONDS.toMillis(15); }

    public Sharethrough getSharethrough() {
        return sharethrough;
    }

    public boolean hasAds() {
        // Example: 4 ready and 3 claimed leaves 1, so true; 3 and 3 gives false and may start a
        // fetch, whose results count only on a later call.
        boolean hasAds = (sharethrough.getNumberOfAdsReadyToShow() - usedAdsCount) > 0;
        if (!hasAds && canFetchAds())
            fetchAds();
        return hasAds;
    }

    private void fetchAds() {
        LogUtils.LOG_MONETIZATION(TAG, "fetchAds()");
        sharethrough.fetchAds();
        lastFetchTime = System.currentTimeMillis();
    }

    public void incAdUsed() {
        // The count is not reset anywhere in this class, so hasAds subtracts every ad claimed so
        // far.
        usedAdsCount++;
    }
}
