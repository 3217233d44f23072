/*
 * Draws dividers as a RecyclerView item decoration and reserves space for them. getItemOffsets
 * adds divider-sized space below each item, or to its right in a horizontal list. onDraw then
 * paints the drawable into exactly that space. Both go through hasDivider, so space and drawing
 * always agree on which items get a divider.
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;

/**
 * Draws the theme's list divider between the items of a list. In a vertical list the divider
 * starts {@code inset} pixels from the start edge (the right edge in a right-to-left layout), so
 * it can line up with the text beside an avatar. The divider after the last item is drawn only
 * when {@code drawAfterLast} is set.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;
    private final int inset;
    private final boolean drawAfterLast;

    public DividerItemDecoration(Context context, int orientation, int inset, boolean drawAfterLast) {
        // Reads the theme's android:listDivider. The TypedArray is recycled right after the
        // drawable is taken out of it.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable themeDivider = a.getDrawable(0);
        a.recycle();
        // Without a theme divider a gray ColorDrawable is used. Its intrinsic size is -1, so its
        // thickness comes from the 1px fallback in getDividerSize.
        if (themeDivider == null) {
            themeDivider = new ColorDrawable(ContextCompat.getColor(context, R.color.gray_light));
        }
        this.divider = themeDivider;
        this.orientation = orientation;
        this.inset = inset;
        this.drawAfterLast = drawAfterLast;
    }

    private int getDividerSize() {
        int size = orientation == LinearLayoutManager.VERTICAL
                ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        // A drawable with no intrinsic size (0 or -1) still gets a 1px divider, so the offset and
        // the drawn line never vanish.
        return size > 0 ? size : 1;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        if (drawAfterLast) {
            return true;
        }
        // With drawAfterLast off, only adapter positions before the last get a divider. With 5
        // items, positions 0–3 have one and position 4 has none.
        int position = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // A child with no adapter position, or a list with no adapter, gets no divider unless
        // drawAfterLast is set.
        return position != RecyclerView.NO_POSITION && adapter != null
                && position < adapter.getItemCount() - 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int size = getDividerSize();
        int childCount = parent.getChildCount();
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The inset is kept at the start edge: on the left in LTR, on the right in RTL.
            boolean rtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL;
            // For example, with width 1080, no padding and inset 72, LTR draws from 72 to 1080 and
            // RTL from 0 to 1008.
            int left = parent.getPaddingLeft() + (rtl ? 0 : inset);
            int right = parent.getWidth() - parent.getPaddingRight() - (rtl ? inset : 0);
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (!hasDivider(child, parent)) {
                    continue;
                }
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts just below the child's bottom margin. The translation is
                // added so the divider moves with an item while it animates.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(left, top, right, top + size);
                divider.draw(c);
            }
        } else {
            // In a horizontal list the inset only shortens the divider from the top, and the
            // layout direction plays no part.
            int top = parent.getPaddingTop() + inset;
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (!hasDivider(child, parent)) {
                    continue;
                }
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, top, left + size, bottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The offset matches the band that onDraw paints, so the divider sits in reserved space
        // instead of over the next item.
        if (!hasDivider(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, getDividerSize());
        } else {
            outRect.set(0, 0, getDividerSize(), 0);
        }
    }
}
