/*
 * Shows one video thumbnail in a recycler row and starts the video player activity with the video
 * URI when the thumbnail is tapped. The URI string serves as both the model and the row identity.
 * isSameItem and isSameContent each check the other model's class and then compare URIs by string
 * equality, so a row counts as both the same item and unchanged exactly when the URI matches.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.ExoPlayerVideoActivity;
import com.elnovik.R;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;

/**
 * Model used to display a video thumbnail that opens the video player when clicked
 */
public class FullContentVideoModel extends RecyclerViewModel<String, FullContentVideoModel.ViewHolder> {
    public FullContentVideoModel(Context context, String videoUri) {
        super(context, videoUri);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //update the layout params to update the aspect ratio
        ImageViewAspectRatioUtil.updateLayoutParams(3, holder.thumbnail);
        // The thumbnail is built from the URI and loaded on every bind through a new ImageLoader.
        final VideoThumbnail videoThumbnail = new VideoThumbnail(model);
        new ImageLoader(context)
                .loadVideoThumbnail(videoThumbnail)
                .into(holder.thumbnail);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ExoPlayerVideoActivity.class);
                // The player receives the raw URI string under the video_uri extra.
                intent.putExtra("video_uri", model);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public boolean isSameItem(RecyclerViewModel model) {
        if (!isSameModelClass(model)) return false;
        // This cast runs only after isSameModelClass returns true for the other model.
        final String other = (String) model.getModel();
        return other.equals(this.getModel());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel model) {
        if (!isSameModelClass(model)) return false;
        final String other = (String) model.getModel();
        return other.equals(this.getModel());
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.FULL_CONTENT_VIDEO;
    }

    /**
     * Holds the thumbnail view, which takes the click listener, and the play icon view from the
     * row layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        public ImageView playIcon;

        public ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.video_thumbnail);
            playIcon = view.findViewById(R.id.icon_play);
        }
    }
}
