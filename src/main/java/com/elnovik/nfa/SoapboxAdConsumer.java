package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

/**
 * Places native ads in the community (soapbox) feed, at the same positions as the news feed.
 */
public class SoapboxAdConsumer extends DefaultFeedConsumer {

    public SoapboxAdConsumer(Context context, NativeAdsManager adsManager) {
        super(context, adsManager);
    }

    @Override
    public String getTag() {
        return "Soapbox";
    }
}
