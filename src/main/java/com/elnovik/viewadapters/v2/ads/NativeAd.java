package com.elnovik.viewadapters.v2.ads;

import android.text.TextUtils;
import android.view.View;

import com.elnovik.nfa.Network;
import com.elnovik.utilities.LogUtils;

/**
 * One native ad of an ads manager, loaded by a NativeAdLoader. Once loaded, its loader holds a
 * NativeAdCarrier whose provider binds the ad into an ad item's view holder. Ads order by their
 * network's priority, best (lowest) first.
 */
public class NativeAd implements Comparable<NativeAd> {

    private final NativeAdLoader loader;
    private final int type;
    private int layoutMode = -1;
    private boolean destroyed;
    boolean impressionRecorded;

    /**
     * @param type the ad type (ConfigFetcher) of the manager that loads the ad, matched against
     *             the ad type of the items it may fill
     */
    public NativeAd(NativeAdLoader loader, int type) {
        this.loader = loader;
        this.type = type;
        loader.setAdType(type);
    }

    public int getType() {
        return type;
    }

    public Network getNetwork() {
        return loader.getNetwork();
    }

    public String getNetworkName() {
        Network network = getNetwork();
        return network != null && network.getNetworkName() != null ? network.getNetworkName() : "";
    }

    /**
     * @return the name of the SDK that renders the ad, or the network name before the ad loads
     */
    public String getTypeAsString() {
        NativeAdCarrier.RealAdViewProvider provider = getProvider();
        if (provider != null && !TextUtils.isEmpty(provider.getProviderName()))
            return provider.getProviderName();
        return getNetworkName();
    }

    public NativeAdCarrier.RealAdViewProvider getProvider() {
        View adView = loader.getAdView();
        if (adView instanceof NativeAdCarrier)
            return ((NativeAdCarrier) adView).getRealAdProvider();
        return null;
    }

    /**
     * @return the SDK's own ad object (a Facebook NativeAd, ...), or null
     */
    public Object getRealAd() {
        NativeAdCarrier.RealAdViewProvider provider = getProvider();
        return provider != null ? provider.getRealNativeAd() : null;
    }

    public boolean isLoaded() {
        return !destroyed && loader.getAdView() != null;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    /**
     * @param layoutMode 0 expanded, 1 collapsed, -1 as the list mode says
     */
    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    /**
     * Counts the ad as seen, once: against its network's and ad unit's caps.
     */
    public void recordImpression(int position) {
        if (impressionRecorded || !isLoaded())
            return;
        impressionRecorded = true;
        loader.recordManualImpression();
        LogUtils.LOG_MONETIZATION("NativeAd", "Impression of %s ad at position %d", getNetworkName(), position);
    }

    /**
     * A loaded ad nobody has seen yet may be shown somewhere else.
     */
    public boolean recyclable() {
        return isLoaded() && !impressionRecorded;
    }

    /**
     * Hands the ad back to the manager, which keeps it for the next consumer.
     */
    public void recycle(NativeAdsManager adsManager) {
        adsManager.recycle(this);
    }

    public void destroy() {
        if (destroyed)
            return;
        destroyed = true;
        loader.destroy();
    }

    @Override
    public int compareTo(NativeAd another) {
        Network network = getNetwork();
        Network otherNetwork = another.getNetwork();
        if (network == null || otherNetwork == null)
            return network == null ? (otherNetwork == null ? 0 : 1) : -1;
        return network.compareTo(otherNetwork);
    }

    @Override
    public String toString() {
        return String.format("NativeAd[%s, type %d, loaded %b, seen %b]", getNetworkName(), type, isLoaded(), impressionRecorded);
    }
}
