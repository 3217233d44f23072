/*
 * Represents one ad slot in a list: its position, its ad type, an optional assigned ad and the
 * manager it came from. bindView passes the assigned ad's layout mode to the ad's provider before
 * the provider binds the holder. isLoaded and getId feed slot selection and diffing in
 * AdAdapterDelegate, and recycle hands the slot back to the manager before clearing its ad.
 */
package com.elnovik.viewadapters.v2.ads;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.nfa.ConfigFetcher;

public class NativeAdItem implements Comparable<NativeAdItem>
{
    private int position; //position in the list
    private NativeAd ad;
    private int adType;
    /**
     * Used by recycle and by the canShowAds check before an impression opportunity is reported.
     */
    private final NativeAdsManager manager;

    public NativeAdItem(NativeAdsManager manager, int position, int adType)
    {
        this.position = position;
        this.adType = adType;
        this.manager = manager;
    }
    /**
     * Leaves position at 0 until setPosition is called.
     */
    public NativeAdItem(NativeAdsManager manager, int adType)
    {
        this.manager = manager;
        this.adType = adType;
    }

    /**
     * Does nothing without an ad, a provider or a view type other than -1; only a
     * NativeAdViewHolder reaches the provider.
     */
    public void bindView(RecyclerView.ViewHolder holder, int animationPosition)
    {
        if (ad != null)
        {
            NativeAdCarrier.RealAdViewProvider adProvider = ad.getProvider();
            if (adProvider != null && holder.getItemViewType() != -1)
            {
                // Must come before onBindViewHolder so the provider's isCollapsed and getListMode
                // follow this ad's mode.
                adProvider.setLayoutMode(ad.getLayoutMode());
                adProvider.getProviderName();

                if (holder instanceof NativeAdViewHolder)
                    adProvider.onBindViewHolder(animationPosition, (NativeAdViewHolder) holder);
            }
        }
    }

    @Override
    public int compareTo(NativeAdItem another)
    {
        // Orders by position in ascending order: slots at 3 and 7 compare as -4.
        return position - another.position;
    }

    public void assignAd(NativeAd ad)
    {
        this.ad = ad;
    }

    public NativeAd getAssignedAd()
    {
        return ad;
    }

    public void recycle()
    {
        // The manager is called while the ad is still assigned, and the ad is cleared only
        // afterwards.
        manager.recycle(this);
        ad = null;
    }

    public boolean isLoaded()
    {
        boolean isLoaded = false;
        if (ad != null)
        {
            NativeAdCarrier.RealAdViewProvider adProvider = ad.getProvider();
            // Loaded requires an ad, a provider, the ad's own loaded state, and the provider
            // agreeing to show it at this position.
            if (adProvider != null && ad.isLoaded() && adProvider.readyToShowAd(position))
                isLoaded = true;
        }
        return isLoaded;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public boolean hasRecordedImpression()
    {
        return ad != null && ad.impressionRecorded;
    }

    public void reportImpressionOpportunityEvent()
    {
        String networkName;
        if (ad != null) networkName = ad.getTypeAsString();
        else networkName = ConfigFetcher.adTypeToString(adType);
        // The network name comes from the ad if assigned, otherwise from the slot's type; nothing
        // is sent when it is empty or the manager cannot show ads.
        if (!TextUtils.isEmpty(networkName) && manager.canShowAds())
        {
            AnalyticsManager.sendAdImpressionOpportunityEvent(this, networkName);
            if (ad != null)
                ad.recordImpression(position);
        }
    }

    public int getAdType()
    {
        return adType;
    }

    /**
     * Uses int arithmetic that wraps on overflow before widening to long. Example: adType 2,
     * position 5, no ad gives 33, then 1028, then 31868.
     */
    public long getId()
    {
        // Combines ad type, position and network name
        int hashCode = 31 + adType;
        hashCode = 31 * hashCode + position;
        hashCode = 31 * hashCode + (ad == null ? 0 : ad.getNetworkName().hashCode());
        return hashCode;
    }
}
