/*
 * Loads batches of native ads through the com.facebook.ads NativeAdsManager and serves them one at
 * a time, with one factory per placement id. loadAds starts a batch; the onAdsLoaded callback
 * copies the batch into loadedAds, and getAd takes ads from the front, skipping any whose hash is
 * already in usedAds. restoreAd returns an ad for reuse, and clearExpiredAds drops the whole batch
 * after an hour. The isLoading flag is shared by loadAds and both callbacks so that only one load
 * runs at a time.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.util.SparseArray;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdBase;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class FacebookAdFactory implements com.facebook.ads.NativeAdsManager.Listener, IAdFactory<com.facebook.ads.NativeAd>
{
    com.facebook.ads.NativeAdsManager adsManager;
    private static final String TAG = "FacebookAdFactory";
    /**
     * BATCH_COUNT is the batch size passed to the ads manager; LOWER_BOUND_TO_LOAD_ADS is the
     * stock size at or below which getAd asks for another batch.
     */
    private static final int BATCH_COUNT = 6;
    private static final int LOWER_BOUND_TO_LOAD_ADS = 3;
    private boolean isLoading;
    /**
     * Factories keyed by the hash code of their placement id, created lazily in getInstance.
     */
    private static SparseArray<FacebookAdFactory> instances;
    private ArrayList<com.facebook.ads.NativeAd> loadedAds;
    /**
     * Hash codes of ads already handed out, so an ad is not returned twice until restoreAd clears
     * its hash.
     */
    private HashSet<Integer> usedAds = new HashSet<>();
    private long lastBatchTime;

    /**
     * The first call for a placement creates the factory with that context's application context;
     * later calls return the same instance and ignore their context.
     */
    public static FacebookAdFactory getInstance(Context context, String placementId)
    {
        if (instances == null) instances = new SparseArray<>();
        int hash = placementId.hashCode();
        FacebookAdFactory instance = instances.get(hash);
        if (instance == null)
        {
            instance = new FacebookAdFactory(context, placementId);
            instances.put(hash, instance);
        }
        return instance;
    }

    private FacebookAdFactory(Context context, String placementId)
    {
        adsManager = new com.facebook.ads.NativeAdsManager(context.getApplicationContext(), placementId, BATCH_COUNT);
        adsManager.setListener(this);
        loadedAds = new ArrayList<>();
    }

    @Override
    public void onAdsLoaded()
    {
        isLoading = false;
        LogUtils.LOG_MONETIZATION(TAG, "Loaded %d ads", adsManager.getUniqueNativeAdCount());
        lastBatchTime = System.currentTimeMillis();
        // The count is read again on each pass, and each step takes the manager's next ad into the
        // local stock.
        for (int i = 0; i < adsManager.getUniqueNativeAdCount(); i++)
        {
            com.facebook.ads.NativeAd ad = adsManager.nextNativeAd();
            loadedAds.add(ad);
        }
    }

    @Override
    public void onAdError(AdError adError)
    {
        isLoading = false;
        LogUtils.LOG_MONETIZATION(TAG, "Failed to load ads");
    }

    @Override
    public void loadAds()
    {
        // Set here and cleared by onAdsLoaded or onAdError, so calls made while a batch is loading
        // do nothing.
        if (!isLoading)
        {
            LogUtils.LOG_MONETIZATION(TAG, "Starting to load ads");
            isLoading = true;
            if (ImageLoader.canDisplayLargeImages())
                adsManager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
            else adsManager.loadAds();
        }
    }

    @Override
    public com.facebook.ads.NativeAd getAd()
    {
        // Each ad examined is removed; an ad that is null, not loaded or already used is discarded
        // rather than kept.
        while (hasAds())
        {
            com.facebook.ads.NativeAd ad = loadedAds.remove(0);
            if (ad != null && ad.isAdLoaded() && !usedAds.contains(ad.hashCode()))
            {
                LogUtils.LOG_MONETIZATION(TAG, "Returned an ad");
                usedAds.add(ad.hashCode());
                return ad;
            }
        }

        // The loop only ends when the stock is empty, so this check passes and a new batch is
        // requested unless one is already loading.
        if (loadedAds.size() <= LOWER_BOUND_TO_LOAD_ADS)
            loadAds();
        LogUtils.LOG_MONETIZATION(TAG, "No ad to return");
        return null;
    }

    @Override
    public void restoreAd(com.facebook.ads.NativeAd ad)
    {
        if (ad != null)
        {
            LogUtils.LOG_MONETIZATION(TAG, "Restored ad");
            usedAds.remove(ad.hashCode());
            loadedAds.add(ad);
        }
    }

    public void clearExpiredAds()
    {
        // lastBatchTime stays 0 until the first batch loads, so nothing is cleared before that;
        // afterwards the stock is cleared and reloaded once minsSince reports more than 60.
        if (lastBatchTime > 0 && DateTimeUtil.minsSince(lastBatchTime) > 60)
        {
            LogUtils.LOG_MONETIZATION(TAG, "Facebook ad factory removing expired ads");
            loadedAds.clear();
            loadAds();
        }
    }

    @Override
    public boolean hasAds()
    {
        return !loadedAds.isEmpty();
    }
}
