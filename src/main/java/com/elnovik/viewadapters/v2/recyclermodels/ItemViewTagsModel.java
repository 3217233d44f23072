/*
 * Builds and refreshes the tag row of one item from the tags of its clusters. A full bind throws
 * away the old tag views and inflates one per tag. Each view keeps its Tag object as the view tag
 * and is selected when TagsManager reports that tag as voted for this item among all item ids of
 * the clusters. A bind with payloads skips the rebuild: for each Tag payload it finds the child
 * views whose stored tag has the same name and rebinds them. Taps only report the item id and tag
 * to the listener; the new state appears after the next bind.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.utilities.Constants;

import java.util.Collections;
import java.util.List;

/**
 * The tags row of the item view: each tag of the item's story with its count, selected when the
 * user voted it. Tapping a tag votes it (or takes the vote back) through the listener. When
 * bound with a Tag as payload only that tag's row is refreshed.
 */
public class ItemViewTagsModel extends RecyclerViewModel<RelatedItems, RecyclerView.ViewHolder> {

    private final TagsManager.TagsActionsListener listener;
    private final TagsManager tagsManager;

    public ItemViewTagsModel(Context context, RelatedItems item, TagsManager.TagsActionsListener listener) {
        super(context, item);
        this.listener = listener;
        this.tagsManager = TagsManager.getInstance(context);
    }

    /**
     * Null clusters and null tag lists both become an empty list, so the bind code can test
     * isEmpty() without checking for null.
     */
    private List<Tag> getTags() {
        Clusters cluster = model.getClusters();
        List<Tag> tags = cluster != null ? cluster.getTags() : null;
        return tags != null ? tags : Collections.<Tag>emptyList();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        List<Tag> tags = getTags();
        // Recycled holders still hold the tag views of their last item, so without this clear the
        // tags would pile up on each bind.
        holder.tags.removeAllViews();
        // With no tags the whole row is hidden, not just the container, and the method returns
        // before any ids are looked up.
        if (tags.isEmpty()) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        // The ids are looked up once per bind and shared by every tag's vote check, not once per
        // tag.
        List<Long> itemIds = DataManager.getInstance().getAllItemIds(model.getClusters());
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        for (final Tag tag : tags) {
            View tagView = inflater.inflate(R.layout.layout_tag_in_article, holder.tags, false);
            // Storing the Tag on its view is what lets the payload bind find this view again by
            // name.
            tagView.setTag(tag);
            bindTag(tagView, tag, itemIds);
            // The anonymous listener captures this loop's tag, so each view reports its own tag
            // even after the list is rebuilt.
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemTagged(model.getItemID(), tag);
                    }
                }
            });
            holder.tags.addView(tagView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<Object> payloads) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // The ids are read again on each partial bind, so vote states follow the current clusters.
        List<Long> itemIds = DataManager.getInstance().getAllItemIds(model.getClusters());
        // Payloads that are not Tags are skipped. If no Tag payload arrives, nothing is redrawn.
        for (Object payload : payloads) {
            if (!(payload instanceof Tag)) {
                continue;
            }
            Tag tag = (Tag) payload;
            for (int i = 0; i < holder.tags.getChildCount(); i++) {
                View tagView = holder.tags.getChildAt(i);
                Object shown = tagView.getTag();
                // Views are matched by name, and shown tags with a null name never match. If two
                // views share a name, both are rebound.
                if (shown instanceof Tag && ((Tag) shown).getName() != null
                        && ((Tag) shown).getName().equals(tag.getName())) {
                    // The view is rebound from the Tag stored on it; the payload is only used to
                    // find it.
                    bindTag(tagView, (Tag) shown, itemIds);
                }
            }
        }
    }

    private void bindTag(View tagView, Tag tag, List<Long> itemIds) {
        ((TextView) tagView.findViewById(R.id.tag_name)).setText(tag.getName());
        ((TextView) tagView.findViewById(R.id.tag_count)).setText(String.valueOf(tag.getCount()));
        // The selected state drives the voted look of the tag and decides whether a tap is read as
        // a vote or as taking the vote back.
        tagView.setSelected(tagsManager.isTagVoted(tag, model.getItemID(), itemIds));
    }

    @Override
    public boolean isSameItem(RecyclerViewModel model) {
        // Two tag rows are the same item when they are this class and carry the same item id.
        return isSameModelClass(model) && ((RelatedItems) model.getModel()).getItemID() == this.model.getItemID();
    }

    @Override
    public boolean isSameContent(RecyclerViewModel model) {
        // Content counts as unchanged whenever the item id matches, so changed tags or votes of
        // the same item are not seen as a content change here.
        return isSameItem(model);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_TAGS;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup tags;

        public ViewHolder(View view) {
            super(view);
            tags = view.findViewById(R.id.tags);
        }
    }
}
