package com.elnovik.viewadapters.v2.ads;

/**
 * Loads native ads of one network in batches and hands them out one at a time.
 */
public interface IAdFactory<T> {

    void loadAds();

    /**
     * @return a loaded ad not handed out before, or null when none is ready
     */
    T getAd();

    /**
     * Takes back an ad that was handed out but never shown.
     */
    void restoreAd(T ad);

    boolean hasAds();
}
