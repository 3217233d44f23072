/*
 * Stand-in for Google Mobile Ads' unified NativeAd (com.google.android.gms.ads.nativead): the
 * texts of a loaded native ad.
 */
package com.google.android.gms.ads.nativead;

public class NativeAd {

    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private boolean destroyed;

    /**
     * This constructor is public only in this stub; in the SDK, NativeAd is abstract and the SDK
     * creates its instances.
     */
    public NativeAd(String headline, String body, String callToAction, String advertiser) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
    }

    public String getHeadline() {
        return destroyed ? null : headline;
    }

    public String getBody() {
        return destroyed ? null : body;
    }

    public String getCallToAction() {
        return destroyed ? null : callToAction;
    }

    public String getAdvertiser() {
        return destroyed ? null : advertiser;
    }

    public void destroy() {
        destroyed = true;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
