/*
 * Stand-in for the in-read ad SDK's MelsadexListener (tv.melsadex.sdk.android), which no registry
 * serves: the events of an in-read ad view. A listener overrides those it wants; the base ones log.
 */
package tv.melsadex.sdk.android;

import tv.melsadex.logger.ConsoleLog;

public class MelsadexListener {

    private static final String TAG = "MelsadexListener";

    public void onAdLoaded(float pxHeight) {
        ConsoleLog.d(TAG, "Ad loaded, height " + pxHeight + " px");
    }

    public void onAdFailedToLoad(AdFailedReason reason) {
        ConsoleLog.d(TAG, "Ad failed: " + reason);
    }
}
