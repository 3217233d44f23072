/*
 * Runs a waterfall of interstitial ad networks. The constructor fetches a remote config, builds
 * one InterstitialItem for each supported network, sets up an ad-unit cap limiter and then calls
 * requestAd. Only the item at currentItemIndex is requested at a time, and its result comes back
 * through onAdRequestLoaded or onAdRequestFailed. A failure moves the index on and posts a retry,
 * which may be delayed, to a main-thread handler. showAd displays the current item only if the
 * ad-unit cap and the static impression guardian both allow it, and the activity lifecycle
 * callbacks track pause state, start and stop the current item, and show an ad right after the
 * splash screen.
 */
package com.elnovik.nfa.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elnovik.MainActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiterFactory;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.ICapLimiter;
import com.elnovik.nfa.InterstitialImpressionGuardian;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NFAInterstitialManager implements InterstitialLoader, Application.ActivityLifecycleCallbacks {
    /**
     * Static, so one guardian counts impressions from every manager instance in the process, and
     * its cap applies to all of them together.
     */
    private static InterstitialImpressionGuardian impressionGuardian = new InterstitialImpressionGuardian();
    private static long NO_FILL_RETRY = 10000;
    private InterstitialItem.OnInterstitialDismissedListener dismissedListener;
    private ICapLimiter mAdUnitCapLimiter;
    /**
     * Points into items at the network being requested or shown; only onAdRequestFailed changes
     * it, wrapping modulo the list size.
     */
    private int currentItemIndex;
    private Context context;
    private List<InterstitialItem> items;
    /**
     * Together with requestEnd, feeds getTotalRequestTime; it starts at construction time or at
     * whatever setStartTime supplies.
     */
    private long requestStart;
    private long requestEnd;
    /**
     * Stays false until the config arrives, so requestAd and showAd do nothing before onFetched.
     */
    private boolean isAfterInit;
    private boolean canShowAds;
    /**
     * Prevents overlapping requests: requestAd sets it, and onAdRequestLoaded or onAdRequestFailed
     * clears it.
     */
    private boolean isRequesting;
    private Handler handler;
    private boolean destroyed;
    private boolean isPaused;
    /**
     * Maps each network name to the wall-clock time of its last request; onAdRequestFailed uses it
     * to decide whether the retry is delayed.
     */
    private Map<String, Long> requestedTimesMap;
    /**
     * Simple class name of the most recently paused activity; onActivityCreated compares it to
     * "SplashActivity".
     */
    private String lastPausedActivity;

    public NFAInterstitialManager(Context context) {
        this(context, null);
    }

    public NFAInterstitialManager(Context context, final InterstitialItem.OnInterstitialDismissedListener dismissedListener) {
        this.context = context;
        this.requestedTimesMap = new HashMap<>();
        this.items = new ArrayList<>();
        this.requestStart = System.currentTimeMillis();
        // Bound to the main looper so retries run on the UI thread, and onPause and onDestroy can
        // cancel all of them with one call.
        this.handler = new Handler(Looper.getMainLooper());
        canShowAds = AdsRemovalHelper.canShowAdsCached();
        this.dismissedListener = dismissedListener;
        new ConfigFetcher(context).fetchConfig(ConfigFetcher.INTERSTITIAL, new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(NFAResponse response) {
                // The cast needs an Activity context; a different Context type throws
                // ClassCastException here. A response that arrives after the activity or the
                // manager is destroyed is ignored.
                if (CommonUtilities.isActivityDestroyed((Activity) context) || destroyed) return;
                for (Network network : response.getNetworks()) {
                    // The factory returns null for unknown network names, so items keeps the
                    // response order with the unsupported networks dropped.
                    InterstitialItem interstitialItem = InterstitialItem.InterstitialItemFactory.getInterstitialItem(NFAInterstitialManager.this.context, NFAInterstitialManager.this, network);
                    if (interstitialItem != null) items.add(interstitialItem);
                }
                CapLimit capLimit = response.getCapLimit();
                if (capLimit == null)
                    capLimit = CapLimiterFactory.getDefaultCapLimit(context);
                mAdUnitCapLimiter = CapLimiterFactory.getInstance(context, capLimit);

                // Must be set before requestAd, which returns at once while isAfterInit is false.
                isAfterInit = true;
                requestAd();
            }

            @Override
            public void onError() {
                // On a config error no items are built; setPackage limits the broadcast to this
                // app's own package.
                Intent intent = new Intent("EVENT_INTERSTITIAL_LOADER_CHANGE");
                System.out.println("NFAInterstitialManager.this.context.getPackageName()" + NFAInterstitialManager.this.context.getPackageName());
                context.sendBroadcast(intent.setPackage(NFAInterstitialManager.this.context.getPackageName()));
            }
        });

        // Registered on the application so the manager sees every activity; onDestroy unregisters
        // it.
        ElnoVikApplication.getinstance().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void requestAd() {
        // Any one of these conditions makes the call a no-op, so calls made before config arrives,
        // after destroy or with ads disabled are dropped.
        if (!isAfterInit || items.isEmpty() || destroyed || !canShowAds) {
            LogUtils.LOG_MONETIZATION("Interstitial", "Cannot request ad");
            return;
        }
        ICapLimiter mAdUnitCapLimiter = this.mAdUnitCapLimiter;
        if (mAdUnitCapLimiter != null && mAdUnitCapLimiter.hasReachedCap()) {
            LogUtils.LOG_MONETIZATION("Interstitial", "Reached cap limit, won't request for ad");
            return;
        }
        // requestStart is only zero after setStartTime(0); otherwise the earlier start time is
        // kept.
        if (requestStart == 0)
            requestStart = System.currentTimeMillis();
        InterstitialItem currentItem = getCurrentItem();
        // A current network that has hit its own cap, or a request already in flight, leaves
        // things as they are; this method never moves to another network.
        if (currentItem != null && currentItem.canShowAd() && !isRequesting) {
            if (currentItem.getNetwork() != null)
                LogUtils.LOG_MONETIZATION("Interstitial", "Requesting interstitial ad from %s", currentItem.getNetwork().getNetworkName());
            isRequesting = true;
            if (currentItem.getNetwork() != null) {
                String aNetwork = currentItem.getNetwork().getNetworkName();
                // Empty names are not recorded, so a later failure finds no time for that network
                // and is delayed only when the index does not move.
                if (!TextUtils.isEmpty(aNetwork))
                    requestedTimesMap.put(aNetwork, System.currentTimeMillis());
            }

            currentItem.requestAd();
        }
    }

    private InterstitialItem getCurrentItem() {
        // Returns null when the index is past the end, for example after onDestroy has cleared
        // items.
        if (currentItemIndex < items.size())
            return items.get(currentItemIndex);

        return null;
    }

    @Override
    public void onAdRequestLoaded(InterstitialItem interstitialItem) {
        if (destroyed) return;
        isRequesting = false;
        requestEnd = System.currentTimeMillis();
        LogUtils.LOG_MONETIZATION("Interstitial", "Loaded ad from %s in %f ms", interstitialItem.getNetwork().getNetworkName(), getTotalRequestTime());
    }

    @Override
    public void showAd(boolean checkPause) {
        // && binds tighter than ||, so pause matters only when checkPause is true, while destroyed
        // or disabled ads block every call.
        if (checkPause && isPaused || destroyed || !canShowAds) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Tried to show interstitial while is paused");
            return;
        }
        if (!isAfterInit) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Skipping showAd(), isAfterInit = false");
            return;
        }

        InterstitialItem currentItem = getCurrentItem();
        // A null limiter (config not yet fetched) blocks display, as does reaching either the
        // ad-unit cap or the shared guardian cap.
        if (mAdUnitCapLimiter != null && !mAdUnitCapLimiter.hasReachedCap() && !impressionGuardian.hasReachedCap()) {
            if (currentItem != null && currentItem.canShowAd()) {
                String adFilledBy = "NONE";
                // A false result means the network had nothing to show, so a new request is issued
                // in place of the impression.
                if (currentItem.showAd(dismissedListener)) {
                    adFilledBy = currentItem.getNetwork().getNetworkName();
                    mAdUnitCapLimiter.recordImpression();
                    impressionGuardian.recordImpression();
                    LogUtils.LOG_MONETIZATION("Interstitial", "Showing ad - %s", adFilledBy);
                    AnalyticsManager.logRevenue("Ad impression", "0.003");
                } else {
                    requestAd();
                }
                // Logged for every attempt on an item that passed canShowAd, with "NONE" as the
                // filler when display failed.
                AnalyticsManager.log("Ad Impression Opportunity", EventParameter.from("Type", "interstitial"), EventParameter.from("Filled By", adFilledBy));
            } else if (currentItem == null)
                requestAd();
        }
    }

    /**
     * Calls after onDestroy are ignored; otherwise the flag is checked by requestAd and showAd.
     */
    @Override
    public void init(boolean canShowAds) {
        if (destroyed) return;
        LogUtils.LOG_MONETIZATION("Interstitial", "Setting interstitial canShowAd = %b", canShowAds);
        this.canShowAds = canShowAds;
    }

    @Override
    public void onAdRequestFailed(final InterstitialItem interstitialItem) {
        if (destroyed) return;
        isRequesting = false;
        // Kept so that a wrap back to the same index, which happens with a single network, forces
        // the retry delay.
        int prevItem = currentItemIndex;
        // Move on to the next network, wrapping around
        currentItemIndex = ++currentItemIndex % items.size();

        long startDiff = 0;
        // Stays 0L when the failing item has no network or name; get returns null when no request
        // time was recorded.
        Long oldStart = 0L;
        if (interstitialItem.getNetwork() != null) {
            String aNetwork = interstitialItem.getNetwork().getNetworkName();
            if (!TextUtils.isEmpty(aNetwork))
                oldStart = requestedTimesMap.get(aNetwork);
        }
        // Delay the retry if this network was requested recently or there is no other network to try
        if ((oldStart != null && DateTimeUtil.millisSince(oldStart) < 10_000 ) || (currentItemIndex == prevItem))
            startDiff = NO_FILL_RETRY;
        LogUtils.LOG_MONETIZATION("Interstitial", "Failed to load interstitial ad from %s requesting new one in %d seconds", interstitialItem.getNetwork().getNetworkName(), startDiff);
        // The retry goes through the main-thread handler so onPause and onDestroy can cancel it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, startDiff);
    }

    /**
     * Checks only the current network's cap through canShowAd, not whether that network holds a
     * loaded ad.
     */
    public boolean hasLoadedAd() {
        return getCurrentItem() != null && getCurrentItem().canShowAd();
    }

    @Override
    public void onDestroy() {
        // Set first so callbacks that arrive while or after the items are torn down return early.
        destroyed = true;
        ElnoVikApplication.getinstance().unregisterActivityLifecycleCallbacks(this);
        handler.removeCallbacksAndMessages(null);
        for (InterstitialItem item : items) {
            if (item != null)
                item.destroy();
        }
        items.clear();
        dismissedListener = null;
    }

    @Override
    public void onPause() {
        // Cancels only pending retries; the isPaused flag is driven by the activity callbacks
        // instead.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setStartTime(long time) {
        this.requestStart = time;
    }

    /**
     * Divides by 1000.0, so the result is in seconds; with requestEnd unset it can be negative.
     */
    private double getTotalRequestTime() {
        return (requestEnd - requestStart) / 1000.0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // When MainActivity is created right after SplashActivity paused, an ad is shown with the
        // pause check skipped; if none is available and a dismiss listener was given, the manager
        // destroys itself.
        if (isMainActivity(activity) && "SplashActivity".equals(lastPausedActivity)) {
            LogUtils.LOG_MONETIZATION("Interstitial", "Trying to show ad after splash");
            if (hasLoadedAd()) {
                showAd(false);
            } else if (dismissedListener != null) {
                LogUtils.LOG_MONETIZATION("Interstitial", "No ad available after splash, calling onDestroy()");
                onDestroy();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only MainActivity forwards start and stop to the current network item.
        if (isMainActivity(activity) && getCurrentItem() != null) {
            getCurrentItem().start();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isMainActivity(activity))
            isPaused = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isMainActivity(activity)) {
            isPaused = true;
        }
        // Recorded for every activity, not just MainActivity, and also persisted under
        // "last_activity_paused".
        lastPausedActivity = activity.getClass().getSimpleName();
        SharedPreference.writeString("last_activity_paused", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isMainActivity(activity) && getCurrentItem() != null) {
            getCurrentItem().stop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private boolean isMainActivity(Activity activity) {
        // instanceof, so subclasses of MainActivity also count.
        return activity instanceof MainActivity;
    }
}
