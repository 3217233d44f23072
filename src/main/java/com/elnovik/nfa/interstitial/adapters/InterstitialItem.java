/*
 * Base class for one ad network in the waterfall. It holds the context, the loader that receives
 * load results, the network config, a per-network cap limiter and the loaded ad of the
 * SDK-specific type T. Subclasses implement requestAd, showAd, start and stop, and the nested
 * factory chooses the subclass from the network name.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.ApplovinIntAndNative;

public abstract class InterstitialItem<T> {
    protected Context context;
    protected InterstitialLoader mLoader;
    protected T ad;
    protected CapLimiter mNetworkCapLimiter;
    protected Network mNetwork;
    protected OnInterstitialDismissedListener dismissListener;

    /**
     * This constructor and the loader-only one leave mNetwork and mNetworkCapLimiter null, and
     * canShowAd dereferences the limiter.
     */
    public InterstitialItem() {
    }

    public InterstitialItem(InterstitialLoader mLoader) {
        this.mLoader = mLoader;
    }

    public InterstitialItem(Context context, InterstitialLoader loader, Network network) {
        this.context = context;
        mLoader = loader;
        mNetwork = network;
        // The per-network limiter is keyed by the network's ad unit and name and uses that
        // network's own cap.
        this.mNetworkCapLimiter = new CapLimiter(network.getAdUnit(), network.getNetworkName(), network.getCapLimit());
    }

    public Network getNetwork() {
        return mNetwork;
    }

    public abstract void requestAd();

    public boolean showAd() {
        // Passing null means no dismissal callback reaches the caller.
        return showAd(null);
    }

    public abstract boolean showAd(OnInterstitialDismissedListener dismissedListener);

    public abstract void start();

    public abstract void stop();

    public void destroy() {
        context = null;
    }

    public boolean canShowAd() {
        // Reflects only the per-network cap, not whether an ad is loaded.
        return !mNetworkCapLimiter.hasReachedCap();
    }

    String getPlacement() {
        // Falls back to an empty string when there is no network or no custom fields.
        if ((getNetwork() != null) && (getNetwork().getCustomFields() != null))
            return getNetwork().getCustomFields().getPlacementID();
        return "";
    }

    public interface OnInterstitialDismissedListener {
        void onDismissed();
    }

    public static class InterstitialItemFactory {

        /**
         * Names are matched ignoring case, and "AppLovin" maps to InterstitialMoPubAdapter; any
         * other name, or a null network, yields null, which the manager skips.
         */
        public static InterstitialItem getInterstitialItem(Context context, InterstitialLoader loader, Network network) {
            ApplovinIntAndNative applovinIntAndNativeHelper = ApplovinIntAndNative.getInstance(context);
            System.out.println("applovinIntAndNativeHelper.getApplovinIntApps() == " + applovinIntAndNativeHelper.isApplovinAppOpenAdsEnabled());
            String name = network != null ? network.getNetworkName() : null;
            if ("AdMob".equalsIgnoreCase(name)) return new InterstitialAdmobAdapter(context, loader, network);
            if ("Facebook".equalsIgnoreCase(name)) return new InterstitialFacebookAdapter(context, loader, network);
            if ("AppLovin".equalsIgnoreCase(name)) return new InterstitialMoPubAdapter(context, loader, network);
            return null;
        }
    }
}
