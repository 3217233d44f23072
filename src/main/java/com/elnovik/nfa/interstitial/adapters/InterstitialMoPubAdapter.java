/*
 * Loads and shows interstitials through the AppLovin MAX SDK, taking the ad unit id from
 * ApplovinIntAndNative instead of the network config. This object is the MaxAdListener: load
 * success and failure go to the loader. After the ad is hidden or fails to display, it loads the
 * next ad when an id is available, and hiding also calls the dismiss listener. showAd displays
 * only when the SDK reports the ad ready, then records a per-network impression.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.ApplovinIntAndNative;

import java.util.concurrent.TimeUnit;

public class InterstitialMoPubAdapter extends InterstitialItem<AppLovinInterstitialAd> implements MaxAdListener, LifecycleOwner {

    /**
     * Shadows the inherited ad field, so the base class's ad stays null for this adapter.
     */
    private MaxInterstitialAd ad;
    /**
     * Counts consecutive load failures; onAdLoaded resets it to 0.
     */
    private int retryAttempt;
    PackageInfo pInfo;
    private InterstitialItem mInterstitialItem;

    public InterstitialMoPubAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Interstitial ad is ready to be shown.

        mLoader.onAdRequestLoaded(this);

        // Reset retry attempt
        retryAttempt = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Exponential backoff delay, capped at 2^6 seconds
        long delayMillis;

        retryAttempt++;
        // Example: attempt 1 gives 2^1 = 2,000 ms, attempt 3 gives 8,000 ms, and attempt 6 or
        // later stays at 2^6 = 64,000 ms.
        delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );
        // The failure goes to the manager, which picks the next network and times the retry
        // itself.
        mLoader.onAdRequestFailed(this);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // When a unit id is available, the same MaxInterstitialAd reloads so it can be ready for
        // the next showAd.
        if(ApplovinIntAndNative.getInstance(context).appsApplovinIntAdUnitId() != null){
            this.ad.loadAd();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Reloads before notifying the dismiss listener, so the next ad starts loading as soon as
        // this one closes.
        if(ApplovinIntAndNative.getInstance(context).appsApplovinIntAdUnitId() != null){
        this.ad.loadAd();
    }
        if (dismissListener != null)
            dismissListener.onDismissed();
    }

    @Override
    public void requestAd() {
        ApplovinIntAndNative applovinIntAndNativeHelper = ApplovinIntAndNative.getInstance(context);
        String appsApplovinIntAdUnitId =applovinIntAndNativeHelper.appsApplovinIntAdUnitId();
        if(appsApplovinIntAdUnitId != null) {
            // The cast needs an Activity context; with a null id no new instance is made and the
            // previously created one is reloaded.
            ad = new MaxInterstitialAd(applovinIntAndNativeHelper.appsApplovinIntAdUnitId(), (Activity) context);
        }
        ad.setExtraParameter("container_view_ads", "true");
        ad.setListener(this);
        // Mutes SDK ads before every load; showAd repeats this before every display.
        AppLovinSdk.getInstance(context).getSettings().setMuted(true);
        // Load the first ad
        ad.loadAd();
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissListener) {
        this.dismissListener = dismissListener;
        AppLovinSdk.getInstance(context.getApplicationContext()).getSettings().setMuted(true);
        // isReady guards against showing before a load completes; false lets the manager request
        // again.
        if (ad != null && ad.isReady()) {
            ad.showAd();
            mNetworkCapLimiter.recordImpression();
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        if (ad != null) {
            ad.destroy();
            // The listener is removed so SDK callbacks after destroy no longer reach this object.
            ad.setListener(null);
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

    @Override
    public Lifecycle getLifecycle() {
        // Builds a new Lifecycle on each call that reports RESUMED as its state; addObserver and
        // removeObserver do not store the observers.
        return new Lifecycle() {
            @Override
            public void addObserver( LifecycleObserver observer )
            {
                observer.toString();
            }

            @Override
            public void removeObserver( LifecycleObserver observer )
            {
                observer.toString();
            }

            @Override
            public State getCurrentState() {
                return State.RESUMED;
            }
        };
    }

}
