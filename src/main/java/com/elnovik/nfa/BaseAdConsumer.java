/*
 * Shared base for ad consumers. It keeps the consumed NativeAd list, a positions list, the
 * NativeAdsManager, an optional AdAdapterV2 and a visibility flag. consume appends ads with the
 * subclass's layout mode and notifies the adapter. missingAdsCount compares slots to ads, and fill
 * asks the manager only while visible. Subclasses supply getAdType, getPositions and getTag and
 * may override getLayoutMode, getFrequency and the index getters. onDestroy destroys every held ad
 * and drops the adapter.
 */
package com.elnovik.nfa;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdConsumer implements AdConsumerV2 {

    final static String TAG = BaseAdConsumer.class.getName();
    /**
     * getFrequency returns 10 or 7 depending on list mode; getFirstIndex returns 3 and
     * getStartingFrequencyIndex returns 9 unless overridden.
     */
    public static final int frequencyNativeAdsCollapsed = 10;
    public static final int startFrom = 9;
    public static final int frequencyNativeAds = 7;
    public static final int firstAdPosition = 3;

    List<NativeAd> ads;
    List<Integer> positions;
    NativeAdsManager adsManager;
    AdAdapterV2 adapter;
    boolean isVisible;

    private final Context context;

    public BaseAdConsumer(Context context, NativeAdsManager adsManager) {
        this.context = context;
        this.adsManager = adsManager;
        this.ads = new ArrayList<>();
        this.positions = new ArrayList<>();
    }

    @Override
    public void consume(List<NativeAd> consumedAds) {
        for (int i = 0; i < consumedAds.size(); i++) {
            final NativeAd ad = consumedAds.get(i);
            // Each ad takes the layout mode from getLayoutMode, -1 here unless a subclass
            // overrides it.
            ad.setLayoutMode(getLayoutMode());
            ads.add(ad);

            String network = ((ad.getNetwork() != null) ? ad.getNetwork().getNetworkName() : "");
            LogUtils.LOGD(LogUtils.TAG_MONETIZATION, String.format("%s consumed ad  %s", getTag(), network));

            if (adapter != null) {
                adapter.onAdConsumed(consumedAds);
            }
        }
    }

    public int getLayoutMode() {
        return -1;
    }

    @Override
    public void recycleAds() {
        LogUtils.LOGD(LogUtils.TAG_MONETIZATION, "recycleAds()");
        //don't destroy the consuming ads, instead recycle.
        for (int i = 0; i < ads.size(); i++) {
            final NativeAd ad = ads.get(i);
            // Only recyclable ads are handed back to the manager, and they stay in the ads list
            // afterwards.
            if (ad.recyclable()) {
                ad.recycle(adsManager);

            }
        }
    }

    @Override
    public int missingAdsCount() {
        if (ads == null || positions == null) {
            return 0;
        }
        // With 5 positions and 2 ads this gives 3; it goes negative when more ads are held than
        // there are positions.
        return positions.size() - ads.size();
    }

    @Override
    public void onDestroy() {
        for (NativeAd ad : ads) {
            if (ad != null) {
                ad.destroy();
            }
        }
        // Clearing after destroy means a later missingAdsCount counts from zero ads again.
        ads.clear();
        adapter = null;
    }

    @Override
    @Nullable
    public List<NativeAdItem> getAds() {
        //return must be nullable.
        return null;
    }

    public void setVisible(final boolean visible) {
        isVisible = visible;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public List<NativeAd> getNativeAds() {
        return ads;
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    public void setAdapter(final AdAdapterV2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean improveAd(NativeAd ad) {
        //if supportsInlineAds should be overridden
        return false;
    }

    @Override
    public int canImproveAd(int position) {
        //if supportsInlineAds should be overridden
        return -1;
    }

    @Override
    public abstract int getAdType();

    /**
     * In collapsed mode an ad is spaced every 10 items, otherwise every 7.
     */
    public int getFrequency() {
        // list mode 1 uses the collapsed frequency
        return UIUtils.getListMode(context) == Constants.MODE_COLLAPSED ? frequencyNativeAdsCollapsed : frequencyNativeAds;
    }

    public int getFirstIndex() {
        return firstAdPosition;
    }

    public int getStartingFrequencyIndex() {
        return startFrom;
    }

    @Override
    public abstract List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> recyclerModels, List<RecyclerViewModel> models);

    @Override
    public abstract String getTag();

    @Override
    public void fill() {
        // fill does nothing until setVisible(true) has been called.
        if (isVisible) {
            adsManager.fillConsumer(this);
        }
    }

}
