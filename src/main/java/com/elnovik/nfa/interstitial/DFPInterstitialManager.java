/*
 * Requests one DFP interstitial at construction and shows it automatically if it loaded quickly
 * while MainActivity is in front, under a cap limiter for the DFP interstitial unit. Load results
 * come back from InterstitialDFPAdapter through onAdRequestLoaded, which stores the item and times
 * the request from requestStart. The activity lifecycle callbacks track whether MainActivity is
 * paused, which blocks automatic shows but not manual ones.
 */
package com.elnovik.nfa.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnovik.MainActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.interstitial.adapters.InterstitialDFPAdapter;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

public class DFPInterstitialManager implements InterstitialLoader, Application.ActivityLifecycleCallbacks {

    private boolean canShowAds;
    private InterstitialDFPAdapter interstitialDFPAdapter;
    private InterstitialItem mInterstitialItem;
    private CapLimiter mAdUnitCapLimiter;
    private long requestStart;
    private long requestEnd;
    private boolean isPaused;

    public DFPInterstitialManager(Context context) {
        interstitialDFPAdapter = new InterstitialDFPAdapter(context, this);
        // The limiter is built before requestAd so that showAd can check it as soon as a load
        // returns.
        CapLimit interstitialDFPCapLimit = new CapLimit(1, 1);
        mAdUnitCapLimiter = new CapLimiter( ElnoVikApplication.getDFPInterstitialUnitID(), interstitialDFPCapLimit);
        requestAd();
    }
    @Override
    public void requestAd() {
        if (interstitialDFPAdapter.canShowAd()){
            // Keeps the earliest start time, whether set here or through setStartTime, so a
            // repeated request does not reset the timer.
            if (requestStart == 0){
                requestStart = System.currentTimeMillis();
            }
            interstitialDFPAdapter.requestAd();
        }
    }

    @Override
    public void onAdRequestLoaded(InterstitialItem mInterstitialItem) {
        requestEnd = System.currentTimeMillis();
        this.mInterstitialItem = mInterstitialItem;
        // show automatically only if the request finished within 3 seconds
        if (getTotalRequestTime() < 3.0 && !isPaused){
            showAd(true);
        }
    }

    @Override
    public void onAdRequestFailed(InterstitialItem interstitialItem) {

    }

    @Override
    public void showAd(boolean isAutomatic) {
        // Automatic shows are skipped while MainActivity is paused; a manual call tries
        // regardless. Either way the item must exist and be showable and the cap must not be
        // reached, and the impression is recorded after showAd is called.
        if ( !isPaused || !isAutomatic) {
            if (mInterstitialItem != null && mInterstitialItem.canShowAd() && !mAdUnitCapLimiter.hasReachedCap()) {
                mInterstitialItem.showAd();
                mAdUnitCapLimiter.recordImpression();
            }
        }
    }

    @Override
    public void init(boolean canShowAds) {
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Setting interstitial canShowAd to " + canShowAds);
        this.canShowAds = canShowAds;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        ElnoVikApplication.getinstance().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void setStartTime(long requestStart) {
        this.requestStart = requestStart;
    }

    private double getTotalRequestTime(){
        // Converts the millisecond difference to seconds for the comparison against 3.0.
        return (requestEnd - requestStart) / 1000.;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Only MainActivity changes the paused flag; other activities leave it as it is.
        if (activity instanceof MainActivity)
            isPaused = false;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activity instanceof MainActivity)
            isPaused = true;
        // Stores the simple class name of every paused activity, not only MainActivity, under a
        // shared preference key.
        SharedPreference.writeString("last_activity_paused", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
