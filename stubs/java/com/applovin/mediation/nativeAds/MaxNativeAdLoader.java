/*
 * Stand-in for the AppLovin MAX MaxNativeAdLoader (com.applovin.mediation.nativeAds): loads native
 * ads of an ad unit, rendered into the given view when one is given. Callbacks come on the main
 * looper; an empty ad unit id fails.
 */
package com.applovin.mediation.nativeAds;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.StandInMax;

import java.util.ArrayList;
import java.util.List;

public class MaxNativeAdLoader {

    private final String adUnitId;
    private final List<MaxAd> loadedAds = new ArrayList<>();
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(final MaxNativeAdView nativeAdView) {
        StandInMax.post(new Runnable() {
            @Override
            public void run() {
                MaxError error = StandInMax.loadError(adUnitId);
                if (error != null) {
                    if (listener != null)
                        listener.onNativeAdLoadFailed(adUnitId, error);
                    return;
                }
                MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.NATIVE, null);
                loadedAds.add(ad);
                if (nativeAdView != null)
                    nativeAdView.render(ad);
                if (listener != null)
                    listener.onNativeAdLoaded(nativeAdView, ad);
            }
        });
    }

    /**
     * Releases a loaded ad.
     */
    public void destroy(MaxAd ad) {
        loadedAds.remove(ad);
    }
}
