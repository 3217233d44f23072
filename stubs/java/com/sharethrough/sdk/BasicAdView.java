/*
 * Stand-in for the Sharethrough SDK's BasicAdView (com.sharethrough.sdk), which no registry serves:
 * a frame that inflates the app's ad layout and shows a creative's texts in the views it names.
 */
package com.sharethrough.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BasicAdView extends FrameLayout {

    private int titleViewId = -1;
    private int descriptionViewId = -1;
    private int advertiserViewId = -1;
    private int slugViewId = -1;

    public BasicAdView(Context context) {
        super(context);
    }

    public BasicAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the layout into this view; -1 stands for a view the layout does not have.
     */
    public void prepareWithResourceIds(int layoutResourceId, int titleViewId, int descriptionViewId,
                                       int advertiserViewId, int thumbnailViewId, int optoutViewId,
                                       int brandLogoViewId, int slugViewId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResourceId, this, true);
        this.titleViewId = titleViewId;
        this.descriptionViewId = descriptionViewId;
        this.advertiserViewId = advertiserViewId;
        this.slugViewId = slugViewId;
    }

    void showCreative(String title, String description, String advertiser, String slug) {
        setText(titleViewId, title);
        setText(descriptionViewId, description);
        setText(advertiserViewId, advertiser);
        setText(slugViewId, slug);
    }

    private void setText(int viewId, String text) {
        View view = viewId != -1 ? findViewById(viewId) : null;
        if (view instanceof TextView)
            ((TextView) view).setText(text);
    }
}
