/*
 * Stand-in for Google Mobile Ads' AdChoicesView (com.google.android.gms.ads.nativead): the view
 * that holds an ad's "ad choices" mark; here an empty frame.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {

    public AdChoicesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
