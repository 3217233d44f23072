/*
 * Acts as a custom banner event that loads a Teads in-read view for a numeric placement ID and
 * wraps it in a NativeAdCarrier. In collapsed list mode nothing is requested, and the listener
 * gets an internal error instead. Once the ad loads, the carrier's provider moves the single
 * InReadAdView into whichever holder is bound, detaching it from its earlier parent first, because
 * a view can have only one parent.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.Constants.ViewTypes;
import com.elnovik.utilities.UIUtils;

import tv.teads.sdk.android.AdFailedReason;
import tv.teads.sdk.android.InReadAdView;
import tv.teads.sdk.android.TeadsListener;

public class TeadsAdsAdapter implements CustomEventBanner {

	private InReadAdView adView;

	@Override
	public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String pid, AdSize adSize, final MediationAdRequest mediationAdRequest, final Bundle bundle) {
		int listMode = UIUtils.getListMode(context);
		if (listMode == Constants.MODE_COLLAPSED) {
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
		} else {
			// The pid has to be digits only because it is parsed with Integer.valueOf. For
			// example, "12345" loads, while "abc" or an empty pid reports an invalid request.
			if (!TextUtils.isEmpty(pid) && TextUtils.isDigitsOnly(pid)) {
				adView = new InReadAdView(context);
				adView.setPid(Integer.valueOf(pid));
				adView.setListener(new TeadsListener() {
					@Override
					public void onAdLoaded(float pxHeight) {
						super.onAdLoaded(pxHeight);
						NativeAdCarrier nativeAdCarrier = getNativeAdCarrier(context, adView, bundle);
						if (listener != null)
							listener.onAdLoaded(nativeAdCarrier);
					}

					@Override
					public void onAdFailedToLoad(AdFailedReason reason) {
						super.onAdFailedToLoad(reason);
						// Every Teads failure reason is reported to mediation as no fill.
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
					}
				});
				adView.load();
			} else {
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
		}
	}

	public NativeAdCarrier getNativeAdCarrier(final Context context, final InReadAdView adView, final Bundle bundle) {
		NativeAdCarrier carrier = new NativeAdCarrier(context);
		carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
			@Override
			public String getProviderName() {
				return "Teads";
			}

			@Override
			public void onBindViewHolder(int position, NativeAdViewHolder holder) {
				applyItemViewChanges(bundle, holder);

				// addView throws for a view that still has a parent, so the ad view is taken out
				// of its earlier container first. On the first bind getParent is null, and the
				// resulting exception ends in the empty catch.
				try {
					ViewGroup adParent = (ViewGroup) adView.getParent();
					adParent.removeView(adView);
				} catch (Exception ex) {
				}

				if (adView != null) {
					holder.container.removeAllViews();
					holder.container.addView(adView);
				} else {
					LogUtils.LOGW("Teads", "AdView is null");
				}
			}

			@Override
			public int getItemViewType() {
				return ViewTypes.TEADS;
			}

			@Override
			public Object getRealNativeAd() {
				// No SDK ad object is exposed, so NativeAd.getRealAd returns null for Teads ads.
				return null;
			}

			@Override
			public String priorityString() {
				return null;
			}
		});
		return carrier;
	}

	@Override
	public void onDestroy() {
		// Cleans up the view and drops the reference, so a later bind has no view left to add.
		if (adView != null) {
			adView.clean();
		}
		adView = null;
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

}
