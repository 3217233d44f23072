/*
 * Part of the AppLovin MAX stand-in (com.applovin.mediation.ads): what MaxInterstitialAd and
 * MaxAppOpenAd share. A load gives a plain ad of the unit; shown, the ad reports itself displayed,
 * pays its revenue and is hidden again, as no screen is there to keep it open. All callbacks come
 * on the main looper.
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.StandInMax;

/**
 * Unlike the real SDK, where onAdHidden waits for the user to close a full-screen activity and a
 * load can fail for lack of fill, here no activity opens and a load of any non-empty unit id
 * succeeds on the next main-looper turn.
 */
abstract class FullscreenAd {

    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean destroyed;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        StandInMax.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                MaxError error = StandInMax.loadError(adUnitId);
                if (error != null) {
                    if (listener != null)
                        listener.onAdLoadFailed(adUnitId, error);
                    return;
                }
                loadedAd = new MaxAd(adUnitId, format, null);
                if (listener != null)
                    listener.onAdLoaded(loadedAd);
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null && !destroyed;
    }

    void show(String placement) {
        final MaxAd ad = loadedAd;
        if (!isReady()) {
            StandInMax.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onAdDisplayFailed(ad, new MaxError(MaxError.AD_NOT_READY, "Ad is not ready"));
                }
            });
            return;
        }
        loadedAd = null;
        final MaxAd shown = placement == null ? ad : new MaxAd(adUnitId, format, placement);
        StandInMax.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                if (listener != null)
                    listener.onAdDisplayed(shown);
                if (revenueListener != null)
                    revenueListener.onAdRevenuePaid(shown);
                if (listener != null)
                    listener.onAdHidden(shown);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
    }
}
