package com.elnovik.viewadapters.v2.ads;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elnovik.R;

/**
 * Helpers shared by the native ad providers.
 */
public class NativeAdUtility {

    private static final int MAX_STARS = 5;

    /**
     * Fills the ad's stars container with full, half and empty stars for a rating out of five,
     * e.g. 3.6 gives three full stars, a half star and an empty one.
     */
    public static void setStarsCount(ViewGroup adContainer, double rating) {
        if (adContainer == null)
            return;
        ViewGroup stars = adContainer.findViewById(R.id.stars_container);
        if (stars == null)
            return;
        stars.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(adContainer.getContext());
        for (int i = 0; i < MAX_STARS; i++) {
            int layout;
            if (rating >= i + 1)
                layout = R.layout.star_full_layout;
            else if (rating >= i + 0.5)
                layout = R.layout.star_half_layout;
            else
                layout = R.layout.star_empty_layout;
            inflater.inflate(layout, stars, true);
        }
    }
}
