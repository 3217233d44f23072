package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that fits an image into a frame no taller than half its width (the shape
 * of an expanded notification picture), scaling it to fill the frame and keeping its top part, so
 * faces and headlines at the top of a photo stay visible. For example a 600x800 image with the
 * original size requested gives the top 600x300.
 */
public class TopCrop extends BitmapTransformation {

    public TopCrop(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int targetWidth = outWidth;
        int targetHeight = Math.min(outHeight, Math.max(1, outWidth / 2));
        if (toTransform.getWidth() == targetWidth && toTransform.getHeight() == targetHeight) {
            return toTransform;
        }
        float scale = Math.max(targetWidth / (float) toTransform.getWidth(),
                targetHeight / (float) toTransform.getHeight());
        float dx = (targetWidth - toTransform.getWidth() * scale) / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(Math.round(dx), 0);

        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(targetWidth, targetHeight, config);
        if (result == null) {
            result = Bitmap.createBitmap(targetWidth, targetHeight, config);
        }
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, matrix, new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public String getId() {
        return "com.elnovik.utilities.TopCrop";
    }
}
