/*
 * Answers a mediation banner request with a carrier whose provider loads an AppLovin MAX native ad
 * each time a list row is bound, and reports lifecycle events, failures and revenue to Firebase
 * Analytics and Airbridge. requestBannerAd has to run first, because it sets the analytics
 * instance, context, view binder and an initial loader. It then starts a load and reports success
 * to the mediation listener at once. Each bind creates its own loader and places a newly inflated
 * native view in the row. The maxAd and nativeAdLoader fields track the latest loaded ad and the
 * loader that owns it, so the previous ad is destroyed before being replaced and again in
 * onDestroy.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import co.ab180.airbridge.Airbridge;

import com.applovin.impl.sdk.nativeAd.AppLovinNativeAd;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.mediation.nativeAds.adPlacer.MaxAdPlacerSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.ApplovinIntAndNative;
import com.elnovik.utilities.Constants.ViewTypes;
import com.elnovik.utilities.UIUtils;

import java.util.HashMap;
import java.util.List;

public class NativeMoPubAdapter implements CustomEventBanner, MaxAdViewAdListener, MaxAdRevenueListener {
    private NativeAd ad;
    private String key;
    /**
     * Most recently loaded ad. It is replaced on each successful load from either listener and
     * destroyed through nativeAdLoader.
     */
    private MaxAd maxAd;
    private AppLovinNativeAd appLovinNativeAd;
    private MaxNativeAdView maxAdView;
    private Object MaxNativeAdView;
    /**
     * Loader paired with maxAd. It starts as the loader from requestBannerAd, and each successful
     * bind-time load makes that bind's loader current.
     */
    private MaxNativeAdLoader nativeAdLoader;
    private MaxAdViewAdListener maxAdViewAdListener;
    private MaxAdView adView;
    /**
     * Layout binding for native views. It is built in requestBannerAd and used by every bind, so
     * binding before a request would have no binder.
     */
    private MaxNativeAdViewBinder binder;
    /**
     * Set only on the non-empty ad unit path of requestBannerAd. Later callbacks read the ad unit
     * ID and the analytics instance through it.
     */
    private Context mContext;
    /**
     * Every logging helper writes through this instance, so events can only be logged after
     * requestBannerAd has assigned it.
     */
    public FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParam, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventInfo) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // With an empty native ad unit ID, the request fails as invalid. In that case only the
        // analytics instance is set here; the context, binder and loader stay unset.
        if (!TextUtils.isEmpty(ApplovinIntAndNative.getInstance(context).getHebApplovinNativeAdUnitID())) {

            MaxAdPlacerSettings adPlacerSettings = new MaxAdPlacerSettings(ApplovinIntAndNative.getInstance(context).getHebApplovinNativeAdUnitID() );

            adPlacerSettings.setRepeatingInterval(3);

            nativeAdLoader = new MaxNativeAdLoader(ApplovinIntAndNative.getInstance(context).getHebApplovinNativeAdUnitID() , context);

            mContext = context;

            binder = new MaxNativeAdViewBinder.Builder(R.layout.native_ad_applovin)
                    .setTitleTextViewId(R.id.sponsor)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setAdvertiserTextViewId(R.id.advertiser_textView)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setMediaContentViewGroupId(R.id.media_view_container)
                    .setCallToActionButtonId(R.id.ad_action)
                    .build();

            nativeAdLoader.loadAd();
            // Logs an ad_request event with only the unit ID and a fixed NATIVE type, because no
            // ad exists yet.
            logAnalytics("ad_request", ApplovinIntAndNative.getInstance(context).getHebApplovinNativeAdUnitID() );

            nativeAdLoader.setNativeAdListener(new NativeAdListener());

            // Success goes to the mediation listener without waiting for any MAX callback. Row
            // content comes from the load started in onBindViewHolder.
            listener.onAdLoaded(createAdCarrier(context, customEventInfo, adView));

        } else {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    /**
     * Builds the carrier whose provider is called per list row. Every bind starts a fresh native
     * ad load, and only the shared maxAd and nativeAdLoader fields link one bind to the next.
     */
    private NativeAdCarrier createAdCarrier(Context context, Bundle customEventInfo, MaxAdView appLovinNativeAd) {
        final NativeAdCarrier carrier = new NativeAdCarrier(context);

        final Context c = context;
        final Bundle info = customEventInfo;

        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {

            @Override
            public String getProviderName() {
                return "APPLOVIN_NETWORK";
            }

            @Override
            public Object getRealNativeAd() {
                return appLovinNativeAd;
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                UIUtils.getListMode(c);
                getAdType(info);

                // Each bind uses its own loader and a newly inflated view built from the binder,
                // and logs a new ad_request before the result arrives.
                final MaxNativeAdLoader loader = new MaxNativeAdLoader(ApplovinIntAndNative.getInstance(context).getHebApplovinNativeAdUnitID(), context);
                loader.loadAd(new MaxNativeAdView(binder, context));

                logAnalytics("ad_request", ApplovinIntAndNative.getInstance(context).getHebApplovinNativeAdUnitID() );

                loader.setNativeAdListener(new MaxNativeAdListener() {

                    @Override
                    public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd nativeAd) {
                        // The loaded view replaces whatever the row container held, including an
                        // ad view from an earlier bind of the same holder.
                        holder.container.removeAllViews();
                        holder.container.addView(nativeAdView);
                        logAnalytics("ad_load", nativeAd, "Ad load");
                        if (maxAd != null) {
                            // Since the app only loads 1 ad at a time, clean up previously loaded ad, with the loader that loaded it, to avoid leaking it.
                            nativeAdLoader.destroy(maxAd);
                        }
                        // Making this ad and its loader current means the next load, or onDestroy,
                        // destroys this ad through the loader that created it.
                        maxAd = nativeAd;
                        nativeAdLoader = loader;
                        // Calls the revenue callback directly on load, so an ad_impression event
                        // is logged as soon as the view is placed in the row.
                        onAdRevenuePaid(maxAd);
                    }

                    @Override
                    public void onNativeAdLoadFailed(final String s, final MaxError maxError) {
                        // Without a waterfall, one event is logged from the error itself. With
                        // one, the waterfall is printed and one ad_load_failed event is logged per
                        // network response that carries an error; responses without an error are
                        // skipped.
                        MaxAdWaterfallInfo waterfall = maxError.getWaterfall();
                        if (waterfall == null) {
                            logErrorAnalytics("ad_load_failed",ApplovinIntAndNative.getInstance(context).getHebApplovinNativeAdUnitID(),maxError,"Ad load failed");
                        } else {
                            System.out.println("Waterfall Name: " + waterfall.getName() + " and Test Name: " + waterfall.getTestName());
                            System.out.println("Waterfall latency was: " + waterfall.getLatencyMillis() + " milliseconds");

                            List<MaxNetworkResponseInfo> networkResponses = waterfall.getNetworkResponses();
                            for (MaxNetworkResponseInfo networkResponse : networkResponses) {
                                if (networkResponse.getError() == null) continue;
                                Bundle firebaseBundle = new Bundle();
                                // The unit ID logged here comes from the application-wide AppLovin
                                // ID, not the native unit ID used for this load.
                                firebaseBundle.putString("ad_unit_id", ElnoVikApplication.getappLovinAdUnitID());
                                // Uses the failing network's own waterfall name when it is present
                                // and non-empty, otherwise the outer waterfall's name. For
                                // example, an error whose waterfall is null is logged under the
                                // outer name.
                                firebaseBundle.putString("ad_source", networkResponse.getError().getWaterfall() != null && !networkResponse.getError().getWaterfall().getName().isEmpty() ? networkResponse.getError().getWaterfall().getName() : waterfall.getName());
                                firebaseBundle.putString("error_message", networkResponse.getError().getMessage());
                                firebaseBundle.putInt("error_code", networkResponse.getError().getCode());
                                firebaseBundle.putString("user_action", "article_list_and_detail");
                                firebaseBundle.putString("ad_type", "NATIVE");
                                mFirebaseAnalytics.logEvent("ad_load_failed", firebaseBundle);
                            }
                        }
                    }

                    @Override
                    public void onNativeAdClicked(final MaxAd nativeAd) {
                        logAnalytics("ad_clicked", nativeAd, "Ad Click");
                    }
                });
            }

            @Override
            public int getItemViewType() {
                // Returns 0 until a successful bind has stored an ad in maxAd.
                if (maxAd != null) {
                    if (isCollapsed(c, info) && !isCollapsed(c, info)) {
                        return ViewTypes.APPLOVIN;
                    } else {
                        return ViewTypes.MOPUB_COLLAPSED;
                    }
                } else {
                    return 0;
                }
            }

            @Override
            public String priorityString() {
                return null;
            }
        });
        return carrier;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // Destroys only the latest ad, through the loader recorded with it; maxAd itself stays
        // set.
        if (maxAd != null) {
            nativeAdLoader.destroy(maxAd);
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Logs an ad_impression event to Firebase with the ad's revenue in USD, then sends the
        // same figures to Airbridge. The Firebase instance is re-fetched from mContext, which
        // requestBannerAd must have set.
        double revenue = ad.getRevenue();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin");
        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, ad.getNetworkName());
        bundle.putString(FirebaseAnalytics.Param.AD_FORMAT, ad.getFormat().getLabel());
        bundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, ad.getAdUnitId());
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        bundle.putString("ad_unit_id", ad.getAdUnitId());
        bundle.putString("ad_type", "NATIVE");
        bundle.putString("user_action", "article_list_and_detail");
        mFirebaseAnalytics.logEvent("ad_impression", bundle);

        // This payload reads the maxAd field rather than the ad argument. On the bind path they
        // are the same object, because the field is assigned just before the call. Double-brace
        // initialisation builds each nested map as an anonymous HashMap subclass.
        Airbridge.trackEvent("airbridge.adImpression", new HashMap<String, Object>() {{
            put("action", maxAd.getNetworkName());
            put("label", maxAd.getNetworkPlacement());
            put("value", maxAd.getRevenue());
            put("adPartners", new HashMap<String, Object>() {{
                put("appLovin", new HashMap<String, Object>() {{
                    put("revenue", maxAd.getRevenue());
                    put("network_name", maxAd.getNetworkName());
                    put("network_placement", maxAd.getNetworkPlacement());
                    put("adunit_identifier", maxAd.getAdUnitId());
                    put("creative_identifier", maxAd.getCreativeId());
                    put("placement", maxAd.getPlacement());
                }});
            }});
            put("currency", "USD");
        }});

    }

    /**
     * Listener for the initial loader from requestBannerAd. It records the loaded ad as current
     * and destroys the previous one, but never places a view in a row.
     */
    private class NativeAdListener extends MaxNativeAdListener {

        @Override
        public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd nativeAd) {
            if (maxAd != null) {
                // Since the app only loads 1 ad at a time, clean up previously loaded ad to avoid leaking it.
                nativeAdLoader.destroy(maxAd);
            }
            maxAd = nativeAd;

        }

        @Override
        public void onNativeAdLoadFailed(final String s, final MaxError maxError) {
            MaxAdWaterfallInfo waterfall = maxError.getWaterfall();
            if (waterfall == null) {
                // Uses the same failure logging as the bind-time listener, reading the unit ID
                // through mContext.
                logErrorAnalytics("ad_load_failed",ApplovinIntAndNative.getInstance(mContext).getHebApplovinNativeAdUnitID(),maxError,"Ad load failed");
            } else {
                System.out.println("Waterfall Name: " + waterfall.getName() + " and Test Name: " + waterfall.getTestName());
                System.out.println("Waterfall latency was: " + waterfall.getLatencyMillis() + " milliseconds");

                List<MaxNetworkResponseInfo> networkResponses = waterfall.getNetworkResponses();
                for (MaxNetworkResponseInfo networkResponse : networkResponses) {
                    if (networkResponse.getError() == null) continue;
                    Bundle firebaseBundle = new Bundle();
                    firebaseBundle.putString("ad_unit_id", ElnoVikApplication.getappLovinAdUnitID());
                    firebaseBundle.putString("ad_source", networkResponse.getError().getWaterfall() != null && !networkResponse.getError().getWaterfall().getName().isEmpty() ? networkResponse.getError().getWaterfall().getName() : waterfall.getName());
                    firebaseBundle.putString("error_message", networkResponse.getError().getMessage());
                    firebaseBundle.putInt("error_code", networkResponse.getError().getCode());
                    firebaseBundle.putString("user_action", "article_list_and_detail");
                    firebaseBundle.putString("ad_type", "NATIVE");
                    mFirebaseAnalytics.logEvent("ad_load_failed", firebaseBundle);
                }
            }
        }

        @Override
        public void onNativeAdClicked(final MaxAd nativeAd) {
            // Logs the click with the clicked ad's own unit ID, network and placement.
            logAnalytics("ad_clicked", nativeAd, "Ad Click");
        }
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
        // MaxAdViewAdListener callbacks each log one Firebase event named after the lifecycle
        // step, using the ad passed to that callback.
        logAnalytics("ad_expanded", maxAd, "Ad Expanded");
    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {
        logAnalytics("ad_collapsed", maxAd, "Ad collapsed");
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        logAnalytics("ad_load", maxAd, "Ad load");
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        logAnalytics("ad_display", maxAd, "Ad display");
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        logAnalytics("ad_hide", maxAd, "Ad Hide");
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        logAnalytics("ad_clicked", maxAd, "Ad Click");
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        // Follows the same failure path as the native listeners: one event without a waterfall,
        // otherwise one ad_load_failed event per network response that has an error.
        MaxAdWaterfallInfo waterfall = maxError.getWaterfall();
        if (waterfall == null) {
            logErrorAnalytics("ad_load_failed",ApplovinIntAndNative.getInstance(mContext).getHebApplovinNativeAdUnitID(),maxError,"Ad load failed");
        } else {
            System.out.println("Waterfall Name: " + waterfall.getName() + " and Test Name: " + waterfall.getTestName());
            System.out.println("Waterfall latency was: " + waterfall.getLatencyMillis() + " milliseconds");

            List<MaxNetworkResponseInfo> networkResponses = waterfall.getNetworkResponses();
            for (MaxNetworkResponseInfo networkResponse : networkResponses) {
                if (networkResponse.getError() == null) continue;
                Bundle firebaseBundle = new Bundle();
                firebaseBundle.putString("ad_unit_id", ElnoVikApplication.getappLovinAdUnitID());
                firebaseBundle.putString("ad_source", networkResponse.getError().getWaterfall() != null && !networkResponse.getError().getWaterfall().getName().isEmpty() ? networkResponse.getError().getWaterfall().getName() : waterfall.getName());
                firebaseBundle.putString("error_message", networkResponse.getError().getMessage());
                firebaseBundle.putInt("error_code", networkResponse.getError().getCode());
                firebaseBundle.putString("user_action", "article_list_and_detail");
                firebaseBundle.putString("ad_type", "NATIVE");
                mFirebaseAnalytics.logEvent("ad_load_failed", firebaseBundle);
            }
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        MaxAdWaterfallInfo waterfall = maxError.getWaterfall();
        if (waterfall == null) {
            // Display failures use the ad_fail_to_display event name in both branches.
            logErrorAnalytics("ad_fail_to_display",ApplovinIntAndNative.getInstance(mContext).getHebApplovinNativeAdUnitID(),maxError,"Ad fail to display");
        } else {
            System.out.println("Waterfall Name: " + waterfall.getName() + " and Test Name: " + waterfall.getTestName());
            System.out.println("Waterfall latency was: " + waterfall.getLatencyMillis() + " milliseconds");

            List<MaxNetworkResponseInfo> networkResponses = waterfall.getNetworkResponses();
            for (MaxNetworkResponseInfo networkResponse : networkResponses) {
                if (networkResponse.getError() == null) continue;
                Bundle firebaseBundle = new Bundle();
                // Unlike the load-failure paths, ad_unit_id here is taken from the maxAd field,
                // the last loaded ad, instead of the ad argument.
                firebaseBundle.putString("ad_unit_id", maxAd.getAdUnitId());
                firebaseBundle.putString("ad_source", networkResponse.getError().getWaterfall() != null && !networkResponse.getError().getWaterfall().getName().isEmpty() ? networkResponse.getError().getWaterfall().getName() : waterfall.getName());
                firebaseBundle.putString("error_message", networkResponse.getError().getMessage());
                firebaseBundle.putInt("error_code", networkResponse.getError().getCode());
                firebaseBundle.putString("user_action", "article_list_and_detail");
                firebaseBundle.putString("ad_type", "NATIVE");
                mFirebaseAnalytics.logEvent("ad_fail_to_display", firebaseBundle);
            }
        }
    }

    /*log analytics*/
    private void logAnalytics(String strEvent, MaxAd maxAd, String message) {
        // Writes every event to the error log under the ApplovinAdCallback tag. ad_type is the
        // upper-cased format label of the given ad rather than a fixed value.
        Log.e("ApplovinAdCallback", message);
        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString("ad_unit_id", maxAd.getAdUnitId());
        firebaseBundle.putString("ad_source", maxAd.getNetworkName());
        firebaseBundle.putString("ad_placement", maxAd.getPlacement());
        firebaseBundle.putString("user_action", "article_list_and_detail");
        firebaseBundle.putString("ad_type", maxAd.getFormat().getLabel().toUpperCase().toString());
        mFirebaseAnalytics.logEvent(strEvent, firebaseBundle);
    }

    /**
     * Variant for events that have no MaxAd yet, such as ad_request, so only the unit ID and a
     * fixed NATIVE type are sent.
     */
    private void logAnalytics(String strEvent, String AdUnitId) {
        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString("ad_unit_id", AdUnitId);
        firebaseBundle.putString("user_action", "article_list_and_detail");
        firebaseBundle.putString("ad_type", "NATIVE");
        mFirebaseAnalytics.logEvent(strEvent, firebaseBundle);
    }

    private void logErrorAnalytics(String strEvent,String AdUnitId, MaxError error,String message) {
        // Puts the error message in the error log before logging the Firebase event, so failures
        // show up in both places.
        Log.e("ApplovinAdCallback", message + ": " + error.getMessage());
        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString("ad_unit_id", AdUnitId);
        // Callers reach this when the error carries no waterfall.
        MaxAdWaterfallInfo waterfall = error.getWaterfall();
        // The null check keeps ad_source filled if a caller ever passes an error that does carry a
        // waterfall.
        firebaseBundle.putString("ad_source", waterfall != null ? waterfall.getName() : null);
        firebaseBundle.putString("error_message", error.getMessage());
        firebaseBundle.putInt("error_code", error.getCode());
        firebaseBundle.putString("user_action", "article_list_and_detail");
        firebaseBundle.putString("ad_type", "NATIVE");
        mFirebaseAnalytics.logEvent(strEvent, firebaseBundle);
    }
}
