/*
 * Builds badge images as stacks of drawables. The main badge bitmap is picked by badge type and
 * owned level. It may be topped by a circular progress ring, or placed between decay back and
 * front layers, and the stack is combined in a LayerDrawable. Scholar badges use either a
 * dedicated per-subsystem drawable or the generic tier art with a circular logo from assets laid
 * over it. Every bitmap is fetched with Glide's into(...).get(), which blocks the calling thread
 * until decoding finishes. Load failures are printed and leave out a layer, leave a null bitmap,
 * or give a null reader drawable that the caller replaces with the empty badge.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class BadgeDrawable extends LayerDrawable {

    /**
     * The array order is the drawing order, first at the bottom.
     */
    public BadgeDrawable(Drawable[] layers) {
        super(layers);
    }

    public static Drawable[] layersFromBadge(Context context, Badge badge, UserProfile profile, int radius, boolean showProgress) {

        // Progress applies only to non-superfan badges below level 3 that are not dusty, and only
        // when a profile is given. So the progress branch and the decay branch below never both
        // apply.
        boolean isSuperfan = Badge.TYPE_SUPERFAN.equals(badge.badgeType);
        boolean withProgress = !isSuperfan && profile != null && badge.ownedLevel < 3 && !badge.dusty;
        boolean isResized = radius > 0;

        List<Drawable> layers = new ArrayList<>(4);

        // A radius of 0 or less means the default badge_radius dimension is used.
        if(!isResized) {
            radius = (int) context.getResources().getDimension(R.dimen.badge_radius);
        }

        // When progress applies, the size passed on is radius minus the sum of getSizeInDp(8) and
        // getSizeInDp(16); otherwise it is radius itself.
        Drawable badgeDrawable = getMainBadgeDrawable(context, badge, withProgress ? radius - (CommonUtilities.getSizeInDp(context, 8) + CommonUtilities.getSizeInDp(context, 16)) : radius);
        layers.add(badgeDrawable);

        if (withProgress && showProgress) {
            float progressCompleted = badge.getProgress(profile);
            // The ring gets the badge's intrinsic width and height, so both layers line up.
            CircularProgressDrawable progressDrawable = new CircularProgressDrawable(context, progressCompleted);
            progressDrawable.setWrappedImageDimensions(badgeDrawable.getIntrinsicWidth(), badgeDrawable.getIntrinsicHeight());
            layers.add(progressDrawable);
        } else if (badge.dusty) {
            // Both decay images load before either is added, so a failure in either leaves the
            // badge alone in the stack. On success the order is back, badge, front.
            try {

                Drawable backDrawable = new BitmapDrawable(context.getResources(), Glide.with(context).load(getDecayBackResource(badge)).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get());
                Drawable frontDrawable = new BitmapDrawable(context.getResources(), Glide.with(context).load(getDecayFrontResource(badge)).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get());
                layers.add(0, backDrawable);
                layers.add(frontDrawable);

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        return layers.toArray(new Drawable[layers.size()]);
    }

    /**
     * Reader badges go through getReaderBadgeDrawable and fall back to the empty badge resource
     * when it returns null. Superfan badges ask UserProfileManager, where 0 means none. Other
     * types use getBadgeResId. badgeType must be non-null, because equals is called on it.
     */
    public static Drawable getMainBadgeDrawable (Context context, Badge badge, int dpSize) {
        int badgeResource = R.drawable.ic_empty_badge;

        if(badge.badgeType.equals(Badge.TYPE_READER)) {
            Drawable drawable = getReaderBadgeDrawable(context, badge, dpSize);
            if(drawable != null) {
                return drawable;
            }
        } else if (badge.badgeType.equals(Badge.TYPE_SUPERFAN)) {
            badgeResource = UserProfileManager.getInstance(context).getSuperfanDrawableResourceId(badge);

            if(badgeResource == 0) {
                badgeResource = R.drawable.ic_empty_badge;
            }

        } else {
            badgeResource = BadgeDrawable.getBadgeResId(badge);
        }

        Bitmap badgeBitmap = null;

        try {
            badgeBitmap = Glide.with(context).load(badgeResource).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();

        } catch (InterruptedException | ExecutionException e) {
            // On failure the bitmap stays null and is still wrapped below.
            e.printStackTrace();
        }

        BitmapDrawable badgeDrawable = new BitmapDrawable(context.getResources(), badgeBitmap);
        // Centred gravity draws the bitmap at its own size in the middle of the layer bounds,
        // rather than stretching it.
        badgeDrawable.setGravity(Gravity.CENTER);
        return badgeDrawable;
    }

    public static Drawable getMainBadgeDrawable (Context context, Badge badge) {
        return getMainBadgeDrawable(context, badge, 0);
    }

    /**
     * Superfan badges, and any level other than 1 or 2, use gold; level 1 is sand and level 2 is
     * ice. getDecayBackResource uses the same mapping, so the two halves match.
     */
    public static int getDecayFrontResource(Badge badge) {
        if (badge.isSuperFan()){
            return R.drawable.decay_gold_front;
        }
        if (badge.ownedLevel == 1) {
            return R.drawable.decay_sand_front;
        }
        if (badge.ownedLevel == 2) {
            return R.drawable.decay_ice_front;
        }

        return R.drawable.decay_gold_front;
    }

    public static int getDecayBackResource(Badge badge) {
        if (badge.isSuperFan()){
            return R.drawable.decay_gold_back;
        }
        if (badge.ownedLevel == 1) {
            return R.drawable.decay_sand_back;
        }
        if (badge.ownedLevel == 2) {
            return R.drawable.decay_ice_back;
        }

        return R.drawable.decay_gold_back;
    }

    /**
     * Commenter, editor and reader badges map levels 1 to 3 to bronze, silver and gold art. Any
     * other type or level gives the empty badge.
     */
    public static int getBadgeResId(Badge badge) {
        int badgeResource = R.drawable.ic_empty_badge;

        if (badge.badgeType.equals(Badge.TYPE_COMMENTER)) {
            if (badge.ownedLevel == 1) {
                badgeResource = R.drawable.ic_badge_debater_bronze;
            }

            if (badge.ownedLevel == 2) {
                badgeResource = R.drawable.ic_badge_debater_silver;
            }

            if (badge.ownedLevel == 3) {
                badgeResource = R.drawable.ic_badge_debater_gold;
            }
        } else if (badge.badgeType.equals(Badge.TYPE_EDITOR)) {
            if (badge.ownedLevel == 1) {
                badgeResource = R.drawable.ic_badge_tagger_bronze;
            }

            if (badge.ownedLevel == 2) {
                badgeResource = R.drawable.ic_badge_tagger_silver;
            }

            if (badge.ownedLevel == 3) {
                badgeResource = R.drawable.ic_badge_tagger_gold;
            }
        } else if (badge.badgeType.equals(Badge.TYPE_READER)) {
            if (badge.ownedLevel == 1) {
                badgeResource = R.drawable.ic_badge_scholar_bronze;
            }

            if (badge.ownedLevel == 2) {
                badgeResource = R.drawable.ic_badge_scholar_silver;
            }

            if (badge.ownedLevel == 3) {
                badgeResource = R.drawable.ic_badge_scholar_gold;
            }
        }

        return badgeResource;
    }


    /**
     * The subsystem is lowercased and its spaces become underscores, so "Premier League" reads
     * logos/premier_league.png. An empty subsystem uses "root".
     */
    public static Drawable getReaderBadgeDrawable(Context context, Badge badge, int dpSize) {
        try {

            String subsystem = badge.subsystem;

            if(TextUtils.isEmpty(badge.subsystem)) {
                subsystem = "root";
            }

            subsystem = subsystem
                            .toLowerCase()
                            .replaceAll(" ", "_");

            int badgeResource = R.drawable.ic_empty_badge;
            int dedicatedResource = getDedicatedScholarResourceId(context, badge);

            // A dedicated drawable for this subsystem and tier is returned as is, with no logo
            // overlay. Disk caching is turned off for these loads.
            if(dedicatedResource != 0) {
                Bitmap bitmap = Glide.with(context).load(dedicatedResource).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                BitmapDrawable badgeDrawable = new BitmapDrawable(context.getResources(), bitmap);
                badgeDrawable.setGravity(Gravity.CENTER);
                return badgeDrawable;
            }

            if (badge.ownedLevel == 1) {
                badgeResource = R.drawable.ic_badge_scholar_bronze;
            } else if (badge.ownedLevel == 2) {
                badgeResource = R.drawable.ic_badge_scholar_silver;
            } else if (badge.ownedLevel == 3) {
                badgeResource = R.drawable.ic_badge_scholar_gold;
            }

            Bitmap bitmap = Glide.with(context).load(badgeResource).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
            BitmapDrawable badgeDrawable = new BitmapDrawable(context.getResources(), bitmap);
            badgeDrawable.setGravity(Gravity.CENTER);


            // Owned badges get the subsystem logo, cropped to a circle sized to the badge bitmap's
            // height and centred over the tier art. Level 0 or below returns only the empty badge.
            if(badge.ownedLevel >= 1) {

                InputStream logoStream = context.getResources().getAssets().open(String.format("logos/%s.png", subsystem));
                Bitmap logoBitmap = BitmapFactory.decodeStream(logoStream);
                logoStream.close();
                logoBitmap = getCircularCroppedBitmap(context, logoBitmap, bitmap.getHeight());

                BitmapDrawable logoDrawable = new BitmapDrawable(context.getResources(), logoBitmap);
                logoDrawable.setGravity(Gravity.CENTER);

                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{badgeDrawable, logoDrawable});

                return layerDrawable;
            } else {

                Bitmap emptyBadgeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_empty_badge);

                BitmapDrawable emptyBadgeDrawable = new BitmapDrawable(context.getResources(), emptyBadgeBitmap);
                emptyBadgeDrawable.setGravity(Gravity.CENTER);

                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{emptyBadgeDrawable});

                return layerDrawable;
            }


        } catch (IOException e) {
            // A missing logo asset throws IOException. Any caught failure ends in a null return,
            // which getMainBadgeDrawable treats as a signal to use the empty badge.
            LogUtils.LOGE("BadgeDrawable", e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns 0, meaning no dedicated art, when the subsystem is empty or the level is 0. Level 2
     * maps to silver, level 3 to gold, and any other level to bronze. For type "ic_badge",
     * subsystem "Premier League" and level 2, the name looked up is
     * ic_badge_premier_league_scholar_silver. getIdentifier also returns 0 when no such drawable
     * exists.
     */
    private static int getDedicatedResourceId(String type, Context context, Badge badge) {
        String subsystem = badge.getSubsystem();

        if(TextUtils.isEmpty(subsystem) || badge.ownedLevel == 0) {
            return 0;
        }

        subsystem = subsystem.toLowerCase().replaceAll(" ", "_");

        String tierName = "bronze";

        if(badge.ownedLevel == 2) {
            tierName = "silver";
        } else if (badge.ownedLevel == 3) {
            tierName = "gold";
        }

        String resId = String.format("%1$s_%2$s_scholar_%3$s", type, subsystem, tierName);
        return context.getResources().getIdentifier(resId, "drawable", context.getPackageName());
    }

    public static int getDedicatedScholarResourceId(Context context, Badge badge) {
        return getDedicatedResourceId("ic_badge", context, badge);
    }

    public static int getDedicatedCommentScholarResourceId(Context context, Badge badge) {
        return getDedicatedResourceId("ic_comment", context, badge);
    }

    /**
     * The radius argument is used as the side of the square output. The centre uses integer
     * division before conversion, so a side of 101 gives a centre of 50. The circle radius is the
     * integer part of 70% of the side, halved with integer division.
     */
    public static Bitmap getCircularCroppedBitmap(Context context, Bitmap bitmap, int radius) {

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, radius, radius, false);
        int strokeWidth = CommonUtilities.getSizeInDp(context, 2);

        Bitmap resultBitmap = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);

        Canvas mCanvas = new Canvas();
        mCanvas.setBitmap(resultBitmap);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF424242);

        float centerX = radius  / 2;
        float centerY = radius  / 2;
        float circleRadius = (int) (radius * 0.7) / 2;

        // The filled circle is drawn first, so that SRC_IN then keeps the scaled logo only where
        // the circle's pixels are.
        mCanvas.drawCircle(centerX, centerY, circleRadius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mCanvas.drawBitmap(scaledBitmap, 0, 0, paint);
        // The xfermode is cleared so the white outline, getSizeInDp(2) wide, draws normally over
        // the logo.
        paint.setXfermode(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(strokeWidth);
        mCanvas.drawCircle(centerX, centerY, circleRadius, paint);

        return resultBitmap;
    }

    /**
     * Renders the layers on a white background at the drawable's intrinsic size. Width and height
     * must be positive, so at least one layer must report an intrinsic size.
     */
    public Bitmap getAsBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        draw(canvas);
        return bitmap;
    }

}
