/*
 * View helpers shared by the feeds, cards and dialogs: the feed's list mode (1 = collapsed, 0 =
 * expanded; kept under "list_mode" and always expanded in landscape, where the menu hides the
 * switch), tinting of icons, padding and margins given in dp, the "nope" shake played on a
 * rejected input, and the count-and-label text of points rows.
 */
package com.elnovik.utilities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.animation.Keyframe;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
public class UIUtils {

    private UIUtils() {
    }

    /**
     * Landscape answers expanded without reading or writing the saved value, so rotating back to
     * portrait brings back whatever mode was saved; in portrait a device that never saved a mode
     * gets expanded.
     */
    public static int getListMode(Context context) {
        if (isLandscape(context)) {
            return Constants.MODE_EXPANDED;
        }
        return SharedPreference.readInteger("list_mode", Constants.MODE_EXPANDED);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True on API level 21 and above.
     */
    public static boolean isLollipopAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Tints the compound drawables of every TextView under root, root included.
     */
    public static void tintAllTextViews(View root, int color) {
        if (root == null) {
            return;
        }
        // The TextView and ViewGroup checks are independent, so the walk goes depth-first through
        // every child, and a null child just ends that branch.
        if (root instanceof TextView) {
            tintDrawables((TextView) root, color);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintAllTextViews(group.getChildAt(i), color);
            }
        }
    }

    /**
     * Tints the TextView's compound drawables (start, top, end, bottom and the absolute ones).
     */
    public static void tintDrawables(TextView textView, int color) {
        if (textView == null) {
            return;
        }
        // The absolute and relative arrays can hold the same drawable; tinting it a second time
        // sets the same filter again, so the result does not change.
        for (Drawable drawable : textView.getCompoundDrawables()) {
            tint(drawable, color);
        }
        for (Drawable drawable : textView.getCompoundDrawablesRelative()) {
            tint(drawable, color);
        }
    }

    private static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource; SRC_IN keeps the icon's alpha, its shape,
            // and fills it with color.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void tintImageView(ImageView imageView, int color) {
        if (imageView == null) {
            return;
        }
        // Replaces any colour filter the ImageView already had.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A short sideways shake of the view, as a "no" to the user's input. The caller starts it.
     */
    public static ObjectAnimator nope(View view) {
        // Swing width: 8 passed through getSizeInDp with the view's own context, as the padding
        // helpers do.
        int delta = CommonUtilities.getSizeInDp(view.getContext(), 8);
        // The view swings six times, alternating left and right; over 500 ms the first swing takes
        // 50 ms, each of the next five 80 ms (0.16 of the run), and the last 50 ms returns it to
        // 0, so the view ends where it started.
        PropertyValuesHolder shake = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0),
                Keyframe.ofFloat(.10f, -delta),
                Keyframe.ofFloat(.26f, delta),
                Keyframe.ofFloat(.42f, -delta),
                Keyframe.ofFloat(.58f, delta),
                Keyframe.ofFloat(.74f, -delta),
                Keyframe.ofFloat(.90f, delta),
                Keyframe.ofFloat(1f, 0f));
        return ObjectAnimator.ofPropertyValuesHolder(view, shake).setDuration(500);
    }

    /**
     * Builds "count label": the count in bold, sizeMultiplier times the label's size, and the
     * label from textResId; with breakLine the label goes on the line below the count.
     */
    public static CharSequence getCountAndTextSpannable(Context context, int count, int textResId,
                                                        boolean breakLine, float sizeMultiplier) {
        // Both spans cover only the count; for example count 12 with the label "points" gives "12
        // points", with bold and size on characters 0 to 2, and EXCLUSIVE_EXCLUSIVE keeps the text
        // appended after the count from taking its style.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String countText = String.valueOf(count);
        builder.append(countText);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(sizeMultiplier), 0, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(breakLine ? "\n" : " ");
        builder.append(context.getString(textResId));
        return builder;
    }

    public static void setPaddingTop(View view, int dp) {
        // Only the named side changes; the other sides keep their current padding in pixels.
        view.setPadding(view.getPaddingLeft(), toPx(view, dp), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingBottom(View view, int dp) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), toPx(view, dp));
    }

    public static void setSidePadding(View view, int dp) {
        int px = toPx(view, dp);
        view.setPadding(px, view.getPaddingTop(), px, view.getPaddingBottom());
    }

    public static void setEndPadding(View view, int dp) {
        // Relative padding, so "end" follows the layout direction: right in left-to-right layouts,
        // left in right-to-left ones.
        view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), toPx(view, dp), view.getPaddingBottom());
    }

    public static void setSidesMargin(View view, int dp) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        if (params == null) {
            return;
        }
        int px = toPx(view, dp);
        // Sets both the absolute and the relative margins, so the value holds whichever pair the
        // layout resolves.
        params.leftMargin = px;
        params.rightMargin = px;
        params.setMarginStart(px);
        params.setMarginEnd(px);
        // Setting the params back makes the view lay out again with the new margins.
        view.setLayoutParams(params);
    }

    public static void setTopMargin(View view, int dp) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        if (params == null) {
            return;
        }
        params.topMargin = toPx(view, dp);
        view.setLayoutParams(params);
    }

    public static void setStartMargin(Context context, View view, int dp) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        if (params == null) {
            return;
        }
        // Converts with the context passed in instead of the view's own.
        params.setMarginStart(CommonUtilities.getSizeInDp(context, dp));
        view.setLayoutParams(params);
    }

    private static ViewGroup.MarginLayoutParams marginParams(View view) {
        // Null when there is no view or its layout params carry no margins; each margin helper
        // then returns without changing anything.
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return null;
        }
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    /**
     * Converts dp to pixels with the view's own context.
     */
    private static int toPx(View view, int dp) {
        return CommonUtilities.getSizeInDp(view.getContext(), dp);
    }
}
