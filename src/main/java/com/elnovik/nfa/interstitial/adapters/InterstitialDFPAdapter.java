package com.elnovik.nfa.interstitial.adapters;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.LogUtils;

/**
 * The DFP (Google Ad Manager) interstitial of DFPInterstitialManager, on the app's DFP interstitial
 * unit. It belongs to no network of the ad config, so the manager's ad-unit cap is its only cap.
 */
public class InterstitialDFPAdapter extends InterstitialItem<InterstitialAd> {

    private boolean isLoading;

    public InterstitialDFPAdapter(Context context, InterstitialLoader loader) {
        super(loader);
        this.context = context;
    }

    @Override
    public void requestAd() {
        if (isLoading || context == null)
            return;
        isLoading = true;
        String adUnitId = ElnoVikApplication.getDFPInterstitialUnitID();
        LogUtils.LOG_MONETIZATION("DFP interstitial", "Requesting %s", adUnitId);
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                isLoading = false;
                ad = interstitialAd;
                if (mLoader != null)
                    mLoader.onAdRequestLoaded(InterstitialDFPAdapter.this);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                isLoading = false;
                ad = null;
                if (mLoader != null)
                    mLoader.onAdRequestFailed(InterstitialDFPAdapter.this);
            }
        });
    }

    /**
     * Shows the loaded interstitial once, over the activity the manager was made with.
     */
    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissedListener) {
        this.dismissListener = dismissedListener;
        if (ad != null && context instanceof Activity) {
            ad.show((Activity) context);
            ad = null;
            return true;
        }
        return false;
    }

    /**
     * True while the adapter is alive: the ad unit's cap is kept by the manager.
     */
    @Override
    public boolean canShowAd() {
        return context != null;
    }

    @Override
    public void destroy() {
        super.destroy();
        ad = null;
        mLoader = null;
    }

    @Override
    public void start() {
        // a DFP interstitial keeps no state across the host's start and stop
    }

    @Override
    public void stop() {
        // a DFP interstitial keeps no state across the host's start and stop
    }
}
