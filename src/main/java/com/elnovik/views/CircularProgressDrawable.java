package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

/**
 * A ring drawn around a badge: a light full circle as the track and, over it, an arc that starts
 * at the top and runs clockwise over the completed fraction (0 to 1) of the way to the next level.
 * It takes the size of the image it wraps, so in a LayerDrawable both layers line up.
 */
public class CircularProgressDrawable extends Drawable {

    private final float progress;
    private final Paint trackPaint;
    private final Paint progressPaint;
    private final RectF arcBounds = new RectF();
    private int wrappedWidth = -1;
    private int wrappedHeight = -1;

    public CircularProgressDrawable(Context context, float progressCompleted) {
        this.progress = Math.max(0f, Math.min(1f, progressCompleted));
        float strokeWidth = CommonUtilities.getSizeInDp(context, 4);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.gray_light));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.secondary));
    }

    /**
     * Gives the ring the size of the wrapped image.
     */
    public void setWrappedImageDimensions(int width, int height) {
        this.wrappedWidth = width;
        this.wrappedHeight = height;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrappedWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return wrappedHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) {
            return;
        }
        float inset = trackPaint.getStrokeWidth() / 2f;
        float left = bounds.exactCenterX() - size / 2f + inset;
        float top = bounds.exactCenterY() - size / 2f + inset;
        arcBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(arcBounds, trackPaint);
        if (progress > 0f) {
            canvas.drawArc(arcBounds, -90f, 360f * progress, false, progressPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        trackPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        trackPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
