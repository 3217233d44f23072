/*
 * Loads one native ad through a chain of network adapters and falls back to other networks on
 * failure. loadAd stores the caller's listener, wraps it in a banner listener and calls
 * requestForAd. requestForAd prefers a network the manager reports as having filled ads; otherwise
 * the nested factory builds an adapter for the current network. Each failure passes through retry,
 * which asks the manager for the next network and schedules requestForAd on the main-thread
 * handler, so the caller hears of a failure only when retry gives up. destroy stops further
 * retries and drops any posted request.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

public class NativeNFALoader implements NativeAdLoader {
    private AdListener adListener;

    private static Context context;

    /**
     * Upper bound on network priority taken from the manager; retry gives up on a network above
     * it, and the filled-ad shortcut ignores networks at or above it.
     */
    private int maxNetworkPriority;
    /**
     * Attempts on the current network, passed to the manager to pick the next network and reset to
     * 0 whenever the network changes.
     */
    private int networkRetryCount;
    /**
     * Counts every retry across all networks; it is only reported by toString.
     */
    private int totalRetryCount;
    private int adType;
    private Network network;
    protected CapLimiter mAdUnitCapLimiter;
    protected CapLimiter mNetworkCapLimiter;
    private boolean destroyed;

    private Handler handler;

    private final NativeAdsManager adsManager;
    private CustomEventBanner adsAdapter;

    private CustomEventBannerListener customListener;
    private Context mContext;
    private View adView;

    public NativeNFALoader(Context context, NativeAdsManager adsManager) {
        // Starts with the manager's network at index 0.
        this(context, adsManager, adsManager.getNetworksAt(0));
    }

    public NativeNFALoader(Context context, NativeAdsManager adsManager, Network network) {
        this.adsManager = adsManager;
        this.mContext = context;
        this.network = network;

        // The ad-unit limiter is built once here, while requestForAd rebuilds the network limiter
        // on each request.
        mAdUnitCapLimiter = new CapLimiter(network.getAdUnit(), network.getCapLimit());
        mNetworkCapLimiter = new CapLimiter(network);

        // Delayed re-requests are posted to the main looper, so they run on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        maxNetworkPriority = adsManager.getMaxNetworkPriority();
    }

    public static class NativeAdAdapterFactory {
        /**
         * Matches the network name case-insensitively; a null network or an unknown name yields
         * null, which requestForAd reports as a failure.
         */
        public static CustomEventBanner getNativeAdapter(Network network, NativeAdsManager adsManager, Context context) {
            String name = network != null ? network.getNetworkName() : null;
            if ("Facebook".equalsIgnoreCase(name)) return new NativeFBAudienceAdsAdapter(adsManager.getFacebookAdFactory(), false);
            if ("Sharethrough".equalsIgnoreCase(name)) return new NativeSharethroughAdsAdapter(network, adsManager.getSharethroughAdFactory());
            if ("Teads".equalsIgnoreCase(name)) return new TeadsAdsAdapter();
            if ("DFP".equalsIgnoreCase(name)) return new NativeDFPAdapter();
            if ("AppLovin".equalsIgnoreCase(name)) return new NativeMoPubAdapter();
            return null;
        }
    }

    @Override
    public void setAdType(int adType) {
        this.adType = adType;
    }

    @Override
    public void loadAd(final AdListener adListener) {
        this.adListener = adListener;
        // Wraps the caller's listener so each failure is first offered to retry; open, click,
        // leave and close events are ignored.
        customListener = new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Loaded ad: %s %s",
                        ConfigFetcher.adTypeToString(adType), getNetworkName()));
                // Keeps the view so getAdView can return it once the caller is told the ad loaded.
                NativeNFALoader.this.adView = view;
                adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // When a retry is scheduled the failure is swallowed, and the caller is not
                // notified.
                if(retry())
                    return;

                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Failed to load ad: %s %s)",
                        ConfigFetcher.adTypeToString(adType), getNetworkName()));

                adListener.onAdFailedToLoad(new LoadAdError(i, "", "", null, null));
            }

            @Override
            public void onAdFailedToLoad(AdError adError) {
                if(retry()) return;

                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Failed to load ad: %s %s)",
                        ConfigFetcher.adTypeToString(adType), getNetworkName()));

                adListener.onAdFailedToLoad((LoadAdError)adError);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        };

        requestForAd();
    }

    private String getNetworkName() {
        return network != null ? network.getNetworkName() : "Unknown";
    }

    private void requestForAd() {
        adsAdapter = getNetworkWithFilledAd();
        // Falls back to the adapter for the current network when no filled-ad network qualifies.
        if (adsAdapter == null) {
            adsAdapter = NativeAdAdapterFactory.getNativeAdapter(network, adsManager, mContext);
        }
        // The limiter follows the possibly switched network, so the cap check below applies to the
        // network actually requested.
        if (network != null)
            mNetworkCapLimiter = new CapLimiter(network);

        // Each of these cases reports failure code 0, which enters retry; when destroyed, retry
        // returns false at once and the caller gets the failure.
        if (network == null || adsAdapter == null || mNetworkCapLimiter.hasReachedCap() || destroyed) {
            customListener.onAdFailedToLoad(0);
        } else {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Loading ad: %s %s",
                    ConfigFetcher.adTypeToString(adType), getNetworkName()));

            Bundle args = new Bundle();
            // The ad type travels in the extras bundle, and the placement ID comes from the
            // network's custom fields.
            args.putInt(Constants.BUNDLE_AD_TYPE, adType);
            adsAdapter.requestBannerAd(mContext, customListener, network.getCustomFields().getPlacementID(), null, null, args);
        }
    }

    private CustomEventBanner getNetworkWithFilledAd() {
        Network futureNetwork = adsManager.getNetworkWithFilledAds();
        // Switches only to a network whose priority is below maxNetworkPriority, not above the
        // current network's, and not capped. For example, with current priority 3 and max 5, a
        // filled network of priority 2 or 3 is used, but 4 is not.
        if(futureNetwork == null
                || futureNetwork.getPriority() >= maxNetworkPriority
                || network == null
                || (network != null && network.getPriority() < futureNetwork.getPriority())
                || new CapLimiter(futureNetwork).hasReachedCap()) {
            return null;
        }

        // Replacing the current network makes the cap limiter, logging and placement ID in
        // requestForAd follow the switch.
        network = futureNetwork;

        return NativeAdAdapterFactory.getNativeAdapter(futureNetwork, adsManager, mContext);
    }

    private boolean retry() {
        if(destroyed) return false;

        totalRetryCount++;
        networkRetryCount++;

        // A retry on the same network waits 2 seconds, while a switch to another network retries
        // immediately.
        int delay = 2*1000;

        Network oldNetwork = network;
        // Without an adapter this network can never load, so the count passed to the manager is
        // forced to 2 instead of being incremented.
        if(adsAdapter == null)
            networkRetryCount = 2;
        network = adsManager.getNetworkByRetryCount(networkRetryCount, oldNetwork);
        if(network == null) return false;

        // Identity comparison: a different Network object counts as a change and restarts
        // per-network counting with no delay.
        if(oldNetwork != network) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Changed network to  " + network.getNetworkName());
            networkRetryCount = 0;
            delay = 0;
        }

        // A network beyond the priority bound is rejected and the previous one restored, which
        // ends the retry chain.
        if(network.getPriority() > maxNetworkPriority) {
            network = oldNetwork;
            return false;
        }

        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Retrying ad request in " + delay + " ms");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The old adapter is destroyed before requestForAd replaces it.
                if(adsAdapter != null)
                    adsAdapter.onDestroy();
                requestForAd();
            }
        }, delay);

        return true;
    }

    @Override
    public void recordManualImpression() {
        // Records the impression against both the network-level cap and the ad-unit-level cap.
        mNetworkCapLimiter.recordImpression();
        mAdUnitCapLimiter.recordImpression();
    }

    @Override
    public boolean hasReachedNetworkCapLimit() {
        return mNetworkCapLimiter.hasReachedCap();
    }

    @Override
    public void destroy() {
        // The flag makes retry and requestForAd stop, and removing all callbacks cancels a pending
        // delayed retry.
        destroyed = true;
        if(adsAdapter != null)
            adsAdapter.onDestroy();

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void setAdView(View adView) {
        this.adView = adView;
    }

    @Override
    public String toString() {
        // Shows the network name and the total retries, e.g. [Facebook,3].
        return String.format("[%s,%d]", getNetworkName(), totalRetryCount);
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public int getMaxNetworkPriority() {
        return maxNetworkPriority;
    }

    public void setMaxNetworkPriority(int maxNetworkPriority) {
        this.maxNetworkPriority = maxNetworkPriority;
    }
}
