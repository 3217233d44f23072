/*
 * Stand-in for Facebook Audience Network's NativeAdBase (com.facebook.ads): a native ad for a
 * placement. Loaded, it is a plain ad built from the placement id, with no star rating; a view
 * registered for interaction reports its first showing as the impression and its clicks.
 */
package com.facebook.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

public abstract class NativeAdBase implements Ad {

    public enum MediaCacheFlag {
        NONE, ALL
    }

    /**
     * A star rating out of a scale.
     */
    public static class Rating {
        private final double value;
        private final double scale;

        public Rating(double value, double scale) {
            this.value = value;
            this.scale = scale;
        }

        public double getValue() {
            return value;
        }
    }

    public interface NativeLoadAdConfig {
    }

    public interface NativeAdLoadConfigBuilder {
        NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener);

        NativeLoadAdConfig build();
    }

    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private boolean impressionLogged;
    private View registeredView;

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder() {
            private NativeAdListener configListener;

            @Override
            public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
                this.configListener = listener;
                return this;
            }

            @Override
            public NativeLoadAdConfig build() {
                return new Config(configListener);
            }
        };
    }

    public void loadAd(NativeLoadAdConfig config) {
        if (config instanceof Config)
            listener = ((Config) config).listener;
        loadAd();
    }

    @Override
    public void loadAd() {
        StandInAudience.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                if (TextUtils.isEmpty(placementId)) {
                    if (listener != null)
                        listener.onError(NativeAdBase.this, AdError.INVALID_PLACEMENT);
                    return;
                }
                loaded = true;
                if (listener != null)
                    listener.onAdLoaded(NativeAdBase.this);
            }
        });
    }

    /**
     * Marks the ad loaded without a load of its own (a batch of NativeAdsManager).
     */
    void fill() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    /**
     * In this stub the headline is fixed text built from the placement id, while the SDK returns
     * the headline served with the ad.
     */
    public String getAdHeadline() {
        return "Sponsored: " + placementId;
    }

    public String getAdBodyText() {
        return "An Audience Network ad of the placement " + placementId;
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    public Rating getAdStarRating() {
        return null;
    }

    /**
     * This stub ignores the media view and logs the impression as soon as the view is registered.
     * The SDK fills the media view with the ad's media and logs the impression once the view is
     * shown on screen.
     */
    public void registerViewForInteraction(View view, MediaView mediaView) {
        registeredView = view;
        if (view == null)
            return;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onAdClicked(NativeAdBase.this);
            }
        });
        if (!impressionLogged) {
            impressionLogged = true;
            if (listener != null)
                listener.onLoggingImpression(this);
        }
    }

    public void unregisterView() {
        if (registeredView != null)
            registeredView.setOnClickListener(null);
        registeredView = null;
    }

    public void destroy() {
        unregisterView();
        destroyed = true;
        listener = null;
    }

    private static class Config implements NativeLoadAdConfig {
        final NativeAdListener listener;

        Config(NativeAdListener listener) {
            this.listener = listener;
        }
    }
}
