/*
 * Loads and shows interstitials through the Facebook Audience Network SDK. requestAd creates a
 * fresh InterstitialAd for the configured placement and loads it with this object as its listener.
 * This class's own callbacks pass load success or error to the loader and dismissal to the
 * listener given to showAd. showAd presents only an ad that the SDK reports as loaded, and it
 * records a per-network impression only when show succeeds.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.LogUtils;

public class InterstitialFacebookAdapter extends InterstitialItem<InterstitialAd> implements InterstitialAdListener {
    /**
     * Flipped to true on the first display callback and never reset.
     */
    private boolean impressionLogged;

    public InterstitialFacebookAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial displayed");
        if (!impressionLogged) {
            impressionLogged = true;
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial dismissed");
        // The listener is the one passed to the latest showAd call; it is null after the
        // no-argument showAd.
        if (dismissListener != null)
            dismissListener.onDismissed();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // Errors are reported as a failed request so the manager moves to its next network.
        if (mLoader != null)
            mLoader.onAdRequestFailed(this);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (mLoader != null)
            mLoader.onAdRequestLoaded(this);
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void requestAd() {
        // Each request replaces the field with a new InterstitialAd; only the instance held when
        // destroy runs is destroyed.
        ad = new InterstitialAd(context, mNetwork.getCustomFields().getPlacementID());
        InterstitialAdListener adListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial onInterstitialDismissed");
                // Interstitial dismissed callback

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                LogUtils.LOGV(LogUtils.TAG_MONETIZATION, adError.getErrorMessage());
                // Ad error callback

            }

            @Override
            public void onAdLoaded(Ad ad) {
                LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "ad");
                // Interstitial ad is loaded and ready to be displayed
                ad.loadAd();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial displayed");

                // Interstitial displayed callback
            }
        };

        // withAdListener(this) routes the SDK callbacks to this class's own overrides above.
        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = ad.buildLoadAdConfig()
                .withAdListener(this)
                .build();
        ad.loadAd(loadAdConfig);

    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissListener) {
        this.dismissListener = dismissListener;
        boolean shown = false;
        try {
            // isAdLoaded guards against showing before the load callback, in which case false is
            // returned and the manager requests again.
            if (ad != null && ad.isAdLoaded()) {
                boolean success = ad.show();
                if (success) {
                    mNetworkCapLimiter.recordImpression();
                    shown = true;
                }
            }
        } catch (RuntimeException e) {
        }
        return shown;

    }

    @Override
    public void destroy() {
        // Unlike the base destroy, this override does not clear context, and mLoader is detached
        // only when an ad exists.
        if (ad != null) {
            ad.destroy();
            mLoader = null;
        }
        ad = null;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
