/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): the ad events; a
 * listener overrides those it wants, the others do nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
