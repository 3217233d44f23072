package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Placeholder for content the app cannot show (for example a full-content part of an unknown
 * type). It keeps the place of that content in the list, so positions counted over the content
 * stay right, and its empty view takes no room.
 */
public class UnknownModel extends RecyclerViewModel<Object, RecyclerView.ViewHolder> {

    public UnknownModel(Context context, Object model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setVisibility(View.GONE);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel model) {
        return model == this;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel model) {
        return model == this;
    }

    @Override
    public int getItemType() {
        return RecyclerView.INVALID_TYPE;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
    }
}
