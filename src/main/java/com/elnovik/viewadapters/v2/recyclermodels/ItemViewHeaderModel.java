/*
 * Binds a RelatedItems article into the header row of the item view. The row shows its title,
 * sized by the saved font offset, along with metadata and a picture that plays a video when
 * tapped. Its option buttons all report to one ArticleOptionsListener. Each visibility and click
 * listener is set on every bind, in both branches, so a recycled holder never keeps the state of
 * an earlier article. The more coverage and videos buttons appear only when the item's cluster
 * allows them. Rows match on item ID, and content equality uses the same test.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.ArticleOptionsListener;

/**
 * The top of the item view: the item's picture (a video plays when tapped), title, source and
 * time, and the article options (save for later, share, read on site, more coverage and videos
 * of the story). Unless text resizing is ignored, the title follows the item view's font size
 * setting ("font_size_item").
 */
public class ItemViewHeaderModel extends RecyclerViewModel<RelatedItems, RecyclerView.ViewHolder> {

    private final ImageLoader imageLoader;
    private final ArticleOptionsListener optionsListener;
    private final boolean ignoreTextResizing;

    public ItemViewHeaderModel(Context context, ImageLoader imageLoader, RelatedItems item,
                               ArticleOptionsListener optionsListener, boolean ignoreTextResizing) {
        super(context, item);
        this.imageLoader = imageLoader;
        this.optionsListener = optionsListener;
        this.ignoreTextResizing = ignoreTextResizing;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;

        holder.title.setText(model.getTitle());
        if (!ignoreTextResizing) {
            // The dimension is converted back to sp so that the stored offset can be added to it.
            // For example, a 20sp base with a stored 2 gives 22sp. With nothing stored, the offset
            // is 0 and the base size stands.
            float baseSize = CommonUtilities.pixelsToSp(context,
                    context.getResources().getDimensionPixelSize(R.dimen.text_size_xlarge));
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    baseSize + SharedPreference.readInteger("font_size_item", 0));
        }
        holder.metadata.setText(CommonUtilities.getMetadataText(context, true, model,
                ContextCompat.getColor(context, R.color.metadata_text_color),
                ContextCompat.getColor(context, R.color.gray_1), 0));

        final Photo photo = model.getPhoto();
        if (photo != null && photo.hasImage()) {
            holder.image.setVisibility(View.VISIBLE);
            imageLoader.loadImage(photo, holder.image, true, null);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        // Only a video photo makes the image tappable. The handler marks the article as read
        // before it starts playback of the item's URI.
        final boolean isVideo = photo != null && photo.getType() == Constants.VIDEO;
        holder.playIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        if (isVideo) {
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtilities.markArticleAsRead(v.getContext(), model);
                    CommonUtilities.playVideo(v.getContext(), model.getUri());
                }
            });
        } else {
            // Clearing both the listener and clickability undoes a video binding left on a
            // recycled holder, because setOnClickListener(null) alone leaves a view clickable.
            holder.image.setOnClickListener(null);
            holder.image.setClickable(false);
        }

        // The selected state shows whether the article is already saved. The option buttons share
        // optionsListener, which receives the tapped view.
        holder.readLater.setSelected(model.isReadLater());
        holder.readLater.setOnClickListener(optionsListener);
        holder.share.setOnClickListener(optionsListener);
        holder.readOnWeb.setOnClickListener(optionsListener);

        Clusters cluster = model.getClusters();
        // More coverage needs a cluster whose max items count is above one. For example, a count
        // of 1 hides the button and clears its listener.
        boolean hasMoreSources = cluster != null && cluster.getMaxItemsCount() > 1;
        holder.moreSources.setVisibility(hasMoreSources ? View.VISIBLE : View.GONE);
        holder.moreSources.setOnClickListener(hasMoreSources ? optionsListener : null);
        boolean hasVideos = false;
        if (cluster != null) {
            // The scan stops at the first video among the cluster's related items and skips null
            // entries. When a cluster exists, its related items list is iterated without a null
            // check.
            for (RelatedItems item : cluster.getRelatedItems()) {
                if (item != null && item.isVideo()) {
                    hasVideos = true;
                    break;
                }
            }
        }
        holder.videos.setVisibility(hasVideos ? View.VISIBLE : View.GONE);
        holder.videos.setOnClickListener(hasVideos ? optionsListener : null);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel model) {
        // Rows match by item ID alone, so a reloaded article with a new title is still the same
        // row. The cast relies on the class check before it.
        return isSameModelClass(model) && ((RelatedItems) model.getModel()).getItemID() == this.model.getItemID();
    }

    @Override
    public boolean isSameContent(RecyclerViewModel model) {
        // Because content equality is the same ID test, a changed title, saved state or cluster on
        // the same item is not reported as a content change here.
        return isSameItem(model);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_HEADER;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public ImageView playIcon;
        public TextView title;
        public TextView metadata;
        public ImageView readLater;
        public ImageView share;
        public ImageView readOnWeb;
        public View moreSources;
        public View videos;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            playIcon = view.findViewById(R.id.icon_play);
            title = view.findViewById(R.id.textViewArticleTitle);
            metadata = view.findViewById(R.id.text_metadata);
            readLater = view.findViewById(R.id.imageViewReadLaterIcon);
            share = view.findViewById(R.id.imageViewShareIcon);
            readOnWeb = view.findViewById(R.id.imageViewWebviewIcon);
            moreSources = view.findViewById(R.id.option_more_sources);
            videos = view.findViewById(R.id.option_videos);
        }
    }
}
