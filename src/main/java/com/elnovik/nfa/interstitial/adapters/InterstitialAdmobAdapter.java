/*
 * Loads and shows interstitials through the Google Mobile Ads SDK. requestAd calls
 * InterstitialAd.load with an ad unit id, keeps the loaded ad in the inherited ad field and
 * reports success or failure to the loader. showAd presents the kept ad on the activity captured
 * at construction and records an impression against the per-network cap.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.elnovik.SplashActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialAdmobAdapter extends InterstitialItem<InterstitialAd> {
    private Activity mActivity;

    public InterstitialAdmobAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
        // The cast needs an Activity context, which show later uses to present the ad.
        mActivity = (Activity) context;
    }

    @Override
    public void requestAd() {
        // When the app-wide interstitial flag is on, the id from ElnoVikApplication replaces the
        // placement ID from the network config.
        String adUnitId = ElnoVikApplication.isInterstitialEnabled() ? ElnoVikApplication.getappLovinAdUnitID() : mNetwork.getCustomFields().getPlacementID();
        System.out.println("getPlacementID ===" + mNetwork.getCustomFields().getPlacementID());
        InterstitialAd.load(context,adUnitId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(final InterstitialAd interstitialAd) {
                        // The ad is kept only while a loader is attached, so a load that finishes
                        // after destroy has cleared mLoader is dropped.
                        if (mLoader != null)
                            ad = interstitialAd;
                        System.out.println("ad1 == "+interstitialAd);
                        System.out.println("mLoader ==" + mLoader);
                        if (mLoader != null)
                            mLoader.onAdRequestLoaded(InterstitialAdmobAdapter.this);
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // The manager is notified first so it can move to the next network;
                        // clearing ad makes later showAd calls return false.
                        if (mLoader != null)
                            mLoader.onAdRequestFailed(InterstitialAdmobAdapter.this);
                        ad = null;
                    }
                });

        AdListener adListener = new AdListener() {
            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                super.onAdClosed();
                System.out.println("dismissListener ==" + dismissListener);
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                super.onAdFailedToLoad(errorCode);
                System.out.println("errorCode ==" + errorCode);
                if (mLoader != null) {
                    mLoader.onAdRequestFailed(InterstitialAdmobAdapter.this);
                }
            }
            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                super.onAdOpened();

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mLoader != null) {
                    mLoader.onAdRequestLoaded(InterstitialAdmobAdapter.this);
                }
            }



        };

    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissListener) {
        this.dismissListener = dismissListener;
        // ad is null until a load succeeds, and again after a failed load or destroy; returning
        // false makes the manager request a new ad.
        if (ad != null) {
            ad.show(mActivity);
            // Counts toward this network's own cap; the manager records the ad-unit and guardian
            // impressions separately.
            mNetworkCapLimiter.recordImpression();
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        // The base destroy clears context.
        super.destroy();
        if (ad != null) {
            // mLoader is detached only when an ad was held; ad is cleared in every case.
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
