/*
 * Backs a RecyclerView that shows one soapbox entry (post or poll) followed by its comments, with
 * native ads placed among them by an AdAdapterDelegate. A single list of RecyclerViewModel items
 * holds every row; each model supplies its view type, binding and item id, while
 * onCreateViewHolder maps view types to layouts. Mutating methods set adPositionsChanged before
 * notifying, and the data observer registered in the constructor then calls fillAds on an insert
 * or removal so both ad consumers re-place their ads. onDestroy must be called to unregister that
 * observer.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.AdapterUtils;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.ads.AdAdapterDelegate;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The overridden ad methods form the AdAdapterV2 side used together with the AdAdapterDelegate,
 * which is built with this adapter.
 */
public class DetailedSoapboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdAdapterV2 {

    private final DetailedAdConsumerV2 detailedAdConsumer;
    private final CommentsAdConsumerV2 commentsAdConsumer;
    private final RecyclerView recyclerView;
    /**
     * Cast once at construction, so the RecyclerView must already have a LinearLayoutManager set;
     * it is used only to find the last visible row after ads load.
     */
    private final LinearLayoutManager layoutManager;
    private final CommentsManager commentsManager;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list behind every position; setData and setModels adopt the caller's list by reference
     * rather than copying it.
     */
    private List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models;
    private RecyclerView.AdapterDataObserver observer;
    /**
     * Dirty flag meaning ad slots must be recomputed; fillAds clears it, and the observer acts
     * only while it is true.
     */
    private boolean adPositionsChanged;
    private AdAdapterDelegate adAdapterDelegate;
    /**
     * Position of the ad row whose impression opportunity was reported last; starts at 0.
     */
    private int lastAdPosition;
    private boolean keepScrollPositionAfterAdLoad;
    private boolean hasScrolled;
    private SoapboxManager soapboxManager;

    public DetailedSoapboxAdapter(Context context, RecyclerView recyclerView, boolean keepScrollPositionAfterAdLoad,
                                  DetailedAdConsumerV2 detailedAdConsumer, CommentsAdConsumerV2 commentsAdConsumer) {
        this.context = context;
        this.soapboxManager = SoapboxManager.getInstance(context);
        this.commentsManager = CommentsManager.getInstance(context);
        this.detailedAdConsumer = detailedAdConsumer;
        this.commentsAdConsumer = commentsAdConsumer;
        this.keepScrollPositionAfterAdLoad = keepScrollPositionAfterAdLoad;
        this.recyclerView = recyclerView;
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.inflater = LayoutInflater.from(context);
        this.models = new ArrayList<>();
        this.adAdapterDelegate = new AdAdapterDelegate(this);
        // Only inserts and removals trigger refills; item changes and notifyDataSetChanged (as in
        // setData) leave ads as they are.
        observer = new RecyclerView.AdapterDataObserver() {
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
        // Registered for the adapter's lifetime; pair with onDestroy.
        registerAdapterDataObserver(observer);
    }

    public void setData(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        // Null or empty input is ignored and the current rows stay in place.
        if (models == null || models.isEmpty()) {
            return;
        }
        this.models = models;
        notifyDataSetChanged();
    }

    public void setMainEntry(RecyclerViewModel<SoapboxEntry, RecyclerView.ViewHolder> model) {
        // The flag is set before notifying so the insert below refills ads through the observer; a
        // plain item change does not trigger it, so the flag stays set until the next insert or
        // removal.
        adPositionsChanged = true;
        if (getSoapboxEntryPosition() != -1) {
            LogUtils.LOGD("setting main entry");
            // Index 0 is replaced rather than the index that was found, so the entry is expected
            // to sit first.
            models.set(0, model);
            notifyItemChanged(0);
        } else {
            LogUtils.LOGD("adding main entry");
            models.add(0, model);
            notifyItemInserted(0);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SoapboxPostModel.TYPE_POST) {
            View v = inflater.inflate(R.layout.list_item_soapbox_post, parent, false);
            return new SoapboxPostModel.PostViewHolder(v);
        } else if (viewType == SoapboxPollModel.TYPE_POLL) {
            View v = inflater.inflate(R.layout.list_item_soapbox_poll, parent, false);
            return new SoapboxPollModel.PollViewHolder(v);
        } else if (viewType == Constants.ViewTypes.COMMENT) {
            View v = inflater.inflate(R.layout.list_item_comment, parent, false);
            return new CommentModel.CommentViewHolder(v);
        } else if (CommonUtilities.isAdType(viewType)) {
            return NativeAdCarrier.createViewHolder(inflater, parent, viewType);
        } else {
            View v = inflater.inflate(R.layout.list_item_empty, parent, false);
            return new SoapboxPostModel.PostViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null model yields the UNKNOWN type, and its row is collapsed instead of bound.
        if (getItemViewType(position) == Constants.ViewTypes.UNKNOWN) {
            bindUnknown(holder, position);
            return;
        }
        // Comment rows report their position to the comments ad consumer before being bound.
        if ((RecyclerViewModel) models.get(position) instanceof CommentModel) {
            commentsAdConsumer.onCommentBind(position);
        }
        models.get(position).onBindViewHolder(holder, position);
    }

    private void bindUnknown(RecyclerView.ViewHolder holder, int position) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // A height of 0 hides the row; this assumes the holder's layout params are
        // RecyclerView.LayoutParams.
        lp.height = 0;
    }

    @Override
    public int getItemCount() {
        return models == null ? 0 : models.size();
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerViewModel model = models.get(position);
        if (model != null) {
            return model.getItemType();
        }
        return Constants.ViewTypes.UNKNOWN;
    }

    /**
     * Replaces every comment row: old comments are removed, then the new list is appended after
     * whatever rows remain, ads included.
     */
    public void addComments(List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> list) {
        LogUtils.LOGD("removing old comments");
        final List<Integer> commentPositions = getCommentPositions();
        // Removing from the highest index down keeps the pending indexes valid; comments at 1, 2
        // and 3 are removed as 3, 2, then 1.
        for (int i = commentPositions.size() - 1; i >= 0; i--) {
            int position = commentPositions.get(i);
            models.remove(position);
            notifyItemRemoved(position);
        }

        LogUtils.LOGD("setting comments");
        // Set after the removals, so those refill ads only if the flag was already set, while the
        // insert below always does; with an empty list the flag stays set.
        adPositionsChanged = true;
        if (list.size() > 0) {
            int start = models.size();
            models.addAll(start, list);
            notifyItemRangeInserted(start, list.size());
            // The entry row at position 0 is redrawn as well once the comments change.
            notifyItemChanged(0);
        }
    }

    /**
     * Positions come out in ascending list order, which the descending loop in addComments relies
     * on; indexOf finds the first element equal to each model.
     */
    private List<Integer> getCommentPositions() {
        List<Integer> positions = new ArrayList<>();
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if ((RecyclerViewModel) model instanceof CommentModel) {
                int position = models.indexOf(model);
                if (position != -1) {
                    positions.add(position);
                }
            }
        }
        return positions;
    }

    /**
     * Inserts at the index AdapterUtils.indexOfModelClass finds for the payload's class and
     * placement, or appends when it returns -1; returns the position used.
     */
    public int addModel(RecyclerViewModel model, int placement) {
        int position = indexOfModelClass(model.getModel().getClass(), placement);
        if (position == -1) {
            position = models.size();
        }
        adPositionsChanged = true;
        models.add(position, model);
        notifyItemInserted(position);

        return position;
    }

    private int indexOfModelClass(Class<?> modelClass, int placement) {
        return AdapterUtils.indexOfModelClass(models, modelClass, placement);
    }

    public int getCommentIndex(Comment comment) {
        return getCommentIndex(comment.getId());
    }

    /**
     * Linear scan by id over payloads that are Comments; returns the first match or -1.
     */
    public int getCommentIndex(long id) {
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if (model.getModel() instanceof Comment && ((Comment) model.getModel()).getId() == id) {
                return models.indexOf(model);
            }
        }
        return -1;
    }

    public void removeAtIndex(int position) {
        // Flag first, so the removal notification refills ads through the observer.
        adPositionsChanged = true;
        models.remove(position);
        notifyItemRemoved(position);
    }

    public int getFirstCommentPosition() {
        // Both lookups return -1 when no such payload is present, which setMainEntry uses to
        // choose between insert and replace.
        return indexOfModelClass(Comment.class, 0);
    }

    public int getSoapboxEntryPosition() {
        return indexOfModelClass(SoapboxEntry.class, 0);
    }

    @Override
    public void onAdConsumed(List<NativeAd> ads) {
        // The scroll is kept only when the delegate's result contains 1 and the adapter was built
        // with keepScrollPositionAfterAdLoad; scrolling to the last visible row holds the viewport
        // in place.
        if (adAdapterDelegate.onAdConsumed(ads, models).contains(1)) {
            if (keepScrollPositionAfterAdLoad) {
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                recyclerView.scrollToPosition(lastVisiblePosition);
            }
        }
    }

    @Override
    public List<RecyclerViewModel> getAdModels(int type) {
        return adAdapterDelegate.getAdModels(type, models);
    }

    @Override
    public void fillAds() {
        // Clearing the flag first means any insert or removal notified while ads are placed does
        // not re-enter fillAds through the observer.
        adPositionsChanged = false;
        for (AdConsumerV2 consumer : getConsumers()) {
            // With no rows, every consumer is skipped.
            if (models.isEmpty()) {
                continue;
            }
            adAdapterDelegate.fillAds(context, consumer, models);
        }
    }

    @Override
    public List<AdConsumerV2> getConsumers() {
        // Fixed order: the detailed consumer is filled before the comments consumer.
        return Arrays.asList(detailedAdConsumer, commentsAdConsumer);
    }

    @Override
    public void setModels(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        // Swaps the list without any notification; the caller must notify the change.
        this.models = models;
    }

    public void onDestroy() {
        unregisterAdapterDataObserver(observer);
    }

    public RecyclerViewModel getModelAt(int position) {
        return models.get(position);
    }

    public int removeEntries(Predicate<Comment> filter) {
        Iterator<RecyclerViewModel<?, RecyclerView.ViewHolder>> iter = models.iterator();
        List<Integer> indexes = new ArrayList<>();
        while (iter.hasNext()) {
            RecyclerViewModel<?, RecyclerView.ViewHolder> model = iter.next();
            // Only CommentModel rows are tested, and the filter receives their Comment payload.
            if ((RecyclerViewModel) model instanceof CommentModel && filter.apply((Comment) model.getModel())) {
                indexes.add(models.indexOf(model));
            }
        }
        // Descending order keeps earlier indexes valid: matches at 2 and 5 are removed as 5, then
        // 2.
        Collections.sort(indexes, Collections.reverseOrder());
        for (int index : indexes) {
            models.remove(index);
            notifyItemRemoved(index);
        }
        // Ads are refilled once, directly, and only when something was removed; the return value
        // is the number of rows removed.
        if (!indexes.isEmpty()) {
            adPositionsChanged = true;
            fillAds();
        }
        return indexes.size();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // NO_POSITION occurs for a holder without a current adapter position, so nothing is
        // reported.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerViewModel<?, RecyclerView.ViewHolder> model = models.get(position);
        if (model instanceof NativeAdModel) {
            // Repeats are suppressed only for the same position twice in a row: with ads at 3 and
            // 9, attaching 3, 3, 9, 3 reports at 3, 9 and 3.
            if (lastAdPosition != position) {
                ((NativeAdModel)model).getModel().reportImpressionOpportunityEvent();
                lastAdPosition = position;
            }
        }
    }

    public void setHasScrolled(boolean hasScrolled) {
        this.hasScrolled = hasScrolled;
    }

    public void onUserBlocked(String nspId) {
        List<Comment> comments = getAllComments();
        final List<Comment> blockedComments = new ArrayList<>();
        for (Comment comment : comments) {
            // Every comment by that network ID contributes whatever Comment.flatten returns, so
            // all those comments are removed by id below.
            if (comment.getAuthorNetworkID().equals(nspId)) {
                blockedComments.addAll(comment.flatten());
            }
        }
        // Each candidate is matched by id against the whole blocked list, a nested linear scan.
        removeEntries(new Predicate<Comment>() {
            @Override
            public boolean apply(Comment comment) {
                for (Comment blockedComment : blockedComments) {
                    if (comment.getId() == blockedComment.getId()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private List<Comment> getAllComments() {
        List<Comment> comments = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            // Collects by payload type, so any model whose payload is a Comment counts, not only
            // CommentModel rows.
            if (model.getModel() instanceof Comment) {
                comments.add((Comment) model.getModel());
            }
        }
        return comments;
    }

    @Override
    public long getItemId(int position) {
       return models.get(position).getItemId();
    }
}
