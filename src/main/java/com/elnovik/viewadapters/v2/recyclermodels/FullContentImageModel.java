/*
 * Binds the URL of an image in an article's full content to an image view through the ImageLoader,
 * with an optional accessibility description. Two models count as the same item when their URLs
 * are equal, and content is compared by the same test.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;

/**
 * An image inside an article's full content, shown at the width of the list.
 */
public class FullContentImageModel extends RecyclerViewModel<String, RecyclerView.ViewHolder> {

    private final ImageLoader imageLoader;
    private final CharSequence description;

    /**
     * @param imageUrl    the image's URL
     * @param description read out by accessibility services, may be null
     */
    public FullContentImageModel(Context context, ImageLoader imageLoader, String imageUrl, CharSequence description) {
        super(context, imageUrl);
        this.imageLoader = imageLoader;
        this.description = description;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Set on every bind, null included, so a recycled view never keeps the description of an
        // earlier image.
        viewHolder.image.setContentDescription(description);
        imageLoader.loadImage(model, viewHolder.image);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel model) {
        // The class check comes first, so the URL is only compared with the model of another image
        // of this kind.
        if (!isSameModelClass(model)) return false;
        return model.getModel().equals(this.getModel());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel model) {
        // Only the URL is compared, so a new description for the same URL does not by itself mark
        // the row as changed.
        return isSameItem(model);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.FULL_CONTENT_IMAGE;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
        }
    }
}
