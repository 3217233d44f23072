package com.elnovik.viewadapters.v2.ads;

/**
 * A list adapter that shows the news feed's native ads (SummaryAdConsumer): told when an ad has
 * been assigned to one of its ad items, so that it can rebind that item.
 */
public interface AdAdapter {

    void onAdConsumed(NativeAdItem item);
}
