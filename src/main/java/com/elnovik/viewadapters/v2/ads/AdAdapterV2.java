package com.elnovik.viewadapters.v2.ads;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.viewadapters.v2.NFAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public interface AdAdapterV2 extends NFAdapter
{
    /**
     * Consumes native ad elements after the ad manager has downloaded them
     */
    void onAdConsumed(List<NativeAd> ads);

    /**
     * Fills the empty ad slots with the consumers' ads.
     */
    void fillAds();

    /**
     * @return a list of programmatically inserted native ad items
     */
    List<RecyclerViewModel> getAdModels(int adType);

    /**
     * Get the ad consumers of this adapter
     */
    List<AdConsumerV2> getConsumers();

}
