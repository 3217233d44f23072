package com.elnovik.viewadapters.v2.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.elnovik.nfa.Network;

/**
 * Loads one native ad through the ad config's waterfall and holds its view once loaded.
 */
public interface NativeAdLoader {

    void setAdType(int adType);

    void loadAd(AdListener adListener);

    /**
     * Counts a shown ad against the caps of its network and ad unit.
     */
    void recordManualImpression();

    boolean hasReachedNetworkCapLimit();

    void destroy();

    View getAdView();

    void setAdView(View adView);

    /**
     * @return the network the ad is (being) loaded from
     */
    Network getNetwork();
}
