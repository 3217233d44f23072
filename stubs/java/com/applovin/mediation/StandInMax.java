/*
 * Part of the AppLovin MAX stand-in (com.applovin.mediation): ads load for any non-empty ad unit
 * id and call back on the main looper, as the real SDK does.
 */
package com.applovin.mediation;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class StandInMax {


    private StandInMax() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * @return the error the load of the unit fails with, or null when it loads
     */
    public static MaxError loadError(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId))
            return new MaxError(MaxError.INVALID_AD_UNIT_ID, "Invalid ad unit id");
        return null;
    }
}
