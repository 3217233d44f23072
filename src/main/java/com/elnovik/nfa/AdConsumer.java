/*
 * Contract for a component that receives native ads, reports how many more it needs, and exposes
 * them for display or improvement.
 */
package com.elnovik.nfa;

import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.List;

public interface AdConsumer {

    void consume(List<NativeAd> consumedAds);

    void recycleAds();

    int missingAdsCount();

    String getTag();

    void onDestroy();

    boolean isVisible();

    List<NativeAdItem> getAds();

    boolean improveAd(NativeAd ad);

    int canImproveAd(int position);
}
