/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads.interstitial): loads a
 * plain interstitial for any non-empty ad unit (callbacks on the main looper) and shows it once.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInAds;

public class InterstitialAd {

    private final String adUnitId;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        StandInAds.post(new Runnable() {
            @Override
            public void run() {
                LoadAdError error = StandInAds.loadError(adUnitId);
                if (error != null)
                    callback.onAdFailedToLoad(error);
                else
                    callback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    /**
     * Shows the interstitial over the activity; an interstitial is shown once only.
     */
    public void show(Activity activity) {
        if (shown || activity == null) {
            Log.w("InterstitialAd", "Not shown: " + (shown ? "already shown" : "no activity"));
            return;
        }
        shown = true;
        Log.i("InterstitialAd", "Showing interstitial of " + adUnitId + " over " + activity.getClass().getSimpleName());
    }
}
