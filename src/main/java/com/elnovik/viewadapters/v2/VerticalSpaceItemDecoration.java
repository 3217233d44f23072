package com.elnovik.viewadapters.v2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a vertical gap of a fixed number of pixels below each item, and above the first one.
 * An optional supervisor decides per adapter position whether the item gets the gap.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final SpaceItemDecorationSupervisor supervisor;

    public VerticalSpaceItemDecoration(int space) {
        this(space, null);
    }

    public VerticalSpaceItemDecoration(int space, SpaceItemDecorationSupervisor supervisor) {
        this.space = space;
        this.supervisor = supervisor;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (supervisor != null && !supervisor.isSpaceAllowed(position)) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        outRect.top = position == 0 ? space : 0;
        outRect.bottom = space;
    }

    /**
     * Tells whether the item at an adapter position gets the gap.
     */
    public interface SpaceItemDecorationSupervisor {
        boolean isSpaceAllowed(int pos);
    }
}
