/*
 * Acts as a Google Mobile Ads custom banner event that in fact loads one unified native ad and
 * hands it to the mediation listener wrapped in a NativeAdCarrier. requestBannerAd builds an
 * AdLoader for the given ad unit. On success the ad is stored and a carrier is built whose
 * provider fills a holder with the ad's headline, body, call to action and, in DFP holders, its
 * advertiser. onDestroy sets a flag so that a result arriving later is discarded, and it releases
 * the stored ad.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.utilities.Constants.ViewTypes;
import com.elnovik.utilities.LogUtils;

/**
 * The DFP (Google Ad Manager) network of the native waterfall: loads one unified native ad for the
 * network's placement (the ad unit path) and shows it in the DFP layouts, 113 expanded and 114
 * collapsed.
 */
public class NativeDFPAdapter implements CustomEventBanner {

    private static final String TAG = "NativeDFPAdapter";

    /**
     * Kept so that onDestroy can release the ad the listener was given.
     */
    private com.google.android.gms.ads.nativead.NativeAd nativeAd;
    private boolean destroyed;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String adUnitId, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // An empty ad unit ID fails at once with an invalid request error, without building a
        // loader.
        if (TextUtils.isEmpty(adUnitId)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd ad) {
                        // A load that completes after onDestroy destroys the new ad and tells the
                        // listener nothing, so no carrier is built for a torn-down event.
                        if (destroyed) {
                            ad.destroy();
                            return;
                        }
                        nativeAd = ad;
                        listener.onAdLoaded(createAdCarrier(context, bundle, ad));
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        LogUtils.LOG_MONETIZATION(TAG, "Failed: %s", error.getMessage());
                        listener.onAdFailedToLoad(error);
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private NativeAdCarrier createAdCarrier(final Context context, final Bundle bundle, final com.google.android.gms.ads.nativead.NativeAd ad) {
        NativeAdCarrier carrier = new NativeAdCarrier(context);
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public int getItemViewType() {
                // The view type is worked out from the context and the extras bundle each time it
                // is asked for, not fixed when the ad loads.
                return isCollapsed(context, bundle) ? ViewTypes.DFP_UNIFIED_AD_COLLAPSED : ViewTypes.DFP_UNIFIED_AD;
            }

            @Override
            String getProviderName() {
                return "DFP";
            }

            @Override
            public Object getRealNativeAd() {
                return ad;
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                applyItemViewChanges(bundle, holder);
                holder.title.setText(ad.getHeadline());
                holder.description.setText(ad.getBody());
                holder.action.setText(ad.getCallToAction());
                // Only DFPViewHolder has an advertiser field, and even there the layout may lack
                // the view, so both are checked. Title, description and action are used without
                // checks, so every layout this provider binds must have them.
                if (holder instanceof DFPViewHolder && ((DFPViewHolder) holder).advertiser != null)
                    ((DFPViewHolder) holder).advertiser.setText(ad.getAdvertiser());
            }
        });
        return carrier;
    }

    @Override
    public void onDestroy() {
        // Set before the ad is released, so that a load finishing afterwards takes the destroy
        // branch in the callback instead of reaching the listener.
        destroyed = true;
        if (nativeAd != null)
            nativeAd.destroy();
        nativeAd = null;
    }

    @Override
    public void onPause() {
        // a unified native ad plays nothing that could be paused
    }

    @Override
    public void onResume() {
        // a unified native ad plays nothing that could be resumed
    }

    /**
     * The holder of the DFP layouts, which also name the advertiser.
     */
    public static class DFPViewHolder extends NativeAdViewHolder {

        /**
         * Null in a layout without an advertiser view.
         */
        public TextView advertiser;

        public DFPViewHolder(View itemView) {
            super(itemView);
            advertiser = itemView.findViewById(R.id.ad_advertiser);
        }
    }
}
