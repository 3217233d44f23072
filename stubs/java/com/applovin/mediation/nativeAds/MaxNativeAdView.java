/*
 * Stand-in for the AppLovin MAX MaxNativeAdView (com.applovin.mediation.nativeAds): the binder's
 * layout, into which a loaded native ad writes its texts (title, body, advertiser and call to
 * action, built from the ad unit id).
 */
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;

public class MaxNativeAdView extends FrameLayout {

    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        LayoutInflater.from(context).inflate(binder.layoutId, this, true);
    }

    void render(MaxAd ad) {
        setText(binder.titleTextViewId, "Sponsored");
        setText(binder.bodyTextViewId, "A native ad of the ad unit " + ad.getAdUnitId());
        setText(binder.advertiserTextViewId, ad.getNetworkName());
        setText(binder.callToActionButtonId, "Learn more");
    }

    private void setText(int viewId, String text) {
        View view = viewId != 0 ? findViewById(viewId) : null;
        if (view instanceof TextView)
            ((TextView) view).setText(text);
    }
}
