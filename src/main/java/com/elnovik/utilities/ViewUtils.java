/*
 * Static helpers for walking, searching and changing Android view trees: recursive and
 * direct-child iteration, parent and child lookup by class, child index, window-position
 * rectangles, disabling a subtree, padding buttons so a left drawable sits beside centred text,
 * enlarging a touch target, and a collapse animation. The methods share no state except a scratch
 * location array and a scratch Rect, both overwritten on each call that uses them.
 */
package com.elnovik.utilities;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;

import java.util.LinkedList;

public final class ViewUtils {

    /**
     * A callback run on each view visited by foreachChild and foreachDirectChild.
     */
    public interface Action<T> {
        void act(T object);
    }

    /**
     * Scratch array reused by every getViewRectOnScreen call to avoid allocating; its values are
     * copied into the returned Rect before the method returns.
     */
    private static final int[] tempBuffer = new int[2];
    /**
     * Scratch Rect that alignLeftDrawableToText overwrites for each button's text bounds.
     */
    private static Rect bounds = new Rect();

    /**
     * Depth-first, pre-order walk: the action runs on a child before that child's own descendants,
     * and the root group itself is never passed to the action. A null group does nothing.
     */
    public static void foreachChild(ViewGroup vg, Action<View> action) {
        if (vg == null) return;
        int n = vg.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = vg.getChildAt(i);
            action.act(child);
            if (child instanceof ViewGroup) {
                foreachChild((ViewGroup) child, action);
            }
        }
    }

    /**
     * Same as foreachChild but only one level deep; grandchildren are never visited.
     */
    public static void foreachDirectChild(ViewGroup vg, Action<View> action) {
        if (vg == null) return;
        int n = vg.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = vg.getChildAt(i);
            action.act(child);
        }
    }

    public static void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * The starting view counts as a match, so a view of the requested class returns itself.
     * Otherwise it climbs one getParent() step per recursion until a match, or a null parent or
     * one that is not a View (the window's root), ends the search with null.
     */
    public static <T extends View> T firstParentOfType(View view, Class<T> type) {
        if (view == null) return null;
        if (type.isInstance(view)) {
            return (T) view;
        } else {
            // Recursive call.
            return firstParentOfType(view.getParent() instanceof View ? (View) view.getParent() : null, type);
        }
    }

    /**
     * Breadth-first search, so the closest match by depth wins and a view on a shallower level
     * beats a deeper one. The starting view is checked first and may be returned itself; null
     * entries are skipped, and null is returned when nothing matches.
     */
    public static <T extends View> T firstChildOfType(View view, Class<T> type) {
        LinkedList<View> breadthQ = new LinkedList<View>();

        breadthQ.addLast(view);

        while (!breadthQ.isEmpty()) {
            View subview = breadthQ.removeFirst();
            if (subview == null) continue;
            if (type.isInstance(subview)) {
                return (T) subview;
            } else if (subview instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) subview;
                int n = viewGroup.getChildCount();
                for (int i = 0; i < n; i++) {
                    breadthQ.addLast(viewGroup.getChildAt(i));
                }
            }
        }

        return null;
    }

    /**
     * Compares by identity, not equals; returns -1 when the view is not a direct child.
     */
    public static int getSubviewIndex(ViewGroup viewGroup, View view) {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View current = viewGroup.getChildAt(i);
            if (current == view) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the size of the view's locally visible area but moves its top-left to the view's
     * position in the window. For example, a visible area 100 by 40 at window location (20, 300)
     * gives the Rect (20, 300, 120, 340).
     */
    public static Rect getViewRectOnScreen(View v) {
        Rect r = new Rect();
        v.getLocalVisibleRect(r);
        final int[] location = tempBuffer;
        v.getLocationInWindow(location);
        r.offsetTo(location[0], location[1]);
        return r;
    }

    /**
     * Disables the root view itself and then, through foreachChild, every descendant at any depth.
     */
    public static void disableTree(View v) {
        if (v != null) {
            v.setEnabled(false);
            if (v instanceof ViewGroup) {
                ViewUtils.foreachChild((ViewGroup) v, new Action<View>() {
                    @Override
                    public void act(View object) {
                        object.setEnabled(false);
                    }
                });
            }
        }
    }

    /**
     * Sets the left padding to half the space left beside the text minus
     * CommonUtilities.getSizeInDp(context, 16), clamped at zero; top, right and bottom padding
     * stay the same. For example, a 300px wide button with 100px of text and a 48px result gives
     * (300 - 100) / 2 - 48 = 52. Before layout getWidth() is 0, so the padding clamps to 0.
     */
    public static void alignLeftDrawableToText(Button... buttons) {
        for(Button btn : buttons) {
            btn.getPaint().getTextBounds(btn.getText().toString(), 0, btn.getText().length(), bounds);
            btn.setPadding(Math.max(0, ((btn.getWidth() - bounds.width()) / 2) - CommonUtilities.getSizeInDp(btn.getContext(), 16))
                    , btn.getPaddingTop()
                    , btn.getPaddingRight()
                    , btn.getPaddingBottom());
        }
    }

    /***
     * @param smallView The view
     * @param extraPadding Extra space around the view
     */
    public static void expandTouchArea(final View smallView, final int extraPadding) {
        // Does nothing when the parent is not a View. The work is posted so the hit rect is read
        // after the parent's next layout, and it replaces any touch delegate the parent already
        // had, so only one view per parent can be enlarged this way.
        if (smallView.getParent() instanceof View) {
            final View parent = (View) smallView.getParent();
            parent.post(new Runnable() {
                public void run() {
                    Rect rect = new Rect();
                    smallView.getHitRect(rect);
                    rect.top -= extraPadding;
                    rect.left -= extraPadding;
                    rect.right += extraPadding;
                    rect.bottom += extraPadding;
                    parent.setTouchDelegate(new TouchDelegate(rect, smallView));
                }
            });
        }
    }

    public static void collapse(final View view, Animation.AnimationListener callback, long animationDelay) {
        // The height is captured once before the animation, so shrinking is measured from the size
        // at start time.
        final int height = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden with GONE instead of having its height set
                // to 0; earlier frames shrink the height in proportion to the elapsed fraction.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = height - (int) (height * interpolatedTime);
                    view.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        if (callback != null) {
            animation.setAnimationListener(callback);
        }
        animation.setStartOffset(animationDelay);
        // 1dp/ms
        animation.setDuration((int) (height / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }
}
