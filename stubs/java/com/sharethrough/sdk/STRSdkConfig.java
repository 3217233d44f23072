/*
 * Stand-in for the Sharethrough SDK's STRSdkConfig (com.sharethrough.sdk), which no registry
 * serves: the placement key ads are fetched for.
 */
package com.sharethrough.sdk;

import android.content.Context;

public class STRSdkConfig {

    final Context context;
    final String placementKey;

    public STRSdkConfig(Context context, String placementKey) {
        this.context = context;
        this.placementKey = placementKey;
    }
}
