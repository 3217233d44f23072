package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

public class BottomItemViewHeaderModel extends SimpleTextModel {

    public BottomItemViewHeaderModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public int getItemType() {
        return 9101;
    }
}
