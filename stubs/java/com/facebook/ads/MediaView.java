/*
 * Stand-in for Facebook Audience Network's MediaView (com.facebook.ads): the view a native ad's
 * cover is shown in (a layout names it as its ad_cover); the stand-in's ads carry no media.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
