/*
 * Holds at most one native ad for a detail screen and places it right after the first list item
 * that matches one of the target classes. fill hands the consumer to the manager only while it is
 * visible. consume keeps the first ad it is given and notifies the adapter if one is set.
 * recycleAds releases the held ad when it can be recycled, and onDestroy destroys it and drops the
 * adapter.
 */
package com.elnovik.nfa;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.AdapterUtils;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailedAdConsumerV2 implements AdConsumerV2 {

    private static final String TAG = DetailedAdConsumerV2.class.getName();
    private NativeAdsManager adsManager;
    private boolean isVisible;
    private List<NativeAd> ads;
    /**
     * Checked in the order given; the first class found in the list decides the ad position.
     */
    private final Class[] targetClasses;
    private AdAdapterV2 adapter;
    private NativeAd ad;

    public DetailedAdConsumerV2(NativeAdsManager adsManager, Class... targetClass) {
        this.adsManager = adsManager;
        this.targetClasses = targetClass;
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

        // Only the first ad is kept, and it replaces any earlier one; the adapter still receives
        // the whole list.
        ad = ads.get(0);
        if(ad == null)
            return;

        ad.setLayoutMode(0);
        LogUtils.LOG_MONETIZATION(TAG, "Consumed ad");

        if (adapter != null)
            adapter.onAdConsumed(ads);
    }

    @Override
    public void recycleAds() {

        LogUtils.LOGI(LogUtils.TAG_MONETIZATION,"recycleAds()");

        // A non-recyclable ad stays held, so missingAdsCount keeps counting it.
        if( ad != null) {
            boolean recyclable = ad.recyclable();
            if (recyclable) {
                ad.recycle(adsManager);
                ad = null;
            }
        }
    }

    @Override
    public int missingAdsCount() {
        // Always 0 or 1: a held ad counts only once it reports itself loaded.
        return ad != null && ad.isLoaded() ? 0 : 1;
    }

    public NativeAd getAd(){
        return ad;
    }

    @Override
    public void onDestroy() {
        if (ad != null)
            ad.destroy();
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
        return "DetailedView";
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> targetList, List<RecyclerViewModel> adModels) {
        // Example: if the first match is at index 4, the ad goes at 5. With no target classes or
        // no match the list is empty, so no ad slot is requested.
        if (targetClasses != null && targetClasses.length > 0) {

            for (Class nativeClass : targetClasses
                 ) {

                int targetIndex = AdapterUtils.indexOfClass(targetList,nativeClass,0);

                if( targetIndex >= 0)
                    return Collections.singletonList(targetIndex + 1);

            }
        }

        return new ArrayList<>();
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.ITEM_VIEW;
    }

    @Override
    public List<NativeAd> getNativeAds() {
        // The same list instance is cleared and refilled on each call, so any list returned
        // earlier changes as well.
        ads.clear();
        if(ad!= null)
            ads.add(ad);
        return ads;
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    public boolean isLoaded(){
        return ad != null && ad.isLoaded();
    }

    public void setAdapter(AdAdapterV2 adAdapter) {
        this.adapter = adAdapter;
    }

    @Override
    public void fill() {
        // A consumer that is not visible is never handed to the manager.
        if(isVisible)
            adsManager.fillConsumer(this);
    }
}
