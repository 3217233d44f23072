/*
 * Serves Sharethrough native ads as a banner custom event backed by a shared
 * SharethroughAdFactory. requestBannerAd stores the request and resolves a placement key. It then
 * either fails with the invalid-request code or, when the factory reports an unused ready ad,
 * marks one used, claims the next slot position and delivers a NativeAdCarrier. The carrier's view
 * provider later binds the creative for that position into the holder's BasicAdView and chooses a
 * collapsed or regular view type.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.Constants.ViewTypes;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.LogUtils;
import com.sharethrough.sdk.BasicAdView;
import com.sharethrough.sdk.Sharethrough;

public class NativeSharethroughAdsAdapter implements CustomEventBanner {

	private int assignedDummyPosition;
	private Context context;
	private String serverParameter;
	private Bundle bundle;
	private CustomEventBannerListener listener;

    /**
     * Shared by all instances; each claimed ad advances it by 5, so positions run 5, 10, 15 and so
     * on, and each adapter keeps its own value in assignedDummyPosition.
     */
    private static int dummyPosition;
    private final SharethroughAdFactory factory;
    private final Network network;

    public NativeSharethroughAdsAdapter(Network network, SharethroughAdFactory factory) {
        this.network = network;
        this.factory = factory;
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        this.listener = listener;
        this.serverParameter = serverParameter;
        this.context = context;
        this.bundle = bundle;

        // An empty placement ID falls back to the network's placement key; only the local
        // parameter changes, while the field keeps the value passed in.
        if (TextUtils.isEmpty(serverParameter) && network != null)
            serverParameter = network.getCustomFields().getPlacementKey();

        // A missing factory or key fails synchronously through the listener.
        if (factory == null || TextUtils.isEmpty(serverParameter)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            // hasAds may start a fetch as a side effect, but this request is decided on the ads
            // that are already ready.
            if (factory.hasAds()) {
                factory.incAdUsed();
                // The position is fixed when the ad is claimed, so a later bind uses this
                // request's slot rather than the current shared counter.
                assignedDummyPosition = dummyPosition = dummyPosition+5;
                onAdLoaded();
            } else {
                onAdFailed();
            }
        }
    }

    public void onAdLoaded() {
        NativeAdCarrier nativeAdCarrier = getNativeAdCarrier(context, factory.getSharethrough(), bundle);
        if (listener != null)
            listener.onAdLoaded(nativeAdCarrier);
    }

    public NativeAdCarrier getNativeAdCarrier(final Context context, final Sharethrough sharethrough, final Bundle bundle) {
        NativeAdCarrier carrier = new NativeAdCarrier(context);
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                applyItemViewChanges(bundle, holder);
                LogUtils.LOG_MONETIZATION("Sharethrough ", "position %d", assignedDummyPosition);
                // The holder's root must be a BasicAdView, or the cast fails; the creative for
                // this adapter's position is put into it.
                sharethrough.putCreativeIntoAdView(((BasicAdView)holder.root), assignedDummyPosition);

                if (holder.description != null) {
                    if (TextUtils.isEmpty(holder.description.getText()))
                        holder.description.setVisibility(View.GONE);
                    else {
                        holder.description.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public int getItemViewType() {
                // Collapsed list mode picks the collapsed Sharethrough view type, and any other
                // mode the regular one.
                if (getListMode(context, bundle) == Constants.MODE_COLLAPSED) return ViewTypes.SHARETHROUGH_COLLAPSED;
                else return ViewTypes.SHARETHROUGH;
            }

            @Override
            public Object getRealNativeAd() {
                return null;
            }

            @Override
            public String priorityString() {
                return null;
            }

            @Override
            public String getProviderName() {
                return getFlurryName();
            }

            @Override
            public boolean readyToShowAd(int position) {
                // Ready when the base check passes and either a creative already sits at this
                // adapter's position or the SDK still has ads ready to show.
                return super.readyToShowAd(position) && (sharethrough.isAdAtPosition(assignedDummyPosition) || sharethrough.getNumberOfAdsReadyToShow() > 0);
            }
        });
        return carrier;
    }

    public void onAdFailed() {
        if (listener != null)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
    }

	protected String getFlurryName() {
		return "Sharethrough";
	}

	/**
	 * Looks up the ad layout's child views by ID into the holder; a view missing from the layout
	 * leaves that field null.
	 */
	public static void initializeSharethroughViewHolder(BasicAdView basicAdView, NativeAdViewHolder holder) {
        holder.card = basicAdView.findViewById(R.id.ad_card);
        holder.action = basicAdView.findViewById(R.id.ad_action);
        holder.cover = basicAdView.findViewById(R.id.ad_cover);
        holder.coverParent = basicAdView.findViewById(R.id.cover_parent);
        holder.title = basicAdView.findViewById(R.id.ad_title);
        holder.sponsor = basicAdView.findViewById(R.id.sponsor);
        holder.description = basicAdView.findViewById(R.id.ad_description);
        holder.container = basicAdView.findViewById(R.id.ad_container);
        holder.bottomDivider = basicAdView.findViewById(R.id.bottom_divider);
        holder.starsContainer = basicAdView.findViewById(R.id.stars_container);
        holder.brandLogo = basicAdView.findViewById(R.id.brand_logo);
        holder.category = basicAdView.findViewById(R.id.category);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
