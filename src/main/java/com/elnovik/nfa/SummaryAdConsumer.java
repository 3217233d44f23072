/*
 * Keeps one NativeAdItem slot per ad position in a story list, sizes the slots to the story count,
 * and fills empty slots from ads handed over by NativeAdsManager. fillAds is the entry point. It
 * strips old ad items from the stories, works out how many ads fit, grows or shrinks the slot
 * list, and merges the slots into the stories at fixed positions. It then asks the manager for
 * more ads when the list is visible and some slots are empty. The manager answers through consume,
 * which fills slots in order and tells the adapter. canImproveAd and improveAd later let the
 * manager swap in higher-priority ads.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ListMergeUtil;
import com.elnovik.viewadapters.v2.ads.AdAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.utilities.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SummaryAdConsumer implements AdConsumer {
    private static final String TAG = "SummaryAdConsumer";
    /**
     * The first ad goes after this many stories; the gap between later ads depends on list mode
     * through getFrequency.
     */
    public static final int firstAdPosition = 3;
    public static final int startFrom = 9;
    public static final int frequencyNativeAdsCollapsed = 10;
    public static final int frequencyNativeAds = 7;
    private final Context context;
    private final int perspective;
    private final NativeAdsManager adsManager;
    private final ArrayList<NativeAdItem> ads;
    private boolean isVisible;
    /**
     * Must be set through setAdapter before consume fills a slot, since each fill calls
     * onAdConsumed on it.
     */
    private AdAdapter adapter;

    public SummaryAdConsumer(Context context, NativeAdsManager adsManager, int perspective) {
        this.context = context;
        this.perspective = perspective;
        ads = new ArrayList<>(16);
        this.adsManager = adsManager;
    }

    @Override
    public void consume(List<NativeAd> adList) {
        int i = 0, j = 0;
        // Walks slots with i and incoming ads with j. Filled slots are skipped without using an
        // ad, and the loop stops when either list runs out, so extra ads in adList are not placed.
        // Slots [filled, empty, empty] given two ads put them at slots 1 and 2.
        while (i < ads.size() && j < adList.size()) {
            if (ads.get(i).getAssignedAd() != null) {
                i++;
                continue;
            }
            NativeAd ad = adList.get(j);
            ads.get(i).assignAd(ad);
            String networkName =  "";
            if(ad.getNetwork() != null)
                networkName = ad.getNetwork().getNetworkName();
            LogUtils.LOGI(NativeAdsManager.TAG, String.format("%s consumed ad #%d  at position %d %s", getTag(), i, ads.get(i).getPosition(),networkName));
            adapter.onAdConsumed(ads.get(i));
            i++;
            j++;
        }
    }

    @Override
    public void recycleAds() {
        for (int i = 0; i < ads.size(); i++) {
            NativeAdItem ad = ads.get(i);
            // recycle if a) filled and b) iff going to be recycled
            if (ad.getAssignedAd() != null && ad.getAssignedAd().recyclable()) {
                ad.recycle();
            }
        }
    }

    public void clearAds() {
        // those to be recycled for sure are those filled currently.
        recycleAds();
        // Filled, recyclable slots run recycle before all items are dropped from the list.
        ads.clear();
    }

    @Override
    public int missingAdsCount() {
        // Counts slots with no assigned ad; fillAds uses this to decide whether to ask the manager
        // for more.
        return ads.size() - countFilledAds();
    }

    private int countFilledAds() {
        int ret = 0;
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).getAssignedAd() != null)
                ret++;
        }
        return ret;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return ads;
    }

    @Override
    public void onDestroy() {
        clearAds();
    }

    @Override
    public boolean improveAd(NativeAd ad) {
        if (ads.isEmpty()) return false;
        for (NativeAdItem item : ads) {
            if (item.getAssignedAd() == null) continue;
            NativeAd currentAd = item.getAssignedAd();
            if (currentAd.isLoaded()) {
                // A lower priority number ranks higher. The first loaded slot whose ad has no
                // impression and a larger priority number than the new ad takes the new ad, and
                // the old one is destroyed. A slot at priority 3 is replaced by an ad at 1, but
                // not by one at 3.
                if (!currentAd.isImpressionRecorded() && currentAd.getNetwork() != null && ad.getNetwork() != null
                        && currentAd.getNetwork().getPriority() > ad.getNetwork().getPriority()) {
                    // we have found a possible replacement to improve this ad
                    String original = currentAd.getNetwork().getNetworkName();
                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Improving ad at position %d from %s to %s", item.getPosition(), original, ad.getNetwork().getNetworkName()));
                    item.assignAd(ad);
                    currentAd.destroy();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int canImproveAd(int currentBestPriority) {
        if (ads.isEmpty()) {
            return -1;
        }
        for (NativeAdItem item : ads) {
            if (item.getAssignedAd() == null) {
                continue;
            }
            NativeAd currentAd = item.getAssignedAd();
            if (currentAd.isLoaded()) {
                // Returns the priority number of the first loaded, unseen ad that is worse than
                // currentBestPriority, or -1 if there is none. Slots at 2 and 5 with a best of 3
                // give 5.
                if (!currentAd.isImpressionRecorded() && currentAd.getNetwork() != null) {
                    // we have found a possible replacement to improve this ad
                    if (currentAd.getNetwork() != null && currentAd.getNetwork().getPriority() > currentBestPriority) {
                        String original = currentAd.getNetwork().getNetworkName();
                        LogUtils.LOG_MONETIZATION(TAG, "Found ad to improve! - %s (from %d to %d) ", original, currentAd.getNetwork().getPriority(), currentBestPriority);
                        return currentAd.getNetwork().getPriority();
                    }
                }
            }
        }
        return -1;
    }

    private int getTotalAds(int totalStories) {
        int totalAds = 0;
        // With frequency 7: 3 stories give 0 ads and 8 give 1. 20 stories give 1 + ((20 - 9) / 6 +
        // 1) = 3, since the divisor is frequency - 1.
        if (totalStories > 0 && totalStories > firstAdPosition) {
            totalAds = 1;
            if (totalStories >= startFrom) {
                totalAds += (totalStories - startFrom) / (getFrequency() - 1) + 1;
            }
        }
        return totalAds;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, getTag() + " " + visible);
    }

    public void fillAds(List<Object> pureStories) {
        // remove Ads first
        Iterator<Object> iter = pureStories.iterator();
        int totalStories = 0;
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof NativeAdItem) {
                iter.remove();
            } else {
                ++totalStories;
            }
        }
        int totalAds = getTotalAds(totalStories);
        adjustAdsSize(totalAds);

        // replace at each position ... note that each position has a different id
        // these ids have to be unique within recyclerview.
        List<Integer> merged = ListMergeUtil.mergeWithFrequency(pureStories, ads, firstAdPosition, startFrom, getFrequency());
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, Arrays.toString(merged.toArray()));
        // Asks the manager to fill only while visible; a hidden list keeps its empty slots until a
        // later fillAds.
        if (missingAdsCount() > 0) {
            if (isVisible()) {
                adsManager.fillConsumer(this);
            }
        }
    }

    private void adjustAdsSize(int totalAds) {
        if (ads.size() < totalAds) {
            for (int i = ads.size(); i < totalAds; i++) {
                // Index 0 sits at position 4 and later slots at startFrom + 1 + frequency * (i -
                // 1). That gives 10, 17, 24 with frequency 7, or 10, 20, 30 when collapsed.
                int position = 4;
                if (i != 0) {
                    position = startFrom + 1 + getFrequency() * (i - 1);
                }
                ads.add(new NativeAdItem(adsManager, position, 0));
            }
        } else if (ads.size() > totalAds) {
            // Shrinks from the end, recycling each removed slot, so the slots with the lowest
            // positions remain.
            ListIterator<NativeAdItem> iter = ads.listIterator(ads.size());
            while (iter.hasPrevious() && ads.size() > totalAds) {
                iter.previous().recycle();
                iter.remove();
            }
        }
    }

    @Override
    public String getTag() {
        return String.format("Summary - %d", perspective);
    }

    private int getFrequency() {
        // Read on every call, so a list-mode change affects later counts and new slot positions,
        // while slots already built keep theirs.
        return UIUtils.getListMode( context ) == Constants.MODE_COLLAPSED ? frequencyNativeAdsCollapsed : frequencyNativeAds;
    }

    public void onPause() {
        // Recycles filled, recyclable slots but keeps the slots themselves, unlike clearAds.
        recycleAds();
    }

    public void setAdapter(AdAdapter adapter) {
        this.adapter = adapter;
    }
}
