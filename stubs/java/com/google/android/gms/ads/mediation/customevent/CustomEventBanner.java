/*
 * Stand-in for Google Mobile Ads' CustomEventBanner
 * (com.google.android.gms.ads.mediation.customevent): an ad network adapter that loads one ad view
 * and reports it to its listener.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {

    void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                         AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras);

    void onDestroy();

    void onPause();

    void onResume();
}
