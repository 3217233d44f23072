/*
 * Serves a Facebook Audience Network native ad to a mediation banner request and wraps it in a
 * NativeAdCarrier whose provider binds the ad into a list row. requestBannerAd rejects an empty
 * placement ID first. It then either reuses an already loaded ad from the factory or falls back to
 * requestSingleAd, which creates a new ad, loads it and reports through listener callbacks. The
 * nativeAd field is shared by the request path, the load callback and onDestroy, so a newer
 * request replaces the ad that callbacks compare against. createAdCarrier is static and works only
 * with the ad it is given.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.Constants.ViewTypes;

public class NativeFBAudienceAdsAdapter implements CustomEventBanner {


    /**
     * Source of preloaded ads; when it is null, every request loads a fresh ad through
     * requestSingleAd.
     */
    private FacebookAdFactory adFactory;
    /**
     * The ad this adapter currently owns. Each request path sets it, onDestroy clears it, and the
     * load callback accepts only an ad identical to this reference.
     */
    private com.facebook.ads.NativeAd nativeAd;
    /**
     * Becomes true when the SDK reports an impression; nothing shown here resets it.
     */
    private boolean impressionLogged;
    /**
     * When true, the factory is bypassed even if it holds a loaded ad.
     */
    private final boolean isFacebookSandwich;

    NativeFBAudienceAdsAdapter(FacebookAdFactory adFactory, boolean isFacebookSandwich) {
        this.adFactory = adFactory;
        this.isFacebookSandwich = isFacebookSandwich;
    }

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            // Unregisters the ad from any row views before destroying it. Nulling the field
            // afterwards turns a second onDestroy into a no-op.
            nativeAd.unregisterView();
            nativeAd.destroy();
        }

        nativeAd = null;

    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParam, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventInfo) {

        if (TextUtils.isEmpty(serverParam)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else if (adFactory == null || isFacebookSandwich) {
            requestSingleAd(context, listener, serverParam, customEventInfo);
        } else {

            // The factory's ad is used only if it has already finished loading. Otherwise
            // requestSingleAd overwrites this field with a new ad, so an unloaded factory ad is no
            // longer referenced here.
            nativeAd = adFactory.getAd();
            if (nativeAd != null && nativeAd.isAdLoaded()) {
                listener.onAdLoaded(createAdCarrier(context, customEventInfo, nativeAd));
            } else {
                requestSingleAd(context, listener, serverParam, customEventInfo);
            }

        }
    }

    public void requestSingleAd(final Context context, final CustomEventBannerListener listener, String serverParam, final Bundle customEventInfo) {

        nativeAd = new com.facebook.ads.NativeAd(context, serverParam);

        final Context c = context;
        NativeAdListener adListener = new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Maps SDK errors onto mediation codes: NO_FILL becomes no fill, INTERNAL_ERROR
                // becomes network error, and a null error or any other code becomes invalid
                // request.
                if (adError == null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else if (adError.getErrorCode() == AdError.NO_FILL.getErrorCode()) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else if (adError.getErrorCode() == AdError.INTERNAL_ERROR.getErrorCode()) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {

                // If a later request has replaced nativeAd since this load began, the callback
                // belongs to a stale ad. It is reported as a failure instead of being wrapped.
                if (ad != nativeAd) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }

                NativeAdCarrier carrier = createAdCarrier(c, customEventInfo, nativeAd);
                listener.onAdLoaded(carrier);
            }

            @Override
            public void onAdClicked(Ad ad) {
                listener.onAdClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                impressionLogged = true;
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
            }
        };

        // Registers these device identifiers as test devices with the SDK settings on every
        // request, before the load starts.
        AdSettings.addTestDevice("6A3BCE907CFCCA09A486FADA4DBC946F");
        AdSettings.addTestDevice("f34ab003a6998d749e7adddd2091ac3c");
        AdSettings.addTestDevice("e231b8163d24d3d347230362a2abe7c2");
        if (ImageLoader.canDisplayLargeImages())
            nativeAd.loadAd(nativeAd.buildLoadAdConfig()
                    .withAdListener(adListener)
                    .build());
        else nativeAd.loadAd(nativeAd.buildLoadAdConfig()
                .withAdListener(adListener)
                .build());
    }

    public static NativeAdCarrier createAdCarrier(Context context, Bundle customEventInfo, final com.facebook.ads.NativeAd nativeAd) {
        final NativeAdCarrier carrier = new NativeAdCarrier(context);

        final Context c = context;
        final Bundle info = customEventInfo;
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {

            @Override
            public String getProviderName() {
                return "FB Audience";
            }

            @Override
            public Object getRealNativeAd() {
                return nativeAd;
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                getListMode(c, info);
                getAdType(info);

                holder.title.setText(nativeAd.getAdHeadline());
                holder.description.setText(nativeAd.getAdBodyText());
                // The holder's cover view must be a MediaView or this cast throws. It is later
                // passed as the media view when registering the ad for interaction.
                MediaView mediaView = (MediaView) holder.cover;
                applyItemViewChanges(info, holder);

                holder.action.setText(nativeAd.getAdCallToAction());
                holder.action.setAllCaps(true);

                // A null star rating hides the stars row. Otherwise the row is shown and filled
                // from the rating's value.
                NativeAdBase.Rating rating = nativeAd.getAdStarRating();
                if (rating == null) {
                    holder.starsContainer.setVisibility(View.GONE);
                } else {
                    holder.starsContainer.setVisibility(View.VISIBLE);
                    NativeAdUtility.setStarsCount(holder.container, rating.getValue());
                }
                // Creates the AdChoices view once per holder and inserts it at index 0 of the
                // sponsor container when that exists. A reused holder keeps its view and only
                // makes it visible again.
                if (holder.adChoice == null) {
                    AdChoicesView adChoice = new AdChoicesView(c, null, 0, 0);
                    holder.adChoice = adChoice;
                    if (holder.sponsorContainer != null) {
                        holder.sponsorContainer.addView(adChoice, 0);
                    }
                } else {
                    holder.adChoice.setVisibility(View.VISIBLE);
                }
                // Releasing the previous registration before registering this holder's container
                // moves click and impression tracking to the row now being bound.
                nativeAd.unregisterView();
                nativeAd.registerViewForInteraction(holder.container, mediaView);
            }

            @Override
            public int getItemViewType() {
                // Picks the collapsed Facebook view type when isCollapsed reports true for this
                // context and bundle, and the full type otherwise.
                if (isCollapsed(c, info)) {
                    return ViewTypes.FACEBOOK_COLLAPSED;
                } else {
                    return ViewTypes.FACEBOOK;
                }
            }

            @Override
            public String priorityString() {
                return null;
            }

        });

        return carrier;
    }
}
