package com.elnovik.viewadapters.v2.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.elnovik.nfa.AdConsumer;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.NFADelegate;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Serves the native ads of one ad type (ConfigFetcher: feed, comments, item view, full content) to
 * the screen's ad consumers. It fetches the type's ad config, loads ads through the config's
 * waterfall (NativeNFALoader, one loader per ad) and hands each loaded ad to the active consumer
 * while it misses ads; the others wait in a queue, best network first, for the next consumer.
 * Nothing is loaded or handed out while ads may not be shown (ads removal).
 */
public class NativeAdsManager {

    public static final String TAG = "NativeAdsManager";

    /**
     * The activity that shows native ads, with one manager per ad type it shows.
     */
    public interface INativeAdActivity {
        List<NativeAdsManager> getManagers();
    }

    private final Context context;
    private final int adType;
    private final ConfigFetcher configFetcher;
    private final PriorityQueue<NativeAd> preloadedAds = new PriorityQueue<>();
    private final List<NativeAd> loadingAds = new ArrayList<>();
    private NFADelegate delegate;
    private AdConsumer activeConsumer;
    private AdConsumer lastRequester;
    private boolean canShowAds;
    private boolean paused;
    private boolean destroyed;

    public NativeAdsManager(Context context, @ConfigFetcher.AdType int adType) {
        this.context = context;
        this.adType = adType;
        this.canShowAds = AdsRemovalHelper.canShowAdsCached();
        this.configFetcher = new ConfigFetcher(context);
        fetchConfig(null);
    }

    /**
     * Fetches the ad config meant for one source (the full content of an article from it).
     */
    public void fetchConfigWithSource(String source) {
        fetchConfig(source);
    }

    private void fetchConfig(String source) {
        configFetcher.fetchConfig(adType, source, new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(NFAResponse result) {
                if (destroyed || result == null || result.getNetworks() == null || result.getNetworks().isEmpty())
                    return;
                delegate = new NFADelegate(context, result, adType, NativeAdsManager.this);
                delegate.initFactories();
                AdConsumer consumer = getTargetConsumer();
                if (consumer != null)
                    fillConsumer(consumer);
            }

            @Override
            public void onError() {
                LogUtils.LOGW(TAG, "No ad config for " + ConfigFetcher.adTypeToString(adType));
            }
        });
    }

    public boolean canShowAds() {
        return canShowAds;
    }

    public void setCanShowAds(boolean canShowAds) {
        boolean enabled = canShowAds && !this.canShowAds;
        this.canShowAds = canShowAds;
        LogUtils.LOG_MONETIZATION(TAG, "%s canShowAds = %b", ConfigFetcher.adTypeToString(adType), canShowAds);
        if (enabled && activeConsumer != null)
            fillConsumer(activeConsumer);
    }

    /**
     * Makes the consumer the one loaded ads go to; the unseen ads of the consumer it replaces are
     * taken back for it.
     */
    public void setActiveConsumer(AdConsumer consumer) {
        if (activeConsumer != null && activeConsumer != consumer)
            activeConsumer.recycleAds();
        activeConsumer = consumer;
        fillConsumer(consumer);
    }

    /**
     * Gives the consumer the ads it misses: queued ones at once, the rest as they load. When it
     * misses none but shows an unseen ad of a worse network than the best one, the best queued ad
     * (or a newly loaded one) may take its place.
     */
    public void fillConsumer(AdConsumer consumer) {
        if (consumer == null || destroyed)
            return;
        lastRequester = consumer;
        if (!canShowAds) {
            LogUtils.LOG_MONETIZATION(TAG, "Ads are off, not filling %s", consumer.getTag());
            return;
        }
        int missing = consumer.missingAdsCount();
        if (missing <= 0) {
            if (delegate != null && consumer.canImproveAd(delegate.getBestPriority()) != -1) {
                NativeAd best = preloadedAds.peek();
                if (best != null) {
                    if (consumer.improveAd(best))
                        preloadedAds.remove(best);
                } else if (loadingAds.isEmpty()) {
                    requestAds(1);
                }
            }
            return;
        }

        List<NativeAd> ready = new ArrayList<>();
        while (ready.size() < missing && !preloadedAds.isEmpty()) {
            NativeAd ad = preloadedAds.poll();
            if (ad.isLoaded())
                ready.add(ad);
            else
                ad.destroy();
        }
        if (!ready.isEmpty()) {
            LogUtils.LOG_MONETIZATION(TAG, "%s gets %d queued ads", consumer.getTag(), ready.size());
            consumer.consume(ready);
        }
        requestAds(missing - ready.size() - loadingAds.size());
    }

    private void requestAds(int count) {
        if (delegate == null || count <= 0 || paused || destroyed)
            return;
        if (delegate.hasReachedAdUnitCapLimit()) {
            LogUtils.LOG_MONETIZATION(TAG, "%s reached its ad unit cap", ConfigFetcher.adTypeToString(adType));
            return;
        }
        for (int i = 0; i < count; i++) {
            final NativeNFALoader loader = new NativeNFALoader(context, this);
            final NativeAd ad = new NativeAd(loader, adType);
            loadingAds.add(ad);
            loader.loadAd(new AdListener() {
                @Override
                public void onAdLoaded() {
                    loadingAds.remove(ad);
                    onNativeAdLoaded(ad);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    loadingAds.remove(ad);
                    LogUtils.LOG_MONETIZATION(TAG, "No %s ad: %s", ConfigFetcher.adTypeToString(adType), error != null ? error.getMessage() : "");
                    ad.destroy();
                }
            });
        }
    }

    private void onNativeAdLoaded(NativeAd ad) {
        if (destroyed || !canShowAds) {
            ad.destroy();
            return;
        }
        AdConsumer consumer = getTargetConsumer();
        if (consumer != null && consumer.missingAdsCount() > 0) {
            consumer.consume(Collections.singletonList(ad));
        } else if (consumer == null || !consumer.improveAd(ad)) {
            preloadedAds.add(ad);
        }
    }

    private AdConsumer getTargetConsumer() {
        return activeConsumer != null ? activeConsumer : lastRequester;
    }

    /**
     * Takes back the ad of an ad item that leaves the list.
     */
    public void recycle(NativeAdItem item) {
        NativeAd ad = item.getAssignedAd();
        if (ad != null)
            recycle(ad);
    }

    /**
     * Queues an unseen ad for the next consumer; an ad already seen is done with.
     */
    public void recycle(NativeAd ad) {
        if (!destroyed && ad.recyclable()) {
            if (!preloadedAds.contains(ad))
                preloadedAds.add(ad);
        } else {
            ad.destroy();
        }
    }

    /**
     * The queued ads were made for the old list mode: they are released and new ones load.
     */
    public void onListModeChanged() {
        releasePreloadedAds();
        AdConsumer consumer = getTargetConsumer();
        if (consumer != null)
            fillConsumer(consumer);
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        if (delegate != null && delegate.getFacebookAdFactory() != null)
            delegate.getFacebookAdFactory().clearExpiredAds();
        AdConsumer consumer = getTargetConsumer();
        if (consumer != null)
            fillConsumer(consumer);
    }

    public void onDestroy() {
        destroyed = true;
        for (NativeAd ad : new ArrayList<>(loadingAds))
            ad.destroy();
        loadingAds.clear();
        releasePreloadedAds();
        activeConsumer = null;
        lastRequester = null;
    }

    /**
     * Unseen Facebook ads go back to their factory (NFADelegate); the other queued ads are
     * destroyed.
     */
    private void releasePreloadedAds() {
        List<NativeAd> released = new ArrayList<>(preloadedAds);
        if (delegate != null)
            delegate.onDestroy(preloadedAds);
        for (NativeAd ad : released) {
            if (!isBackInFactory(ad))
                ad.destroy();
        }
        preloadedAds.clear();
    }

    private boolean isBackInFactory(NativeAd ad) {
        return !ad.isImpressionRecorded() && ad.getRealAd() instanceof com.facebook.ads.NativeAd
                && delegate != null && delegate.getFacebookAdFactory() != null;
    }

    public Network getNetworksAt(int index) {
        return delegate != null ? delegate.getNetworksAt(index) : null;
    }

    public int getMaxNetworkPriority() {
        return delegate != null ? delegate.getMaxNetworkPriority() : 0;
    }

    /**
     * @return the network whose factory (Facebook, Sharethrough) holds loaded ads, or null
     */
    public Network getNetworkWithFilledAds() {
        return delegate != null ? delegate.getNetworkWithFilledAds() : null;
    }

    /**
     * @return the network a loader tries after the given number of tries on its current one
     */
    public Network getNetworkByRetryCount(int retryCount, Network network) {
        return delegate != null ? delegate.getNextNetwork(retryCount, network) : null;
    }

    public FacebookAdFactory getFacebookAdFactory() {
        return delegate != null ? delegate.getFacebookAdFactory() : null;
    }

    public SharethroughAdFactory getSharethroughAdFactory() {
        return delegate != null ? delegate.getDefaultSharethroughAdFactory() : null;
    }
}
