/*
 * Part of the Facebook Audience Network stand-in (com.facebook.ads): ads load at once for any
 * non-empty placement id and call back on the main looper, as the real SDK does.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

final class StandInAudience {


    private StandInAudience() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
