package com.elnovik.viewadapters.v2;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Full-width dividers between the cards of a vertical feed, used by the collapsed list mode.
 */
public class DividerItemDecoration extends com.elnovik.views.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        super(context, LinearLayoutManager.VERTICAL, 0, false);
    }
}
