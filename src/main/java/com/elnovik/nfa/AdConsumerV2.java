/*
 * Extends the ad consumer contract with direct access to the NativeAd list and manager, a fill
 * request, an ad type id, and ad slot positions computed from recycler models.
 */
package com.elnovik.nfa;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public interface AdConsumerV2 extends AdConsumer {
    List<NativeAd> getNativeAds();

    NativeAdsManager getAdManager();

    void fill();

    int getAdType();

    List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models, List<RecyclerViewModel> extraModels);
}
