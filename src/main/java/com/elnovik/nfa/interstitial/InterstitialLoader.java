package com.elnovik.nfa.interstitial;

import com.elnovik.nfa.interstitial.adapters.InterstitialItem;

/**
 * An interstitial manager: requests interstitials through its items (one per network) and is told
 * by them when a request loads or fails.
 */
public interface InterstitialLoader {

    void requestAd();

    void onAdRequestLoaded(InterstitialItem interstitialItem);

    void onAdRequestFailed(InterstitialItem interstitialItem);

    /**
     * Shows the loaded interstitial; the flag says whether the host's pause state is to be
     * respected (NFA) or whether the call is an automatic one (DFP).
     */
    void showAd(boolean checkPause);

    void init(boolean canShowAds);

    void onPause();

    void onDestroy();

    void setStartTime(long time);
}
