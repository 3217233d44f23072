/*
 * Stand-in for Google Mobile Ads' AdLoader (com.google.android.gms.ads): loads one native ad for an
 * ad unit. The ad is a plain one built from the unit id; a load without a unit id fails with
 * ERROR_CODE_INVALID_REQUEST. Callbacks come on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdListener = builder.nativeAdListener;
        this.adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        StandInAds.post(new Runnable() {
            @Override
            public void run() {
                LoadAdError error = StandInAds.loadError(adUnitId);
                if (error != null) {
                    if (adListener != null)
                        adListener.onAdFailedToLoad(error);
                    return;
                }
                String name = StandInAds.name(adUnitId);
                NativeAd ad = new NativeAd("Sponsored: " + name, "An ad of the ad unit " + adUnitId, "Learn more", name);
                if (nativeAdListener != null)
                    nativeAdListener.onNativeAdLoaded(ad);
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
