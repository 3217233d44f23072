/*
 * Stand-in for the AppLovin MAX MaxAdView (com.applovin.mediation.ads): a banner or MREC view of an
 * ad unit. A load shows a plain ad inside the view (text built from the unit id), then reports it
 * loaded and its revenue paid, on the main looper. A view inflated from a layout has no ad unit and
 * fails to load.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.StandInMax;

public class MaxAdView extends FrameLayout {

    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.adUnitId = null;
        this.format = MaxAdFormat.MREC;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        StandInMax.post(new Runnable() {
            @Override
            public void run() {
                MaxError error = StandInMax.loadError(adUnitId);
                if (error != null) {
                    if (listener != null)
                        listener.onAdLoadFailed(adUnitId, error);
                    return;
                }
                MaxAd ad = new MaxAd(adUnitId, format, null);
                TextView creative = new TextView(getContext());
                creative.setGravity(Gravity.CENTER);
                creative.setText("Sponsored · " + format.getLabel() + " " + adUnitId);
                removeAllViews();
                addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (listener != null)
                    listener.onAdLoaded(ad);
                if (revenueListener != null)
                    revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    /**
     * Releases the view: no callback of a load comes after.
     */
    public void destroy() {
        listener = null;
        revenueListener = null;
    }
}
