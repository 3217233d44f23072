/*
 * Holds the ad networks from one NFAResponse, in the response's order, and builds at most one
 * Facebook and one Sharethrough ad factory from their placement fields. The constructor calls
 * init, so the networks list and the cap limiter exist before any other call. initFactories must
 * run before the factory getters or getNetworkWithFilledAds can return anything but null. Network
 * lookups walk the shared networks list: they either rotate to the next entry after retries or
 * pick one whose factory already has ads.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.viewadapters.v2.ads.FacebookAdFactory;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.ads.SharethroughAdFactory;

import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class NFADelegate {
    /**
     * getNextNetwork keeps returning the same network while numTries is at or below this value, so
     * with 1 the first try stays and the second try moves on.
     */
    public static final int RETRIES_PER_NETWORK = 1;
    List<Network> networks;
    private SharethroughAdFactory sharethroughAdFactory;
    private FacebookAdFactory facebookAdFactory;
    private CapLimiter adUnitCapLimiter;
    private Context context;
    private final NativeAdsManager adsManager;

    public NFADelegate(Context context, NFAResponse response, int adType, NativeAdsManager adsManager) {
        this.context = context;
        this.adsManager = adsManager;
        init(response, adType);
    }

    /**
     * Asks SharethroughAdFactory.getInstance for the given key instead of returning the field that
     * initSharethroughFactory sets.
     */
    public SharethroughAdFactory getSharethroughAdFactory(String placementKey) {
        return SharethroughAdFactory.getInstance(context, placementKey);
    }

    public SharethroughAdFactory getDefaultSharethroughAdFactory() {
        return sharethroughAdFactory;
    }

    public FacebookAdFactory getFacebookAdFactory() {
        return facebookAdFactory;
    }

    void initFacebookAdFactory(String placementID) {
        // Only the first call sets the factory, so if several Facebook networks are listed, the
        // first one's placement ID wins.
        if (null == facebookAdFactory) {
            facebookAdFactory = FacebookAdFactory.getInstance(context, placementID);
        }
    }

    void initSharethroughFactory(String placementKey) {
        if (null == this.sharethroughAdFactory) {
            this.sharethroughAdFactory = SharethroughAdFactory.getInstance(context, placementKey);
        }
    }

    public void init(NFAResponse response, int adType) {
        String adUnit = ConfigFetcher.getAdUnit(adType);
        networks = response.getNetworks();
        adUnitCapLimiter = new CapLimiter(adUnit, response.getCapLimit());
    }

    public void initFactories() {
        for (Network network : networks) {
            if ("Facebook".equalsIgnoreCase(network.getNetworkName())) {
                initFacebookAdFactory(network.getCustomFields().getPlacementID());
            }
            if ("Sharethrough".equalsIgnoreCase(network.getNetworkName())) {
                initSharethroughFactory(network.getCustomFields().getPlacementKey());
            }
        }
    }

    public void onDestroy(PriorityQueue<NativeAd> preloadedAds) {
        if (preloadedAds == null) return;
        Iterator<NativeAd> preloadedIterator = preloadedAds.iterator();
        while (preloadedIterator.hasNext()) {
            NativeAd ad = preloadedIterator.next();
            // Ads with a recorded impression stay in the queue. The rest are handed back and
            // removed through the iterator, which avoids a ConcurrentModificationException while
            // iterating.
            if (!ad.isImpressionRecorded()) {
                restoreAd(ad.getRealAd());
                preloadedIterator.remove();
            }
        }
    }

    private void restoreAd(Object ad) {
        // Only Facebook ads go back to a factory; any other real ad object is just dropped from
        // the queue.
        if (ad instanceof com.facebook.ads.NativeAd) {
            if (facebookAdFactory != null) {
                facebookAdFactory.restoreAd((com.facebook.ads.NativeAd) ad);
            }
        }
    }

    public boolean hasReachedAdUnitCapLimit() {
        return adUnitCapLimiter != null && adUnitCapLimiter.hasReachedCap();
    }

    public Network getNextNetwork(int numTries, Network network) {
        if (numTries <= RETRIES_PER_NETWORK) {
            return network;
        }
        // A network not in the list gives indexOf -1, so the rotation starts at index 0. With 3
        // networks, index 2 wraps to 0.
        int currIndex = networks.indexOf(network);
        currIndex = (currIndex + 1) % networks.size();
        return networks.get(currIndex);
    }

    public Network getNetworksAt(int index) {
        if (index < networks.size()) {
            return networks.get(index);
        }
        return null;
    }

    /**
     * Takes the first network's priority as the best, so the list must be non-empty and its order
     * decides what best means.
     */
    public int getBestPriority() {
        return networks.get(0).getPriority();
    }

    public int getMaxNetworkPriority() {
        return networks.get(networks.size() - 1).getPriority();
    }

    public Network getNetworkWithFilledAds() {
        Network network = null;
        // Facebook is checked first and wins when both factories have ads. The result is null if
        // neither has ads or no network with that name is listed.
        if (facebookAdFactory != null && facebookAdFactory.hasAds()) {
            network = getNetworkWithName("Facebook");
            return network;
        }
        if (sharethroughAdFactory != null && sharethroughAdFactory.hasAds()) {
            network = getNetworkWithName("Sharethrough");
        }
        return network;
    }

    private Network getNetworkWithName(String name) {
        for (Network network : networks) {
            if (name.equalsIgnoreCase(network.getNetworkName())) {
                return network;
            }
        }
        return null;
    }
}
