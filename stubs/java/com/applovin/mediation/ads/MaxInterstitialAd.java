/*
 * Stand-in for the AppLovin MAX MaxInterstitialAd (com.applovin.mediation.ads): an interstitial of
 * an ad unit; see FullscreenAd for how it loads and shows.
 */
package com.applovin.mediation.ads;

import android.content.Context;

import androidx.lifecycle.Lifecycle;

import com.applovin.mediation.MaxAdFormat;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd extends FullscreenAd {

    private final Map<String, String> extraParameters = new HashMap<>();

    public MaxInterstitialAd(String adUnitId, Context context) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void showAd() {
        show(null);
    }

    /**
     * Shows the ad for a placement, while the given lifecycle is resumed.
     */
    public void showAd(String placement, Lifecycle lifecycle) {
        if (lifecycle == null || lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
            show(placement);
    }
}
