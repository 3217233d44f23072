/*
 * Collects native ads for a full-content article view and places them at the items marked as ad
 * slots. onFullContentReceived must supply the content items and header index before getPositions
 * can return any slots. consume appends ads, and missingAdsCount compares the ads held with the
 * slot count. recycleAds and onDestroy release the ads.
 */
package com.elnovik.nfa;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.fullcontent.FullContentItem;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FullContentAdConsumer implements AdConsumerV2 {

    /**
     * Grows with each consume call and shrinks only in recycleAds and onDestroy; getNativeAds
     * exposes this same list.
     */
    private final ArrayList<NativeAd> ads;
    private NativeAdsManager adsManager;
    private boolean isVisible;
    private ArrayList<Integer> positions;
    private AdAdapterV2 adapter;
    private List<FullContentItem> fullContentItems;
    private int headerIndex;
    private static final String TAG = FullContentAdConsumer.class.getName();

    public FullContentAdConsumer(NativeAdsManager adsManager) {
        this.adsManager = adsManager;
        this.ads = new ArrayList<>();
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    @Override
    public boolean improveAd(NativeAd ad) {
        return false;
    }

    @Override
    public int canImproveAd(int weight) {
        return -1;
    }

    @Override
    public void consume(List<NativeAd> ads) {
        if (ads == null || ads.isEmpty())
            return;
        // Each ad is appended rather than replacing earlier ones, and is switched to layout mode
        // 1.
        for (int i = 0; i < ads.size(); i++) {
            NativeAd ad = ads.get(i);
            ad.setLayoutMode(1);
            this.ads.add(ad);

            String networkName = ad.getNetwork() != null ? ad.getNetwork().getNetworkName() : "";
            LogUtils.LOG_MONETIZATION(TAG, String.format("%s consumed ad #%d  %s", getTag(), i, networkName));
        }

        if (adapter != null)
            adapter.onAdConsumed(ads);
    }

    @Override
    public void recycleAds() {
        // The iterator lets recycled ads be removed during the walk; non-recyclable and null
        // entries stay in the list.
        Iterator<NativeAd> iterator = ads.iterator();
        while (iterator.hasNext()) {
            NativeAd ad = iterator.next();
            boolean recyclable = ad != null && ad.recyclable();
            if (recyclable) {
                ad.recycle(adsManager);
                iterator.remove();
            }
        }
    }

    @Override
    public int missingAdsCount() {
        // Zero until getPositions has run; after that it is the slot count minus the ads held,
        // which goes below zero when more ads are held than there are slots.
        return positions == null ? 0 : positions.size() - ads.size();
    }

    @Override
    public void onDestroy() {
        for (NativeAd ad : ads) {
            if (ad != null)
                ad.destroy();
        }

        ads.clear();
        adapter = null;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }


    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public String getTag() {
        return "FullContent";
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> targetList, List<RecyclerViewModel> adModels) {
        // Items of type 1 are slots, placed after the header at an offset equal to their own
        // index. Example: header index 3 and item types 0, 1, 0, 1 give positions 5 and 7. With no
        // content received the result is empty.
        ArrayList<Integer> positions = new ArrayList<>();

        if (fullContentItems != null) {
            for (int i = 0; i < fullContentItems.size(); i++) {
                int type = fullContentItems.get(i).getType();
                if( type == 1)
                    positions.add(headerIndex + 1 + i);

            }
        }

        this.positions = positions;
        return positions;
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.FULL_CONTENT;
    }


    @Override
    public List<NativeAd> getNativeAds() {
        return ads;
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    public void setAdapter(AdAdapterV2 adAdapter) {
        this.adapter = adAdapter;
    }

    @Override
    public void fill() {
        if (isVisible)
            adsManager.fillConsumer(this);
    }

    /**
     * Only stores its inputs; the slots are recomputed on the next getPositions call.
     */
    public void onFullContentReceived(int index, List<FullContentItem> fullContentItems) {
        this.fullContentItems = fullContentItems;
        this.headerIndex = index;
    }
}
