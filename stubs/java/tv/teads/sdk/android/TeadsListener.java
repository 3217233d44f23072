/*
 * Stand-in for the in-read ad SDK's TeadsListener (tv.teads.sdk.android), which no registry
 * serves: the events of an in-read ad view. A listener overrides those it wants; the base ones log.
 */
package tv.teads.sdk.android;

import tv.teads.logger.ConsoleLog;

public class TeadsListener {

    private static final String TAG = "TeadsListener";

    public void onAdLoaded(float pxHeight) {
        ConsoleLog.d(TAG, "Ad loaded, height " + pxHeight + " px");
    }

    public void onAdFailedToLoad(AdFailedReason reason) {
        ConsoleLog.d(TAG, "Ad failed: " + reason);
    }
}
