/*
 * The news feed list: a card per story (cluster) showing the story's chosen item, the native ad
 * slots of the feed's SummaryAdConsumer, grow items (InFeedItem) and, at the end, a footer that
 * shows either the loading indicator or the "all done" view.
 *
 * Cards come in four layouts: expanded or collapsed (the list mode, 0 or 1) and with or without a
 * picture. A card shows the item's title, the story's sources and time, the read and saved marks,
 * the latest comment of the story, its most voted tag with the tag picker, and the save / share /
 * more coverage options. Ad slots are merged among the stories by the ad consumer each time the
 * list changes; a slot takes no room until an ad is assigned to it. The pictures of the next
 * stories are preloaded through ListPreloader.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.SelectTagFragment;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.LatestComment;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.viewadapters.v2.ads.AdAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps one ordered list of entries and counts the footer after it only while hasFooter() holds.
 * View types come from the kind of each entry and the list mode. Changes to the entries go through
 * onItemsChanged, except clear(), which notifies directly.
 */
public class SummaryViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AdAdapter, ListPreloader.PreloadModelProvider<Photo> {

    /**
     * Loading states of the footer: nothing, the loading indicator, the "all done" view.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_DONE = 2;

    /**
     * The footer and empty-ad types sit below 10 and the card types at 10 to 13. Ad types are
     * recognised by CommonUtilities.isAdType and grow item types come from InFeedItem.getType().
     * onCreateViewHolder matches these fixed numbers first, so an ad or grow type equal to one of
     * them would get a footer or card holder instead.
     */
    private static final int TYPE_FOOTER_LOADING = 1;
    private static final int TYPE_FOOTER_DONE = 2;
    private static final int TYPE_EMPTY_AD = 3;
    private static final int TYPE_CLUSTER_IMAGE = 10;
    private static final int TYPE_CLUSTER_NO_IMAGE = 11;
    private static final int TYPE_CLUSTER_COLLAPSED = 12;
    private static final int TYPE_CLUSTER_COLLAPSED_NO_IMAGE = 13;

    /**
     * Index among the stories at which a grow item is put.
     */
    private static final int GROW_ITEM_POSITION = 2;

    /**
     * Clusters, NativeAdItems and InFeedItems in the order they are shown.
     */
    private final List<Object> items = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;
    private final SummaryAdConsumer adConsumer;
    private final SummaryClickListener clickListener;
    private final ViewPreloadSizeProvider<Photo> preloadSizeProvider;
    /**
     * Built for one list mode, so it is rebuilt when the mode changes; it also makes the preload
     * requests.
     */
    private ImageLoader imageLoader;
    private ArticleOptionsListener.OnReadLaterChangedListener readLaterListener;
    /**
     * The footer views are supplied from outside and are moved into whichever footer holder binds
     * them.
     */
    private View loadingIndicator;
    private View loadingCompletedView;
    /**
     * Together with the two footer views, this decides hasFooter() and so whether getItemCount
     * adds a row.
     */
    private int loadingState = STATE_IDLE;
    /**
     * Compared with Constants.MODE_COLLAPSED to pick the collapsed card layouts and the font
     * preference key.
     */
    private int listMode;
    /**
     * Added in sp to the base title size on every bind.
     */
    private int fontIncrement;

    /**
     * Told about taps and long presses on the cards.
     */
    public interface SummaryClickListener {
        /**
         * Called with the card's shown item and its story when the card is tapped.
         */
        void onRelatedItemClicked(RelatedItems itemToDisplay, Clusters selectedSummary);

        /**
         * The latest comment shown on a card was tapped.
         */
        void onLatestCommentClick(RelatedItems itemToDisplay, long commentId);

        /**
         * Called on a long press of a card; the press is consumed whether or not a listener is
         * set.
         */
        void onRelatedItemLongClickListener(RelatedItems relatedItems, Clusters selectedSummary);
    }

    /**
     * @param adConsumer          places the feed's native ads; null for a feed without ads
     * @param preloadSizeProvider gives the size of the card pictures to preload
     */
    public SummaryViewAdapter(Context context, SummaryAdConsumer adConsumer, SummaryClickListener clickListener,
                              ViewPreloadSizeProvider<Photo> preloadSizeProvider) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.adConsumer = adConsumer;
        this.clickListener = clickListener;
        this.preloadSizeProvider = preloadSizeProvider;
        // The mode must be read before the image loader and the font increment, as both depend on
        // it.
        this.listMode = UIUtils.getListMode(context);
        this.imageLoader = new ImageLoader(context, listMode);
        this.fontIncrement = readFontIncrement();
    }

    private int readFontIncrement() {
        // In collapsed mode the key is font_size_collapsed; a missing value gives 0, so titles
        // keep their base size.
        return SharedPreference.readInteger(listMode == Constants.MODE_COLLAPSED ? "font_size_collapsed" : "font_size", 0);
    }

    // ---- content ----

    public void addClusters(List<Clusters> clusters) {
        // Null or empty input changes nothing and notifies nothing.
        if (clusters == null || clusters.isEmpty()) {
            return;
        }
        // grow items that came before the first stories take their place among them
        List<Object> growItems = new ArrayList<>();
        // Grow items are lifted out only when no story is shown yet. Otherwise the new stories are
        // appended after every existing entry and the grow items stay where they are.
        if (getClusters().isEmpty()) {
            Iterator<Object> iterator = items.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                if (item instanceof InFeedItem) {
                    // Collecting at the front reverses them. Inserting each at the same index
                    // restores their order: A, B become [B, A], and inserting B then A at index 2
                    // gives story, story, A, B when at least two entries precede them.
                    growItems.add(0, item);
                    iterator.remove();
                }
            }
        }
        items.addAll(clusters);
        for (Object growItem : growItems) {
            // The index counts every entry, ads included, and Math.min keeps it in range. With a
            // single entry, the grow items go after it.
            items.add(Math.min(GROW_ITEM_POSITION, items.size()), growItem);
        }
        // Routed through onItemsChanged so the ad consumer sees the new stories before the redraw.
        onItemsChanged();
    }

    /**
     * Drops the stories; the grow items stay, as they come with the user's profile and not with
     * the stories.
     */
    public void clear() {
        // Ad slots go with the stories. notifyDataSetChanged is called directly, so the ad
        // consumer is not asked to fill the list until the next change.
        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (!(iterator.next() instanceof InFeedItem)) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The stories shown, in order.
     */
    public List<Clusters> getClusters() {
        // A new list is built on each call by scanning every entry. Changing the returned list
        // leaves the adapter's order alone, though the Clusters objects are shared.
        List<Clusters> clusters = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Clusters) {
                clusters.add((Clusters) item);
            }
        }
        return clusters;
    }

    /**
     * Every card shows a whole story, so the item view opened from it pages through the stories.
     */
    public boolean isShowingCluster() {
        return true;
    }

    /**
     * Removes the card showing the item (a saved item that was unsaved).
     */
    public void removeRelatedItem(long itemId) {
        // Every story whose shown item has this id is removed, duplicates included. Stories that
        // hold the item only among their other items stay.
        boolean removed = false;
        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof Clusters) {
                RelatedItems shown = ((Clusters) item).getShowedItem();
                if (shown != null && shown.getItemID() == itemId) {
                    iterator.remove();
                    removed = true;
                }
            }
        }
        if (removed) {
            onItemsChanged();
        }
    }

    /**
     * Drops the stories filed under a topic the user blocked.
     */
    public void filterBlockedTopics() {
        // The blocked names are copied into a HashSet once and passed to the check for every
        // story.
        Set<String> blockedTopics = new HashSet<>(TopicDBAdapter.getInstance(context).getBlockedTopicName());
        boolean removed = false;
        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof Clusters && ClusterDBAdapter.isClusterBlocked((Clusters) item, blockedTopics)) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            onItemsChanged();
        }
    }

    /**
     * Drops the items of blocked sources, and the stories left with none.
     */
    public void filterBlockedSources() {
        List<Clusters> clusters = getClusters();
        // GetClustersTask.filterBlockedSources edits this copy. Any story missing from it
        // afterwards is dropped, found by comparing against the untouched list.
        List<Clusters> kept = new ArrayList<>(clusters);
        GetClustersTask.filterBlockedSources(kept, context);
        for (Clusters cluster : clusters) {
            if (!kept.contains(cluster)) {
                items.remove(cluster);
                // the feed's loaded stories are these objects: its pager passes over it too
                cluster.getRelatedItems().clear();
            }
        }
        // Unlike the other filters, this notifies even when nothing was dropped.
        onItemsChanged();
    }

    /**
     * Updates the read and saved-for-later marks of the cards.
     *
     * @param readLaterIds    ids of the items saved for later
     * @param readClusterMap  per cluster id: {any item read, any item saved for later}
     */
    public void updateReadItems(List<Long> readLaterIds, HashMap readClusterMap) {
        for (Object item : items) {
            if (!(item instanceof Clusters)) {
                continue;
            }
            Clusters cluster = (Clusters) item;
            // The raw map is looked up by getClusterID(). A missing value, or one that isn't a
            // boolean array of at least two entries, clears both marks. E.g. {true, false} marks
            // the story read and not saved.
            Object marks = readClusterMap != null ? readClusterMap.get(cluster.getClusterID()) : null;
            if (marks instanceof boolean[] && ((boolean[]) marks).length >= 2) {
                cluster.setClusterRead(((boolean[]) marks)[0]);
                cluster.setReadLater(((boolean[]) marks)[1]);
            } else {
                cluster.setClusterRead(false);
                cluster.setReadLater(false);
            }
            for (RelatedItems relatedItem : cluster.getRelatedItems()) {
                if (relatedItem == null) {
                    continue;
                }
                // Each item's saved mark follows the id list alone: a null list unsaves every
                // item. No notify call is made here, so the marks show on the next bind.
                relatedItem.setReadLater(readLaterIds != null && readLaterIds.contains(relatedItem.getItemID()));
            }
        }
    }

    /**
     * Rebinds the card of the story that holds the item.
     */
    public void notifyOnArticleChanged(long itemId) {
        // Every story that holds the item among its related items is rebound, not only the one
        // showing it.
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof Clusters && ((Clusters) item).getRelatedItem(itemId) != null) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Every card is rebound because each card's options listener captures the read-later listener
     * at bind time.
     */
    public void setOnReadLaterChangedListener(ArticleOptionsListener.OnReadLaterChangedListener listener) {
        this.readLaterListener = listener;
        notifyDataSetChanged();
    }

    public void onListModeChanged() {
        // The mode changes the card view types, so a full re-merge and rebind follow. The loader
        // and font value are rebuilt first so that rebind uses them.
        listMode = UIUtils.getListMode(context);
        imageLoader = new ImageLoader(context, listMode);
        fontIncrement = readFontIncrement();
        onItemsChanged();
    }

    public void updateFontSize() {
        // Card types don't change with font size, so a plain rebind is enough.
        fontIncrement = readFontIncrement();
        notifyDataSetChanged();
    }

    // ---- grow items ----

    /**
     * Puts a grow item among the stories; an item of a kind already shown is not added again.
     */
    public void addGrowItem(InFeedItem growItem) {
        if (growItem == null) {
            return;
        }
        // A grow item is rejected if any entry of the same getType() is already shown.
        for (Object item : items) {
            if (item instanceof InFeedItem && ((InFeedItem) item).getType() == growItem.getType()) {
                return;
            }
        }
        // Index 2 counts ads and grow items as well as stories; on a shorter list the item is
        // appended.
        items.add(Math.min(GROW_ITEM_POSITION, items.size()), growItem);
        onItemsChanged();
    }

    /**
     * Removes the grow items of a kind (InFeedItem.getType()).
     */
    public void removeGrowItem(int type) {
        boolean removed = false;
        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof InFeedItem && ((InFeedItem) item).getType() == type) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            onItemsChanged();
        }
    }

    // ---- footer ----

    public void setLoadingIndicator(View loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    public void setLoadingCompletedView(View loadingCompletedView) {
        this.loadingCompletedView = loadingCompletedView;
    }

    /**
     * A state without its view gives no footer row, e.g. state 1 with no indicator set keeps
     * getItemCount at items.size().
     */
    private boolean hasFooter() {
        return (loadingState == STATE_LOADING && loadingIndicator != null)
                || (loadingState == STATE_DONE && loadingCompletedView != null);
    }

    /**
     * @param state 0 nothing more is loading, 1 the next page is loading, 2 every story is shown
     */
    public void onLoadingStateChanged(int state) {
        // A repeated state returns early, so the footer is not notified again.
        if (state == loadingState) {
            return;
        }
        // hasFooter is read before and after the change to pick the notification; the footer row
        // is always at items.size(). E.g. loading to done with both views set updates the row in
        // place, while loading to idle removes it.
        boolean hadFooter = hasFooter();
        loadingState = state;
        boolean hasFooter = hasFooter();
        int footerPosition = items.size();
        if (hadFooter && hasFooter) {
            notifyItemChanged(footerPosition);
        } else if (hadFooter) {
            notifyItemRemoved(footerPosition);
        } else if (hasFooter) {
            notifyItemInserted(footerPosition);
        }
    }

    // ---- ads ----

    /**
     * Lets the ad consumer merge its ad slots among the stories again, then shows the list.
     */
    private void onItemsChanged() {
        if (adConsumer != null) {
            // fillAds receives the live list, not a copy, so the ad consumer works on the entries
            // the RecyclerView shows.
            adConsumer.fillAds(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onAdConsumed(NativeAdItem item) {
        // The slot is found by indexOf, and a slot no longer listed is ignored. The rebind
        // re-reads getItemViewType, so a loaded slot can swap its zero-height placeholder for the
        // provider's view.
        int position = items.indexOf(item);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The position can be RecyclerView.NO_POSITION (-1), hence the range check. An impression
        // opportunity is reported only while the consumer says it is visible.
        int position = holder.getAdapterPosition();
        if (adConsumer != null && adConsumer.isVisible() && position >= 0 && position < items.size()
                && items.get(position) instanceof NativeAdItem) {
            ((NativeAdItem) items.get(position)).reportImpressionOpportunityEvent();
        }
    }

    // ---- preloading ----

    @Override
    public List<Photo> getPreloadItems(int position) {
        // Only a story whose shown item has a photo with an image gives a preload model. Ads, grow
        // items, the footer and out-of-range positions give an empty list.
        if (position < 0 || position >= items.size() || !(items.get(position) instanceof Clusters)) {
            return Collections.emptyList();
        }
        RelatedItems item = ((Clusters) items.get(position)).getShowedItem();
        Photo photo = item != null ? item.getPhoto() : null;
        if (photo == null || !photo.hasImage()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(photo);
    }

    @Override
    public GenericRequestBuilder getPreloadRequestBuilder(Photo photo) {
        // Uses the current loader, so preload requests follow the list mode.
        return imageLoader.getPhotoRequest(photo);
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public int getItemCount() {
        // One extra row for the footer while hasFooter holds.
        return items.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= items.size()) {
            // STATE_IDLE also maps to TYPE_FOOTER_DONE, but in that state hasFooter is false, so
            // no position reaches here.
            return loadingState == STATE_LOADING ? TYPE_FOOTER_LOADING : TYPE_FOOTER_DONE;
        }
        Object item = items.get(position);
        if (item instanceof NativeAdItem) {
            NativeAdItem adItem = (NativeAdItem) item;
            if (adItem.isLoaded()) {
                // A loaded slot takes its provider's type only if isAdType accepts it; otherwise
                // it falls back to the zero-height empty-ad type.
                int type = adItem.getAssignedAd().getProvider().getItemViewType();
                if (CommonUtilities.isAdType(type)) {
                    return type;
                }
            }
            return TYPE_EMPTY_AD;
        }
        if (item instanceof InFeedItem) {
            return ((InFeedItem) item).getType();
        }
        // The card layout depends on the shown item's photo; a story without a shown item counts
        // as having no image.
        boolean hasImage = false;
        RelatedItems shown = ((Clusters) item).getShowedItem();
        if (shown != null) {
            Photo photo = shown.getPhoto();
            hasImage = photo != null && photo.hasImage();
        }
        if (listMode == Constants.MODE_COLLAPSED) {
            return hasImage ? TYPE_CLUSTER_COLLAPSED : TYPE_CLUSTER_COLLAPSED_NO_IMAGE;
        }
        return hasImage ? TYPE_CLUSTER_IMAGE : TYPE_CLUSTER_NO_IMAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_FOOTER_LOADING:
            case TYPE_FOOTER_DONE: {
                // Footer holders are empty FrameLayouts; bindFooter moves the shared indicator or
                // completed view into them.
                FrameLayout container = new FrameLayout(parent.getContext());
                container.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new FooterViewHolder(container);
            }
            case TYPE_EMPTY_AD: {
                View view = new View(parent.getContext());
                // Zero height, so an ad slot without an ad takes no room.
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                return new FooterViewHolder(view);
            }
            case TYPE_CLUSTER_IMAGE:
                return createClusterViewHolder(R.layout.list_item_image2, parent);
            case TYPE_CLUSTER_NO_IMAGE:
                return createClusterViewHolder(R.layout.list_item_no_image2, parent);
            case TYPE_CLUSTER_COLLAPSED:
                return createClusterViewHolder(R.layout.list_item_collapsed, parent);
            case TYPE_CLUSTER_COLLAPSED_NO_IMAGE:
                return createClusterViewHolder(R.layout.list_item_no_image_collapsed, parent);
            default:
                break;
        }
        if (CommonUtilities.isAdType(viewType)) {
            return NativeAdCarrier.createViewHolder(inflater, parent, viewType);
        }
        // A grow layout is found through a current entry of this type. If none is left, the
        // zero-height view below is used.
        for (Object item : items) {
            if (item instanceof InFeedItem && ((InFeedItem) item).getType() == viewType) {
                return new GrowViewHolder(inflater.inflate(((InFeedItem) item).getLayoutId(), parent, false));
            }
        }
        View view = new View(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return new FooterViewHolder(view);
    }

    private ClusterViewHolder createClusterViewHolder(int layoutId, ViewGroup parent) {
        ClusterViewHolder holder = new ClusterViewHolder(inflater.inflate(layoutId, parent, false));
        // Each new card's picture view becomes the size source for preloading; layouts without
        // that view skip this.
        if (holder.image != null) {
            preloadSizeProvider.setView(holder.image);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer is recognised by the holder's view type before items.get, because its
        // position lies past the end of the entries.
        int viewType = holder.getItemViewType();
        if (viewType == TYPE_FOOTER_LOADING || viewType == TYPE_FOOTER_DONE) {
            bindFooter((FooterViewHolder) holder, viewType == TYPE_FOOTER_LOADING ? loadingIndicator : loadingCompletedView);
            return;
        }
        Object item = items.get(position);
        if (item instanceof NativeAdItem) {
            // An ad slot still held by a zero-height FooterViewHolder is not bound to an ad.
            if (!(holder instanceof FooterViewHolder)) {
                ((NativeAdItem) item).bindView(holder, position);
            }
        } else if (item instanceof InFeedItem && holder instanceof GrowViewHolder) {
            ((InFeedItem) item).bindView(holder.itemView);
        } else if (item instanceof Clusters && holder instanceof ClusterViewHolder) {
            bindCluster((ClusterViewHolder) holder, (Clusters) item);
        }
    }

    private void bindFooter(FooterViewHolder holder, View footer) {
        ViewGroup container = (ViewGroup) holder.itemView;
        // Nothing is done if the view is already in this container. Otherwise the shared view is
        // detached from its old parent first, since addView throws for a view that already has a
        // parent.
        if (footer == null || footer.getParent() == container) {
            return;
        }
        // Clears whatever footer a recycled holder showed before.
        container.removeAllViews();
        if (footer.getParent() instanceof ViewGroup) {
            ((ViewGroup) footer.getParent()).removeView(footer);
        }
        container.addView(footer);
    }

    private void bindCluster(final ClusterViewHolder holder, final Clusters cluster) {
        final RelatedItems item = cluster.getShowedItem();
        // A story without a shown item returns without touching the holder's views.
        if (item == null) {
            return;
        }

        holder.title.setText(item.getTitle());
        // The base dimension is converted to sp and fontIncrement is added, e.g. a base of 18 sp
        // with an increment of 2 gives 20 sp.
        float titleSize = CommonUtilities.pixelsToSp(context,
                context.getResources().getDimensionPixelSize(R.dimen.text_size_big));
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize + fontIncrement);
        // The four card layouts are null-checked view by view, so a view absent from a layout is
        // skipped.
        if (holder.metadata != null) {
            holder.metadata.setText(CommonUtilities.getMetadataText(context, false, item,
                    ContextCompat.getColor(context, R.color.metadata_text_color),
                    ContextCompat.getColor(context, R.color.gray_1), listMode));
        }
        if (holder.readIndicator != null) {
            holder.readIndicator.setVisibility(cluster.isClusterRead() ? View.VISIBLE : View.GONE);
        }

        Photo photo = item.getPhoto();
        if (holder.image != null) {
            imageLoader.loadImage(photo, holder.image, true, null);
        }
        if (holder.playIcon != null) {
            // The play icon shows only for photos of type Constants.VIDEO.
            holder.playIcon.setVisibility(photo != null && photo.getType() == Constants.VIDEO ? View.VISIBLE : View.GONE);
        }

        // Listeners are set again on every bind, so a recycled holder reports the story it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onRelatedItemClicked(item, cluster);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clickListener != null) {
                    clickListener.onRelatedItemLongClickListener(item, cluster);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        // One options listener, built per bind with the current read-later listener and the
        // "Summary" share tag, serves save, share and more coverage.
        ArticleOptionsListener optionsListener = new ArticleOptionsListener.Builder()
                .from(context)
                .cluster(cluster)
                .item(item)
                .readLaterListener(readLaterListener)
                .shareTag("Summary")
                .build();
        if (holder.readLater != null) {
            holder.readLater.setSelected(item.isReadLater());
            holder.readLater.setOnClickListener(optionsListener);
        }
        if (holder.share != null) {
            holder.share.setOnClickListener(optionsListener);
        }
        if (holder.moreSources != null) {
            // More coverage shows only when the story counts more than one item; when hidden, its
            // click listener is also removed.
            boolean hasMoreSources = cluster.getMaxItemsCount() > 1;
            holder.moreSources.setVisibility(hasMoreSources ? View.VISIBLE : View.GONE);
            holder.moreSources.setOnClickListener(hasMoreSources ? optionsListener : null);
        }

        bindLatestComment(holder, cluster, item);
        bindTags(holder, cluster);
    }

    private void bindLatestComment(ClusterViewHolder holder, Clusters cluster, final RelatedItems shownItem) {
        if (holder.latestCommentContainer == null) {
            return;
        }
        // The latest comment is not fetched while CommentsManager is disabled. A missing comment
        // or an empty body hides the whole block.
        LatestComment latestComment = CommentsManager.isEnabled()
                ? CommentsManager.getInstance(context).getLatestComment(cluster.getClusterID()) : null;
        final Comment comment = latestComment != null ? latestComment.getComment() : null;
        if (comment == null || TextUtils.isEmpty(comment.getBody())) {
            holder.latestCommentContainer.setVisibility(View.GONE);
            return;
        }
        holder.latestCommentContainer.setVisibility(View.VISIBLE);
        if (holder.latestComment != null) {
            String name = comment.getDisplayName();
            // Without a display name only the body is shown; otherwise the text is "name: body".
            holder.latestComment.setText(TextUtils.isEmpty(name) ? comment.getBody() : name + ": " + comment.getBody());
        }
        if (holder.commentsCount != null) {
            holder.commentsCount.setText(CommonUtilities.getCommentsCountText(context, latestComment));
        }
        // The tap opens the item the comment was made on if the story holds it, otherwise the
        // card's shown item.
        RelatedItems commentedItem = cluster.getRelatedItem(latestComment.getItemId());
        final RelatedItems target = commentedItem != null ? commentedItem : shownItem;
        holder.latestCommentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onLatestCommentClick(target, comment.getId());
                }
            }
        });
    }

    private void bindTags(ClusterViewHolder holder, final Clusters cluster) {
        List<Tag> tags = cluster.getTags();
        Tag mostVoted = null;
        if (tags != null) {
            for (Tag tag : tags) {
                // Picks the tag with the highest positive count, and ties keep the earlier tag.
                // E.g. counts 0, 3, 3 pick the second tag, and all zeros pick none.
                if (tag != null && tag.getCount() > 0 && (mostVoted == null || tag.getCount() > mostVoted.getCount())) {
                    mostVoted = tag;
                }
            }
        }
        if (holder.mostVotedTagName != null) {
            holder.mostVotedTagName.setVisibility(mostVoted != null ? View.VISIBLE : View.GONE);
            holder.mostVotedTagName.setText(mostVoted != null ? mostVoted.getName() : null);
        }
        if (holder.mostVotedTagCount != null) {
            holder.mostVotedTagCount.setVisibility(mostVoted != null ? View.VISIBLE : View.GONE);
            holder.mostVotedTagCount.setText(mostVoted != null ? String.valueOf(mostVoted.getCount()) : null);
        }
        if (holder.chooseTag != null) {
            // The picker needs at least one tag and a FragmentActivity to add its fragment to;
            // otherwise the button is hidden and its listener removed.
            boolean canTag = tags != null && !tags.isEmpty() && context instanceof FragmentActivity;
            holder.chooseTag.setVisibility(canTag ? View.VISIBLE : View.GONE);
            holder.chooseTag.setOnClickListener(!canTag ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTagPicker(v, cluster);
                }
            });
        }
    }

    /**
     * Opens the tag picker over the screen, revealed from the tapped view.
     */
    private void openTagPicker(View anchor, Clusters cluster) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // The centre of the tapped view in window coordinates, e.g. left 100 and width 40 give x
        // 120.
        int[] center = {location[0] + anchor.getWidth() / 2, location[1] + anchor.getHeight() / 2};
        // The tag list is copied before it is handed over. The fragment is added over
        // android.R.id.content and put on the back stack, so Back closes it.
        SelectTagFragment fragment = SelectTagFragment.newInstance(center, new ArrayList<>(cluster.getTags()),
                DataManager.getInstance().getAllItemIds(cluster), cluster.getFirstTopic());
        ((FragmentActivity) context).getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack("select_tag")
                .commit();
    }

    /**
     * Also holds the zero-height placeholders for empty ad slots and unknown types, which is why
     * onBindViewHolder checks for it.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class GrowViewHolder extends RecyclerView.ViewHolder {
        GrowViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A view missing from the inflated layout leaves its field null. The bind steps check for this
     * on every field except the title.
     */
    static class ClusterViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView playIcon;
        final TextView title;
        final TextView metadata;
        final View readIndicator;
        final ImageView readLater;
        final ImageView share;
        final View moreSources;
        final View latestCommentContainer;
        final TextView latestComment;
        final TextView commentsCount;
        final TextView mostVotedTagName;
        final TextView mostVotedTagCount;
        final View chooseTag;

        ClusterViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            playIcon = view.findViewById(R.id.icon_play);
            title = view.findViewById(R.id.textViewArticleTitle);
            metadata = view.findViewById(R.id.text_metadata);
            readIndicator = view.findViewById(R.id.read_indicator);
            readLater = view.findViewById(R.id.imageViewReadLaterIcon);
            share = view.findViewById(R.id.imageViewShareIcon);
            moreSources = view.findViewById(R.id.option_more_sources);
            latestCommentContainer = view.findViewById(R.id.latest_comment_container);
            latestComment = view.findViewById(R.id.comment);
            commentsCount = view.findViewById(R.id.text_comments_count);
            mostVotedTagName = view.findViewById(R.id.most_voted_tag_name);
            mostVotedTagCount = view.findViewById(R.id.most_voted_tag_count);
            chooseTag = view.findViewById(R.id.choose_tag);
        }
    }
}
