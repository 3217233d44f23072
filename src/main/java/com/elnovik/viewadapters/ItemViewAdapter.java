/*
 * Shows one item's detail screen in a RecyclerView as an ordered list of view models, handing each
 * row's view type, view holder creation and binding to the model at that position. The list grows
 * in stages: setModels(RelatedItems, boolean) adds the header, setItemData inserts content,
 * metadata and tags right after the header, and setComments appends a comment-count header and the
 * comments at the end. setModels(RelatedItems, boolean) must run first, because the later stages
 * read item, cluster, optionListener and the header position. Native ads from three consumers are
 * placed through AdAdapterDelegate, and a data observer refills them after insertions or removals
 * while adPositionsChanged is set.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.nfa.FullContentAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AdapterUtils;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.ads.AdAdapterDelegate;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.recyclermodels.BottomItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemMetadataModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.OptionalModelProvider;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimplePreviewTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ItemViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdAdapterV2,
        TagsManager.TagsActionsListener {

    private static final String TAG = ItemViewAdapter.class.getName();
    /**
     * Rows in display order; the adapter position equals the index here, so every change to this
     * list must be paired with a matching notify call.
     */
    private List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models;
    private ImageLoader imageLoader;
    private Context context;
    private LayoutInflater inflater;
    private TagsManager tagsManager;
    private ItemViewActionListener itemViewActionListener;
    private AdAdapterDelegate adAdapterDelegate;
    private RecyclerView recyclerView;
    private CommentsAdConsumerV2 commentsAdConsumer;
    private DetailedAdConsumerV2 detailedAdConsumer;
    private FullContentAdConsumer fullContentAdConsumer;
    private RecyclerView.AdapterDataObserver observer;
    private LinearLayoutManager layoutManager;
    /**
     * Set before a structural change so the observer's next insert or remove callback refills ads;
     * fillAds clears it again.
     */
    private boolean adPositionsChanged;
    private FullContentToViewModelTransformer transformer;
    private Clusters cluster;
    private RelatedItems item;
    /**
     * When true, an ad landing at position 1 makes onAdConsumed scroll to keep the last visible
     * row in view.
     */
    private boolean keepScrollPositionAfterAdLoad;
    /**
     * Impression opportunities are reported only once this is true, as set through setHasScrolled.
     */
    private boolean hasScrolled;
    /**
     * Position of the last comments ad reported; -1 means none yet, so the first visible comments
     * ad always qualifies.
     */
    private int lastCommentAdPosition = -1;
    /**
     * Armed by setItemData so the item-view ad reports its impression opportunity only once per
     * item-data load.
     */
    private boolean reportItemViewAdOpportunity = false;
    private ArticleOptionsListener optionListener;
    private ItemMetadata itemMetadata;
    /**
     * Set when comments or metadata arrive; setComments sets its flag even when it returns early.
     */
    private boolean fetchedComments;
    private boolean fetchedMetadata;

    public ItemViewAdapter(Context context, RecyclerView recyclerView,
                           ItemViewActionListener itemViewActionListener,
                           CommentsAdConsumerV2 commentsAdConsumer,
                           DetailedAdConsumerV2 detailedAdConsumer,
                           FullContentAdConsumer fullContentAdConsumer,
                           FullContentToViewModelTransformer transformer) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.itemViewActionListener = itemViewActionListener;
        this.imageLoader = new ImageLoader(this.context);
        this.tagsManager = TagsManager.getInstance(this.context);
        this.commentsAdConsumer = commentsAdConsumer;
        this.detailedAdConsumer = detailedAdConsumer;
        this.fullContentAdConsumer = fullContentAdConsumer;
        this.models = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.adAdapterDelegate = new AdAdapterDelegate(this);
        // The cast requires the RecyclerView to already have a LinearLayoutManager (or subclass)
        // before the adapter is built.
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.transformer = transformer;
        // The observer is notified synchronously by notifyItem* calls on this adapter, so
        // addModel's insert triggers fillAds right away when the flag is set.
        this.observer = new RecyclerView.AdapterDataObserver() {

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (adPositionsChanged) {
                    fillAds();
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (adPositionsChanged) {
                    fillAds();
                }
            }
        };
        // Registered for the adapter's lifetime; unregisterObserver removes it.
        registerAdapterDataObserver(observer);
    }

    @Override
    public void onItemTagged(long networkId, Tag tag) {
        // Ids are read before voting because voteTag takes them; they are read again afterwards to
        // check the resulting vote state.
        List<Long> storedIds = DataManager.getInstance().getAllItemIds(cluster);
        if (tagsManager.voteTag(networkId, storedIds, tag)) {
            List<Long> allItems = DataManager.getInstance().getAllItemIds(cluster);
            // The event name depends on isTagVoted after the vote: true logs "Item untagged",
            // false logs "Item tagged".
            AnalyticsManager.log(tagsManager.isTagVoted(tag, networkId, allItems)
                            ? "Item untagged" : "Item tagged",
                    EventParameter.from("Tag", tag.getName()),
                    EventParameter.from("Existing count", tag.getCount()),
                    EventParameter.from("From", "Item"),
                    EventParameter.from("First topic", cluster.getFirstTopic()));
            int tagsModelIndex = AdapterUtils.indexOfClass(models, ItemViewTagsModel.class);
            // Checking for greater than 0 skips both -1 (no tags row) and index 0.
            if (tagsModelIndex > 0) {
                // Passing the tag as a payload sends the rebind through the payload path of
                // onBindViewHolder, so only the tags model's partial bind runs.
                notifyItemChanged(tagsModelIndex, tag);
            }
        }
    }

    /**
     * Collects every loaded comment written by the blocked user, plus whatever flatten returns for
     * each, then removes rows whose comment id matches any collected id.
     */
    public void onUserBlocked(final String blockedUser) {
        List<Comment> allComments = getAllComments();
        final ArrayList<Comment> blockedComments = new ArrayList<>();
        for (Comment comment : allComments) {
            if (comment.getAuthorNetworkID().equals(blockedUser)) {
                blockedComments.addAll(comment.flatten());
            }
        }
        removeEntries(new Predicate<Comment>() {
            @Override
            public boolean apply(Comment object) {
                for (Comment blockedComment : blockedComments) {
                    if (object.getId() == blockedComment.getId()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Top-level comment rows only, in list order; rows whose model is not a Comment are ignored.
     */
    private List<Comment> getAllComments() {
        List<Comment> comments = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (model.getModel() instanceof Comment) {
                comments.add((Comment) model.getModel());
            }
        }
        return comments;
    }

    /**
     * Removes every Comment row matching the predicate, then refills ads if anything was removed;
     * non-comment rows are never tested.
     */
    public void removeEntries(Predicate<Comment> predicate) {
        Iterator<RecyclerViewModel<?, RecyclerView.ViewHolder>> iterator = models.iterator();
        List<Integer> indexesToRemove = new ArrayList<>();
        while (iterator.hasNext()) {
            RecyclerViewModel model = iterator.next();
            if (model.getModel() instanceof Comment && predicate.apply((Comment) model.getModel())) {
                // indexOf returns the first equal element, which is this model's position as long
                // as a model object appears only once.
                indexesToRemove.add(models.indexOf(model));
            }
        }
        // reverse sorting to ensure we start removing backwards. For example, when we need to remove 0 (first)
        // and 1 (second on the list), we must start with 1 to ensure it works
        Collections.sort(indexesToRemove, Collections.reverseOrder());
        // Each removal is notified on its own, so RecyclerView animates each row; with the
        // descending order, the index of each later removal is unaffected by earlier ones.
        for (int index : indexesToRemove) {
            models.remove(index);
            notifyItemRemoved(index);
        }
        if (indexesToRemove.size() > 0) {
            // The flag is set after the removals are notified, so the observer does not refill per
            // row; the single fillAds call below handles it.
            adPositionsChanged = true;
            fillAds();
        }
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerViewModel recyclerViewModel = models.get(position);
        // A null entry yields INVALID_TYPE, which onBindViewHolder sends to bindUnknown.
        if (recyclerViewModel != null) {
            return recyclerViewModel.getItemType();
        }
        return RecyclerView.INVALID_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return RecyclerViewModel.createViewHolder(parent, viewType, inflater);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind, so super routes it to the two-argument
        // onBindViewHolder; otherwise the model applies a partial update.
        if (payloads == null || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            models.get(position).onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        if (type == RecyclerView.INVALID_TYPE) {
            bindUnknown(holder, position);
            return;
        }

        models.get(position).onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Collapses the row to zero height instead of binding it; if the holder has no layout params
     * yet, nothing changes.
     */
    private void bindUnknown(RecyclerView.ViewHolder holder, int position) {
        // bind some unknown - try to hide it :)
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = 0;
        }
    }

    /**
     * Builds the comment-count label: for example, 12 comments with blocking gives the line "12 "
     * plus the comments string, then a newline and the blocked-comments notice.
     */
    private CharSequence getCommentCountText(int commentCount, boolean someCommentsBlocked) {
        String txt = String.valueOf(commentCount)
                .concat(" ")
                .concat(context.getString(R.string.comments));
        if (someCommentsBlocked) {
            String secondLine = context.getString(R.string.some_comments_been_blocked);
            // spanStart is the length before the newline is added, so the three spans cover the
            // newline and the whole second line, leaving the count line unstyled.
            int spanStart = txt.length();
            txt = txt.concat("\n").concat(secondLine);
            SpannableString sb = new SpannableString(txt);
            sb.setSpan(new RelativeSizeSpan(0.75f), spanStart, txt.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.ITALIC), spanStart, txt.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray_1)),
                    spanStart, txt.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return sb;
        } else {
            return txt;
        }
    }

    /**
     * Resets item and cluster, builds the shared options listener and appends the header; the
     * header is added to whatever the list already holds, so calling this on a filled list puts a
     * second header at the end.
     */
    public void setModels(RelatedItems item, boolean ignoreTextResizing) {
        this.item = item;
        this.cluster = item.clusters;
        optionListener = new ArticleOptionsListener.Builder()
                .from(context)
                .cluster(this.cluster)
                .item(item)
                .readOnWebListener(itemViewActionListener)
                .shareTag(ItemViewFragment.TAG)
                .build();

        ItemViewHeaderModel headerModel = new ItemViewHeaderModel(context, imageLoader,
                item, optionListener, ignoreTextResizing);
        this.models.add(headerModel);
        this.notifyItemRangeInserted(0, 1);
    }

    /**
     * Replaces every CommentModel row with the given comments at the end of the list, animating
     * the change via DiffUtil; null, or comments disabled, leaves the list untouched.
     */
    public void setComments(List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> comments) {
        fetchedComments = true;
        if (!CommentsManager.isEnabled() || comments == null) {
            return;
        }
        // Ensures the comment-count header exists before comments are appended, so comments always
        // follow it.
        maybeAddCommentCount();
        final List<RecyclerViewModel<?, RecyclerView.ViewHolder>> newModels = new ArrayList<>(models);
        List<Integer> positions = getCommentPositions();
        // Positions ascend, so removing from the last one back keeps the earlier indices valid in
        // the copy.
        for (int i = positions.size() - 1; i >= 0; i--) {
            newModels.remove((int) positions.get(i));
        }
        // An empty list still clears the old comments, leaving only the count header.
        if (comments.size() > 0) {
            newModels.addAll(newModels.size(), comments);
        }
        // The callback reads the models field as the old list, so the diff must be computed before
        // models is reassigned below.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return models.size();
            }

            @Override
            public int getNewListSize() {
                return newModels.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return models.get(oldItemPosition).isSameItem(newModels.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return models.get(oldItemPosition).isSameContent(
                        newModels.get(newItemPosition));
            }
        });
        models = newModels;
        // Dispatch happens after the swap, so the row bindings triggered by these notifications
        // read the new list.
        result.dispatchUpdatesTo(this);
        // Only the comments ad consumer is filled here, not all consumers.
        if (this.commentsAdConsumer != null) {
            adAdapterDelegate.fillAds(context, commentsAdConsumer, models);
        }
    }

    /**
     * Appends a single BottomItemViewHeaderModel at the end if none exists; later calls return at
     * once.
     */
    private void maybeAddCommentCount() {
        int position = AdapterUtils.indexOfClass(models, BottomItemViewHeaderModel.class);
        if (position != -1) {
            return;
        }
        BottomItemViewHeaderModel header = new BottomItemViewHeaderModel(context, new TextProvider() {
            @Override
            public CharSequence provide() {
                // The provider runs at bind time, so notifyCommentCountChanged re-reads the
                // current count without rebuilding the header.
                if (item != null && cluster != null) {
                    CommentsManager commentsManager = CommentsManager.getInstance(context);
                    // count comes from the latest comment stats of the cluster, not from the fetched comments
                    LatestComment latestComment = commentsManager.getLatestComment(cluster.clusterID);
                    // No stats for the cluster shows as 0 comments.
                    int commentCount = latestComment != null ? latestComment.getMaxCommentsInCluster() : 0;
                    if (CommentsManager.isEnabled()) {
                        boolean someCommentsBlocked = commentsManager.hasAnyFilteredComments(
                                Comment.TYPE_ARTICLE, cluster.clusterID, commentCount);
                        return getCommentCountText(commentCount, someCommentsBlocked);
                    }
                    // When comments are disabled the header shows an empty string rather than
                    // being removed.
                    return "";
                } else {
                    LogUtils.LOGW(TAG, "Cluster/item is null!");
                    return "";
                }
            }
        });
        models.add((RecyclerViewModel) header);
        this.notifyItemInserted(models.size() - 1);
    }

    /**
     * Inserts the item body right after the header: either a preview text row or the transformed
     * full-content rows, then the metadata row, then the tags row; null data is ignored and flags
     * stay unchanged.
     */
    public void setItemData(ItemMetadata itemData) {
        if (itemData == null) {
            return;
        }
        itemMetadata = itemData;
        fetchedMetadata = true;
        List<RecyclerViewModel<?, RecyclerView.ViewHolder>> list = new ArrayList<>();
        // The rows go at headerIndex + 1, so with the header at 0 they fill positions 1, 2, 3
        // onward ahead of any comment rows.
        int headerIndex = AdapterUtils.indexOfClass(models, ItemViewHeaderModel.class, 0);

        ItemViewTagsModel tagsModel = new ItemViewTagsModel(context, item, this);
        ItemMetadataModel metadataModel = new ItemMetadataModel(context, item,
                optionListener, new OptionalModelProvider<ItemMetadata>() {
            @Override
            public ItemMetadata provide() {
                return itemData;
            }
        });

        // Without full-content items only the preview text is shown, so the list gets one content
        // row.
        if (itemData.fullContentItems == null || itemData.fullContentItems.isEmpty()) {
            SimplePreviewTextModel previewTextModel = new SimplePreviewTextModel(context, new TextProvider() {
                @Override
                public CharSequence provide() {
                    // For sources containing "Sun", text over 250 characters is cut to its first
                    // 250 and followed by a pointer to the website; shorter text is shown whole.
                    if (item.getAssociatedSource().contains("Sun")) {
                        if (itemData.previewText.length() > 250) {
                            return itemData.previewText.substring(0, 250) + ".... \n \ncontinue reading on below website...";
                        } else {
                            return itemData.previewText;
                        }
                    } else {
                        return itemData.previewText;
                    }
                }
            });
            list.add(previewTextModel);
        } else {
            List<RecyclerViewModel<?, RecyclerView.ViewHolder>> fullContentModels = transformer.transform(itemData.fullContentItems, item);
            list.addAll(fullContentModels);
            // The full-content ad consumer gets the header index and the raw items, alongside the
            // rows built from them.
            fullContentAdConsumer.onFullContentReceived(headerIndex, itemData.fullContentItems);
        }

        list.add((RecyclerViewModel) metadataModel);
        list.add(tagsModel);

        this.models.addAll(headerIndex + 1, list);
        this.notifyItemRangeInserted(headerIndex + 1, list.size());
        // Ads are refilled once for the whole insert, then one item-view ad opportunity is armed
        // for onViewAttachedToWindow.
        fillAds();
        reportItemViewAdOpportunity = true;

    }

    /**
     * Item text size has changed
     */
    public void onTextSizeChanged(int textSize) {
        // Rebinds every row before the metadata row, which covers the header and the content rows;
        // if there is no metadata row the index is -1, and Math.max keeps at least the header. For
        // example, metadata at 4 rebinds rows 0 to 3.
        notifyItemRangeChanged(0, Math.max(1, AdapterUtils.indexOfClass(models, ItemMetadataModel.class)));
    }

    /**
     * Returns CommentModel positions in ascending order; setComments relies on this order for its
     * backward removal.
     */
    private List<Integer> getCommentPositions() {
        List<Integer> positions = new ArrayList<>();
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if ((RecyclerViewModel) model instanceof CommentModel) {
                int index = models.indexOf(model);
                if (index != -1) {
                    positions.add(index);
                }
            }
        }
        return positions;
    }

    public void setProgressBarVisibility(int visibility) {
        AdapterUtils.indexOfClass(models, SimplePreviewTextModel.class, 0);
    }

    /**
     * Position of the first comment row with the given id, or -1 when no such comment is loaded.
     */
    public int getCommentIndex(long id) {
        int index = -1;
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if (model.getModel() instanceof Comment) {
                if (((Comment) model.getModel()).getId() == id) {
                    index = models.indexOf(model);
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Call when the adapter is discarded so the anonymous observer, which refers back to this
     * adapter, stops receiving callbacks.
     */
    public void unregisterObserver() {
        unregisterAdapterDataObserver(observer);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // A holder being attached while its adapter position is still unresolved is skipped.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerViewModel recyclerViewModel = models.get(position);
        if (recyclerViewModel instanceof NativeAdModel) {
            NativeAdItem ad = ((NativeAdModel) recyclerViewModel).getModel();
            // Nothing is reported before the user has scrolled.
            if (ad != null && hasScrolled) {
                // The item-view ad reports once per setItemData, only while its consumer is
                // visible; clearing the flag stops repeats when the row scrolls back into view.
                if (ad.getAdType() == ConfigFetcher.ITEM_VIEW &&
                        reportItemViewAdOpportunity && detailedAdConsumer.isVisible()) {
                    ad.reportImpressionOpportunityEvent();
                    reportItemViewAdOpportunity = false;
                }
                // A comments ad reports again only when it appears at a different position than
                // the last one reported.
                if (ad.getAdType() == ConfigFetcher.COMMENTS && position != lastCommentAdPosition &&
                        commentsAdConsumer.isVisible()) {
                    ad.reportImpressionOpportunityEvent();
                    lastCommentAdPosition = position;
                }
                // Full-content ads report on every attach while their consumer exists and is
                // visible; no de-duplication is applied.
                if (ad.getAdType() == ConfigFetcher.FULL_CONTENT && fullContentAdConsumer != null && fullContentAdConsumer.isVisible()) {
                    ad.reportImpressionOpportunityEvent();

                }
            }
        }
    }

    @Override
    public void onAdConsumed(List<NativeAd> ads) {
        // The delegate returns the positions it changed; an ad at position 1, just below the
        // header, can push the visible content down.
        List<Integer> positions = adAdapterDelegate.onAdConsumed(ads, models);
        if (positions.contains(1) &&
                keepScrollPositionAfterAdLoad) {
            // Scrolling to the last visible position keeps the reader's place after the insertion
            // above it.
            int index = layoutManager.findLastVisibleItemPosition();
            recyclerView.scrollToPosition(index);
        }
    }

    @Override
    public List<RecyclerViewModel> getAdModels(int type) {
        return adAdapterDelegate.getAdModels(type, models);
    }

    @Override
    public void fillAds() {
        // The flag is cleared before filling, so insert or remove notifications raised while
        // filling find it false and do not start a nested fill.
        adPositionsChanged = false;
        // Consumers are filled in getConsumers order: detailed, then comments, then full content.
        for (AdConsumerV2 consumer : getConsumers()) {
            // With no rows there is nothing to place ads against, so every consumer is skipped.
            if (models.isEmpty()) {
                continue;
            }
            adAdapterDelegate.fillAds(context, consumer, models);
        }
    }

    public void setHasScrolled(boolean hasScrolled) {
        this.hasScrolled = hasScrolled;
    }

    @Override
    public List<AdConsumerV2> getConsumers() {
        return Arrays.asList(detailedAdConsumer, commentsAdConsumer, fullContentAdConsumer);
    }

    @Override
    public void setModels(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        this.models = models;
    }

    /**
     * Inserts at the index AdapterUtils picks for the model's class and placement, or appends when
     * it returns -1, and returns the index used.
     */
    public int addModel(RecyclerViewModel viewModel, int placement) {
        int insertIndex = AdapterUtils.indexOfModelClass(models, viewModel.getModel().getClass(), placement);
        if (insertIndex == -1) {
            insertIndex = models.size();
        }
        // Set before notifying so the observer's onItemRangeInserted refills ads for the shifted
        // positions.
        adPositionsChanged = true;
        models.add(insertIndex, viewModel);
        this.notifyItemInserted(insertIndex);
        return insertIndex;
    }

    public void notifyCommentCountChanged() {
        // update count
        int indexOfBottomItemHeader = AdapterUtils.indexOfClass(models, BottomItemViewHeaderModel.class, 0);
        if (indexOfBottomItemHeader == -1) {
            return;
        }
        // Rebinding the bottom header makes its TextProvider recompute the count and blocked
        // notice.
        notifyItemChanged(indexOfBottomItemHeader);
    }

    public void onResume() {
    }

}
