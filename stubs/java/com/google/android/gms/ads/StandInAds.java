/*
 * Part of the Google Mobile Ads stand-in (com.google.android.gms.ads): what its ads share. An ad
 * loads at once for any non-empty ad unit, as a plain ad built from the unit id, and its callbacks
 * reach the app on the main looper as the real SDK's do.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class StandInAds {

    public static final String DOMAIN = "com.google.android.gms.ads";


    private StandInAds() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * @return the error the load of the unit fails with, or null when it loads
     */
    public static LoadAdError loadError(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId))
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", DOMAIN, null, null);
        return null;
    }

    public static String name(String adUnitId) {
        String[] parts = adUnitId.split("/");
        return parts.length > 0 && !parts[parts.length - 1].isEmpty() ? parts[parts.length - 1] : adUnitId;
    }
}
