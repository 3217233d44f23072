/*
 * Stand-in for Facebook Audience Network's InterstitialAd (com.facebook.ads): loads a plain
 * interstitial for any non-empty placement id. Shown, it reports itself displayed and its
 * impression, and then dismissed, as no screen is there to keep it open. Callbacks come on the main
 * looper.
 */
package com.facebook.ads;

import android.content.Context;
import android.text.TextUtils;

/**
 * Unlike the real Audience Network, which fetches an ad and can report no fill or a network error,
 * a load here fails only for an empty placement id, and a load or show with no listener set does
 * nothing at all.
 */
public class InterstitialAd implements Ad {

    public interface InterstitialLoadAdConfig {
    }

    public interface InterstitialAdLoadConfigBuilder {
        InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener);

        InterstitialLoadAdConfig build();
    }

    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder() {
            private InterstitialAdListener configListener;

            @Override
            public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
                this.configListener = listener;
                return this;
            }

            @Override
            public InterstitialLoadAdConfig build() {
                return new Config(configListener);
            }
        };
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        if (config instanceof Config)
            listener = ((Config) config).listener;
        loadAd();
    }

    @Override
    public void loadAd() {
        loaded = false;
        StandInAudience.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null)
                    return;
                if (TextUtils.isEmpty(placementId)) {
                    listener.onError(InterstitialAd.this, AdError.INVALID_PLACEMENT);
                    return;
                }
                loaded = true;
                listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    /**
     * @return false when no loaded ad is there to show
     */
    public boolean show() {
        if (!isAdLoaded())
            return false;
        loaded = false;
        StandInAudience.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null)
                    return;
                listener.onInterstitialDisplayed(InterstitialAd.this);
                listener.onLoggingImpression(InterstitialAd.this);
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private static class Config implements InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        Config(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
