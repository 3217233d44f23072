/*
 * Lets an adapter's backing list of recycler models be replaced as a whole.
 */
package com.elnovik.viewadapters.v2;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public interface NFAdapter {
    void setModels(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models);
}
