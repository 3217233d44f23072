/*
 * Stand-in for Facebook Audience Network's NativeAdsManager (com.facebook.ads): loads a batch of
 * native ads for a placement (plain ads built from the placement id) and hands them out in turn.
 * The listener is called on the main looper.
 */
package com.facebook.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Context context;
    private final String placementId;
    private final int numAdsRequested;
    private final List<NativeAd> ads = new ArrayList<>();
    private Listener listener;
    private int nextIndex;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.context = context;
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        loadAds(NativeAdBase.MediaCacheFlag.NONE);
    }

    /**
     * This stub ignores the flag and always loads exactly numAdsRequested ads. The SDK uses the
     * flag to choose which media to cache and may return fewer ads than requested.
     */
    public void loadAds(NativeAdBase.MediaCacheFlag mediaCacheFlag) {
        StandInAudience.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    if (listener != null)
                        listener.onAdError(AdError.INVALID_PLACEMENT);
                    return;
                }
                ads.clear();
                nextIndex = 0;
                for (int i = 0; i < numAdsRequested; i++) {
                    NativeAd ad = new NativeAd(context, placementId);
                    ad.fill();
                    ads.add(ad);
                }
                if (listener != null)
                    listener.onAdsLoaded();
            }
        });
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }

    public NativeAd nextNativeAd() {
        if (ads.isEmpty())
            return null;
        NativeAd ad = ads.get(nextIndex % ads.size());
        nextIndex++;
        return ad;
    }
}
