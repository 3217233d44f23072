/*
 * Sizes an image (or its container) to a fixed aspect ratio across the screen's width, before the
 * image is loaded: the view gets the full width and the height that the ratio gives. Ratio types:
 * 1 is square, 2 is 4:3 and 3 is 16:9 (video thumbnails and large ad covers).
 */
package com.elnovik.utilities;

import android.view.View;
import android.view.ViewGroup;

public class ImageViewAspectRatioUtil {

    private ImageViewAspectRatioUtil() {
    }

    public static void updateLayoutParams(int ratioType, View view) {
        if (view == null) {
            return;
        }
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height;
        switch (ratioType) {
            case 1:
                height = width;
                break;
            case 2:
                height = width * 3 / 4;
                break;
            default:
                height = width * 9 / 16;
                break;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = height;
        }
        view.setLayoutParams(params);
    }
}
