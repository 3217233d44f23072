/*
 * Loads and shows AppLovin MAX interstitial ads, and reports each step of an ad's life to Firebase
 * Analytics; paid revenue also goes to Airbridge. createAndShowAd stores the user action, then
 * createInterstitialAd builds a new MaxInterstitialAd with this object as its listener and starts
 * a load. The SDK then calls back into onAdLoaded, which calls showAd. showAd displays the ad only
 * when AdsRemovalHelper.canShowAdsCached() allows it and the ad is ready. userAction is one shared
 * field that is attached to every event, so a later createAndShowAd relabels events from any ad
 * still loading or showing. onAdHidden passes the close on to the AdListener set through
 * setAdListener.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.ab180.airbridge.Airbridge;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnovik.extras.ElnoVikApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplovinInterstitialAdManager implements MaxAdListener {
    private static ApplovinInterstitialAdManager instance;
    private Activity activity;
    private MaxInterstitialAd interstitialAd;
    /**
     * Counts load failures: onAdLoadFailed increments it and onAdLoaded resets it to 0.
     */
    private int retryAttempt;
    private String userAction; // Store the action that triggered the ad
    /**
     * Stored as the application context, so this manager does not keep a reference to an Activity
     * passed to the constructor.
     */
    private Context context;

    /**
     * Notified only when an ad is closed. If it stays null, onAdHidden does nothing.
     */
    private AdListener adListener;
    /**
     * Public and reassigned inside the revenue callback. Other code may read or replace it.
     */
    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Callback for code that must resume after the fullscreen ad goes away.
     */
    public interface AdListener {
        void onAdHidden();
    }

    public ApplovinInterstitialAdManager(Context context) {
        this.context = context.getApplicationContext();
        // Created eagerly so that event logging in the other callbacks has a non-null analytics
        // instance.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The action is stored before the ad is created, so the ad_request event and every later event
     * carry this action.
     */
    public void createAndShowAd(String action, Context context) {
        setUserAction(action);
        // The ad unit ID comes from ElnoVikApplication, which is the same source the event
        // parameters below use.
        createInterstitialAd(ElnoVikApplication.getappLovinAdUnitID(), context);
    }

    // Sets the AdListener for the interstitial ad events
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;

    }

    // Creates and initiates the loading of the interstitial ad
    public void createInterstitialAd(String adUnitId, Context context) {
        // Each call builds a new ad object and replaces the previous reference. The listener and
        // revenue listener are attached before loadAd so that every callback for this ad reaches
        // this manager.
        interstitialAd = new MaxInterstitialAd(adUnitId, context);
        interstitialAd.setListener(this);

        // The anonymous listener captures this call's adUnitId and context. It also reads
        // userAction when revenue is reported, not when the ad was created.
        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(final MaxAd ad) {
                double revenue = ad.getRevenue();
                // Re-fetches the analytics instance from the captured context and overwrites the
                // shared field before logging.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Bundle params = new Bundle();
                params.putString("ad_platform", "appLovin");
                params.putString("ad_source", ad.getNetworkName());
                params.putString("ad_format", ad.getFormat().getLabel());
                params.putString("ad_unit_name", ad.getAdUnitId());
                params.putDouble("value", revenue);
                params.putString("ad_unit_id", adUnitId);
                params.putString("ad_type", "INTER");
                params.putString("user_action", userAction);
                // Currency is fixed to "USD" for the revenue value logged in this Bundle.
                params.putString("currency", "USD");

                mFirebaseAnalytics.logEvent("ad_impression", params);

                // Double-brace initialization builds nested anonymous HashMaps. The inner
                // "adPartners" -> "appLovin" map repeats revenue together with the network,
                // placement, unit and creative identifiers.
                Map<String, Object> param = new HashMap<String, Object>() {
                    {
                        put("action", ad.getNetworkName());
                        put("label", ad.getNetworkPlacement());
                        put("value", ad.getRevenue());
                        put("adPartners", new HashMap<String, Object>() {
                            {
                                put("appLovin", new HashMap<String, Object>() {
                                    {
                                        put("revenue", ad.getRevenue());
                                        put("network_name", ad.getNetworkName());
                                        put("network_placement", ad.getNetworkPlacement());
                                        put("adunit_identifier", ad.getAdUnitId());
                                        put("creative_identifier", ad.getCreativeId());
                                        put("placement", ad.getPlacement());
                                    }
                                });
                            }
                        });
                        put("currency", "USD");
                    }
                };
                // Sends the same impression revenue to Airbridge, so each paid impression produces
                // one Firebase event and one Airbridge event.
                Airbridge.trackEvent("airbridge.adImpression", param);
            }
        });
        // If the ad is already ready it is shown at once. Otherwise loadAd starts an asynchronous
        // load, and the show happens later from onAdLoaded.
        if (interstitialAd.isReady()) {
            showAd();
        } else {
            // Load the ad
            interstitialAd.loadAd();
            Bundle params = new Bundle();
            params.putString("ad_unit_id", ElnoVikApplication.getappLovinAdUnitID());
            params.putString("user_action", userAction);
            params.putString("ad_type", "INTER");
            // ad_request is logged right after the load starts. Its ad_unit_id comes from
            // ElnoVikApplication rather than the adUnitId argument, and the two agree when called
            // through createAndShowAd.
            mFirebaseAnalytics.logEvent("ad_request", params);
        }
    }

    // Displays the interstitial ad to the user
    public void showAd() {
        Log.d("ApplovinInterstitialAdManager", "Showing ad for action: " + userAction);
        // When ads are blocked by this cached check, nothing is shown and no event is logged at
        // all.
        if (AdsRemovalHelper.canShowAdsCached()) {
            if (interstitialAd.isReady()) {
                Log.e("ApplovinInt showAd is ready", " ApplovinInt showAd is ready");
                interstitialAd.showAd();

                Bundle params = new Bundle();
                params.putString("ad_unit_id", ElnoVikApplication.getappLovinAdUnitID());
                params.putString("user_action", userAction);
                params.putString("ad_type", "INTER");
                // ad_show records the attempt to show. Whether the ad actually appeared is
                // reported separately by onAdDisplayed or onAdDisplayFailed.
                mFirebaseAnalytics.logEvent("ad_show", params);
            } else {
                Bundle params = new Bundle();
                params.putString("ad_unit_id", ElnoVikApplication.getappLovinAdUnitID());
                params.putString("user_action", userAction);
                params.putString("ad_type", "INTER");
                // Reached when showAd is called before loading finished. No load is started from
                // here.
                mFirebaseAnalytics.logEvent("ad_not_ready", params);
            }
        }
    }

    public void setUserAction(String action) {
        this.userAction = action;
    }

    // Event handlers
    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        // Every successful load leads straight to a show attempt, so loading and showing are not
        // separate steps for the caller.
        showAd();
        retryAttempt = 0;
        Log.e("ApplovinInt onAdLoaded", " ApplovinInt onAdLoaded");
        Bundle params = new Bundle();
        params.putString("ad_unit_id", maxAd.getAdUnitId());
        params.putString("ad_source", maxAd.getNetworkName());
        params.putString("ad_placement", maxAd.getNetworkPlacement());
        params.putString("user_action", userAction);
        // ad_type here is the SDK's format label, while request, show and failure events use the
        // fixed string "INTER".
        params.putString("ad_type", maxAd.getFormat().getLabel());

        mFirebaseAnalytics.logEvent("ad_load", params);

    }

    // Ad failed to load event
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {

        // Only counts the failure. No reload is scheduled in this method.
        retryAttempt++;
        final MaxAdWaterfallInfo waterfall = error.getWaterfall();
        // Without waterfall details, a single ad_load_failed event is logged with the top-level
        // error.
        if (waterfall == null) {
            Bundle params = new Bundle();
            params.putString("ad_unit_id", ElnoVikApplication.getappLovinAdUnitID());
            params.putString("error_message", error.getMessage());
            params.putInt("error_code", error.getCode());
            params.putString("user_action", userAction);
            params.putString("ad_type", "INTER");
            mFirebaseAnalytics.logEvent("ad_load_failed", params);

        } else {
            System.out.println("Waterfall Name: " + waterfall.getName() + " and Test Name: " + waterfall.getTestName());
            System.out.println("Waterfall latency was: " + waterfall.getLatencyMillis() + " milliseconds");

            List<MaxNetworkResponseInfo> networkResponses = waterfall.getNetworkResponses();
            // One ad_load_failed event is logged per network response that carries an error, and
            // responses without an error are skipped. For example, a waterfall with three
            // responses where one failed produces exactly one event.
            for (MaxNetworkResponseInfo networkResponse : networkResponses) {
                if (networkResponse.getError() == null)
                    continue;
                Bundle params = new Bundle();
                params.putString("ad_unit_id", ElnoVikApplication.getappLovinAdUnitID());
                // The nested error's own waterfall name is used when it exists and is non-empty.
                // Otherwise the outer waterfall name is used.
                params.putString("ad_source", networkResponse.getError().getWaterfall() != null && !networkResponse.getError().getWaterfall().getName().isEmpty() ? networkResponse.getError().getWaterfall().getName() : waterfall.getName());
                params.putString("error_message", networkResponse.getError().getMessage());
                params.putInt("error_code", networkResponse.getError().getCode());
                params.putString("user_action", userAction);
                params.putString("ad_type", "INTER");
                mFirebaseAnalytics.logEvent("ad_load_failed", params);
            }

        }
    }

    /**
     * Mirrors onAdLoadFailed but logs ad_fail_to_display. In the per-network case it takes the
     * unit ID from the failed ad itself.
     */
    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {

        MaxAdWaterfallInfo waterfall = error.getWaterfall();
        if (waterfall == null) {
            Bundle params = new Bundle();
            params.putString("ad_unit_id", ElnoVikApplication.getappLovinAdUnitID());
            params.putString("error_message", error.getMessage());
            params.putInt("error_code", error.getCode());
            params.putString("user_action", userAction);
            params.putString("ad_type", "INTER");
            mFirebaseAnalytics.logEvent("ad_fail_to_display", params);

        } else {
            System.out.println("Waterfall Name: " + waterfall.getName() + " and Test Name: " + waterfall.getTestName());
            System.out.println("Waterfall latency was: " + waterfall.getLatencyMillis() + " milliseconds");

            List<MaxNetworkResponseInfo> networkResponses = waterfall.getNetworkResponses();

            for (MaxNetworkResponseInfo networkResponse : networkResponses) {
                if (networkResponse.getError() == null)
                    continue;
                Bundle params = new Bundle();
                params.putString("ad_unit_id", ad.getAdUnitId());
                params.putString("ad_source", networkResponse.getError().getWaterfall() != null && !networkResponse.getError().getWaterfall().getName().isEmpty() ? networkResponse.getError().getWaterfall().getName() : waterfall.getName());
                params.putString("error_message", networkResponse.getError().getMessage());
                params.putInt("error_code", networkResponse.getError().getCode());
                params.putString("user_action", userAction);
                params.putString("ad_type", "INTER");
                mFirebaseAnalytics.logEvent("ad_fail_to_display", params);
            }

        }

    }

    /**
     * Fired by the SDK once the ad is actually on screen. Together with ad_show, this separates
     * show attempts from real displays.
     */
    @Override
    public void onAdDisplayed(final MaxAd maxAd) {

        Bundle params = new Bundle();
        params.putString("ad_unit_id", maxAd.getAdUnitId());
        params.putString("ad_source", maxAd.getNetworkName());
        params.putString("ad_placement", maxAd.getNetworkPlacement());
        params.putString("user_action", userAction);
        params.putString("ad_type", maxAd.getFormat().getLabel());

        mFirebaseAnalytics.logEvent("ad_display", params);
    }

    /**
     * Logged with the same parameter set as ad_display, so the two events can be joined on unit,
     * source and placement.
     */
    @Override
    public void onAdClicked(final MaxAd maxAd) {

        Bundle params = new Bundle();
        params.putString("ad_unit_id", maxAd.getAdUnitId());
        params.putString("ad_source", maxAd.getNetworkName());
        params.putString("ad_placement", maxAd.getNetworkPlacement());
        params.putString("user_action", userAction);
        params.putString("ad_type", maxAd.getFormat().getLabel());

        mFirebaseAnalytics.logEvent("ad_clicked", params);

    }

    // Ad closes from fullscreen mode
    @Override
    public void onAdHidden(final MaxAd maxAd) {
        // Both the callback and the ad_hide event sit inside the null check. Without a registered
        // AdListener, closing the ad is not logged.
        Log.e("ApplovinInt onAdHidden", " ApplovinInt onAdLoaded");
        if (adListener != null) {
            adListener.onAdHidden();

            Bundle params = new Bundle();
            params.putString("ad_unit_id", maxAd.getAdUnitId());
            params.putString("ad_source", maxAd.getNetworkName());
            params.putString("ad_placement", maxAd.getNetworkPlacement());
            params.putString("user_action", userAction);
            params.putString("ad_type", maxAd.getFormat().getLabel());
            mFirebaseAnalytics.logEvent("ad_hide", params);

        }

    }


}
