/*
 * Stand-in for the AppLovin MAX MaxAppOpenAd (com.applovin.mediation.ads): an app-open ad of an ad
 * unit; see FullscreenAd for how it loads and shows.
 */
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;

public class MaxAppOpenAd extends FullscreenAd {

    public MaxAppOpenAd(String adUnitId, Context context) {
        super(adUnitId, MaxAdFormat.APP_OPEN);
    }

    public void showAd(String placement) {
        show(placement);
    }
}
