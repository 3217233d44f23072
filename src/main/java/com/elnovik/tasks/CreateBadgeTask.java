/*
 * Builds a BadgeDrawable from a badge and user profile off the main thread, then sets it on an
 * ImageView. An init overload must run before execute, because doInBackground reads the weak
 * references that init creates. The view and context are held weakly so the task does not keep
 * them alive. The drawable is dropped if the view is gone or the task was cancelled.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.views.BadgeDrawable;

import java.lang.ref.WeakReference;

public class CreateBadgeTask extends AsyncTask<Integer, Void, BadgeDrawable> {
    WeakReference<Context> ctxRef;
    WeakReference<ImageView> imgRef;
    Badge badge;
    UserProfile userProfile;
    boolean canShowProgress;

    public void init(ImageView target, UserProfile userProfile) {
        init(target, userProfile, null, true);
    }

    public void init(ImageView target, UserProfile userProfile, Badge badge) {
        init(target, userProfile, badge, true);
    }


    public void init(ImageView target, UserProfile userProfile, Badge badge, boolean allowProgress) {
        this.imgRef = new WeakReference<>(target);
        this.ctxRef = new WeakReference<>(target.getContext());
        this.userProfile = userProfile;
        this.badge = badge;
        // Progress is shown only when the caller allows it and a non-null badge reports
        // canShowPoints; both shorter overloads pass true for allowProgress.
        this.canShowProgress = allowProgress && badge != null && badge.canShowPoints();
    }


    @Override
    protected BadgeDrawable doInBackground(Integer... integers) {
        int radius = 0;
        if (integers != null && integers.length > 0) {
            // The optional first argument becomes radius. A null array, an empty array or a null
            // element all yield 0.
            radius = integers[0] == null ? 0 : integers[0];
        }

        ImageView imageView = imgRef.get();
        Context context = ctxRef.get();

        if (imageView != null && context != null) {
            return new BadgeDrawable(BadgeDrawable.layersFromBadge(context, badge, userProfile, radius, canShowProgress));
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BadgeDrawable badgeDrawable) {
        ImageView imageView = imgRef.get();
        if (imageView != null && badgeDrawable != null && !isCancelled()) {
            if (badge != null && badge.dusty) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setAdjustViewBounds(true);
                // Dusty badges are centre-cropped, and layer 1 gets only a bottom inset, equal to
                // getSizeInDp applied to 14 (7 * 2).
                badgeDrawable.setLayerInset(1, 0, 0, 0, CommonUtilities.getSizeInDp(imageView.getContext(), 7 * 2));
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setAdjustViewBounds(true);
            }
            imageView.setImageDrawable(badgeDrawable);
        }
    }
}
