/*
 * Reuses SimpleTextModel's handling of a TextProvider and differs only in reporting
 * Constants.ViewTypes.ITEMVIEW_HEADER_BOTTOM as its item type.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import com.elnovik.utilities.Constants;

public class BottomItemViewHeaderModel extends SimpleTextModel {

    public BottomItemViewHeaderModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_HEADER_BOTTOM;
    }
}
