/*
 * Drives a RecyclerView feed of soapbox posts and polls, optionally interleaved with native ads,
 * from a single list of view models that each bind their own holder. Poll results are fetched when
 * a poll row attaches, and the SoapboxManager listener, registered in onResume and removed in
 * onPause, refreshes the matching row by entry id. When built with an ad consumer, a data observer
 * re-runs fillAds after inserts, removals or full changes whenever adPositionsChanged is set, with
 * placement handed to AdAdapterDelegate. onDestroy unregisters that observer.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.ads.AdAdapterDelegate;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SoapboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdAdapterV2 {

    /**
     * Backing list for every row, ads included; setData and setModels replace it wholesale, so
     * removals and inserts act on whatever list the caller passed in.
     */
    private List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models;
    private SoapboxManager soapboxManager;
    private Context context;
    private LayoutInflater inflater;
    private SoapboxManager.SoapboxListener soapboxListener;

    private List<AdConsumerV2> consumers;
    /**
     * Becomes true only in the constructor that receives a consumer; otherwise fillAds returns
     * immediately.
     */
    private boolean showAds;
    private AdConsumerV2 consumer;
    private RecyclerView.AdapterDataObserver observer;
    /**
     * Position of the last ad row whose impression opportunity was reported; it starts at 0, and
     * reattaching an ad at that same position reports nothing again.
     */
    private int lastAdPosition;

    /**
     * Updated during binding only when its current value is a multiple of 5 and the bound position
     * is more than 5 away, for example 10 becomes 16 when position 16 binds.
     */
    private int lastVisiblePosition;

    /**
     * Without a consumer no observer or ad delegate is created, so the ad callbacks that use the
     * delegate need the other constructor.
     */
    public SoapboxAdapter(Context context) {
        this(context, null);
    }

    public SoapboxAdapter(Context context, AdConsumerV2 consumer) {
        super();
        this.context = context;
        soapboxManager = SoapboxManager.getInstance(context);
        inflater = LayoutInflater.from(context);
        models = new ArrayList<>();

        // Both callbacks redraw only the row holding the entry with the same id and ignore entries
        // not in the list.
        soapboxListener = new SoapboxManager.SoapboxListener() {
            @Override
            public void onPollResultReceived(SoapboxEntry entry) {
                int index = indexById(entry.getId());
                if (index != -1) {
                    notifyItemChanged(index);
                }
            }

            @Override
            public void onPollVoted(SoapboxEntry entry, boolean success) {
                int index = indexById(entry.getId());
                if (index != -1) {
                    notifyItemChanged(index);
                }
            }
        };


        if (consumer != null) {
            showAds = true;
            this.consumer = consumer;
            consumers = new ArrayList<>();
            consumers.add(consumer);

            lastVisiblePosition = -1;
            // Refills ads only when the flag is set, so ordinary changes like notifyItemChanged
            // from the poll listener do not trigger placement.
            observer = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    if (adPositionsChanged) fillAds();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    if (adPositionsChanged) fillAds();
                }

                @Override
                public void onChanged() {
                    super.onChanged();
                    if (adPositionsChanged) fillAds();
                }
            };
            registerAdapterDataObserver(observer);
            adAdapterDelegate = new AdAdapterDelegate(this);
        }
    }

    private AdAdapterDelegate adAdapterDelegate;
    /**
     * Set by setData, removeEntry and removeEntries, and cleared at the start of fillAds.
     */
    private boolean adPositionsChanged;

    /**
     * Null or empty input is ignored and the old list kept; no notify is issued here, so the
     * caller's later notifyDataSetChanged reaches the observer's onChanged, which fills ads
     * because the flag is set.
     */
    public void setData(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> posts) {
        if (posts != null && !posts.isEmpty()) {
            adPositionsChanged = true;
            models = posts;
        }
    }

    /**
     * placement is the zero-based rank among models whose payload has the same class; with posts
     * at 0, 2 and 3, placement 1 inserts at 2, before the second post, and if there are fewer
     * matches the model goes to the top.
     */
    public void addModel(RecyclerViewModel model, int placement) {
        // find the position of the nth model of the same class

        int position = indexOfModelClass(model.getModel().getClass(), placement);
        if (position != -1) {
            models.add(position, model);
            notifyItemInserted(position);
        } else {
            models.add(0, model);
            notifyItemInserted(0);
        }
    }

    private int indexOfModelClass(Class<?> clazz, int placement) {
        int index = 0;
        int position = 0;
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if (clazz.isInstance(model.getModel())) {
                if (index == placement) {
                    return position;
                }
                index++;
            }
            position++;
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types that match nothing here fall back to the post layout, which also serves the
        // zero-height rows for null models.
        if (viewType == SoapboxPostModel.TYPE_POST) {
            View view = inflater.inflate(R.layout.list_item_soapbox_post, parent, false);
            return new SoapboxPostModel.PostViewHolder(view);
        } else if (viewType == SoapboxPollModel.TYPE_POLL) {
            View view = inflater.inflate(R.layout.list_item_soapbox_poll, parent, false);
            return new SoapboxPollModel.PollViewHolder(view);
        } else if (CommonUtilities.isAdType(viewType)) {
            return NativeAdCarrier.createViewHolder(inflater, parent, viewType);
        }
        View view = inflater.inflate(R.layout.list_item_soapbox_post, parent, false);
        return new SoapboxPostModel.PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null model reports UNKNOWN and is not bound; its row is collapsed instead.
        if (getItemViewType(position) == Constants.ViewTypes.UNKNOWN) {
            bindUnknown(holder, position);
        } else {
            models.get(position).onBindViewHolder(holder, position);
        }

        if (lastVisiblePosition % 5 == 0 && consumer != null && Math.abs(lastVisiblePosition - position) > 5) {
            lastVisiblePosition = position;
        }
    }

    private void bindUnknown(RecyclerView.ViewHolder holder, int position) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params != null) {
            // Zero height hides the row while keeping its position; if the view has no layout
            // params yet, nothing is changed.
            params.height = 0;
        }
    }

    @Override
    public int getItemCount() {
        return models == null ? 0 : models.size();
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerViewModel model = models.get(position);
        // Row types come from the models themselves, so ad types must satisfy
        // CommonUtilities.isAdType to reach the ad holder branch.
        return model != null ? model.getItemType() : Constants.ViewTypes.UNKNOWN;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // During removal animations the holder may have no position, and models.get(-1) would
        // throw.
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        if (holder instanceof SoapboxPollModel.PollViewHolder) {
            SoapboxEntry entry = getSoapboxEntry(holder);
            // The result comes back through the listener's onPollResultReceived, which redraws the
            // row.
            if (soapboxManager.shouldFetchPollResults(entry)) {
                soapboxManager.getPollResult(entry);
            }
        }

        int adapterPosition = holder.getAdapterPosition();
        RecyclerViewModel model = models.get(adapterPosition);
        if (model instanceof NativeAdModel && lastAdPosition != adapterPosition) {
            ((NativeAdModel) model).getModel().reportImpressionOpportunityEvent();
            lastAdPosition = adapterPosition;
        }
    }

    private SoapboxEntry getSoapboxEntry(RecyclerView.ViewHolder holder) {
        int adapterPosition = holder.getAdapterPosition();

        // Assumes any poll holder is bound to a SoapboxEntry payload; the cast fails otherwise.
        return (SoapboxEntry) models.get(adapterPosition).getModel();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof SoapboxPollModel.PollViewHolder) {
            SoapboxPollModel.PollViewHolder pollViewHolder = (SoapboxPollModel.PollViewHolder) holder;
            // Cancelling running animations keeps them from continuing on a holder that will be
            // recycled for another poll.
            pollViewHolder.pollOptionsContainer.animate().cancel();
            pollViewHolder.pollProgressBar.animate().cancel();
        }
    }

    public void onResume() {
        soapboxManager.addListener(soapboxListener);
        // Redraws every row because manager events fired while the listener was removed were not
        // delivered.
        notifyItemRangeChanged(0, models.size());
    }

    public void filterBlocked() {
        // Drops entries that were deleted or reported, or whose author is blocked from commenting;
        // ads and other non-entry models are never tested.
        removeEntries(new Predicate<SoapboxEntry>() {
            public CommentsManager commentsManager = CommentsManager.getInstance(context);

            @Override
            public boolean apply(SoapboxEntry entry) {
                return soapboxManager.isDeleted(entry)
                        || soapboxManager.isReported(entry)
                        || commentsManager.isCommentingUserBlocked(entry.authorNetworkID);
            }
        });
    }

    public void onPause() {
        soapboxManager.removeListener(soapboxListener);
    }

    public int indexById(long id) {
        int index = 0;
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            // Only entry payloads can match, and the first row with the id wins.
            if (model.getModel() instanceof SoapboxEntry && ((SoapboxEntry) model.getModel()).getId() == id) {
                return index;
            }
            index++;
        }

        return -1;
    }

    public void removeEntry(SoapboxEntry entry) {
        int indexById = indexById(entry.getId());
        if (indexById != -1) {
            // Set before notifying so the observer's onItemRangeRemoved refills ads around the
            // gap.
            adPositionsChanged = true;
            models.remove(indexById);
            notifyItemRemoved(indexById);
        }
    }

    public void removeEntries(Predicate<SoapboxEntry> predicate) {
        Iterator<RecyclerViewModel<?, RecyclerView.ViewHolder>> iterator = models.iterator();
        List<Integer> indexes = new ArrayList<>();
        while (iterator.hasNext()) {
            RecyclerViewModel<?, RecyclerView.ViewHolder> model = iterator.next();
            if (model.getModel() instanceof SoapboxEntry) {
                if (predicate.apply((SoapboxEntry) model.getModel())) {
                    // indexOf returns the first equal model, so collecting indexes before removing
                    // keeps them valid for the sort below.
                    indexes.add(models.indexOf(model));
                }
            }
        }

        // Removing from the highest index down keeps the lower ones valid; with indexes 2 and 5,
        // removing 2 first would shift the old row 5 to 4.
        Collections.sort(indexes, Collections.reverseOrder());

        for (int index : indexes) {
            models.remove(index);
            notifyItemRemoved(index);
        }

        if (indexes.size() > 0) {
            // The flag is set only after the loop, so the per-item observer callbacks refill ads
            // mid-loop only if a refill was already pending; this explicit call then runs one
            // fill.
            adPositionsChanged = true;
            fillAds();
        }
    }

    @Override
    public void onAdConsumed(List<NativeAd> ads) {
        adAdapterDelegate.onAdConsumed(ads, models);
    }

    @Override
    public List<RecyclerViewModel> getAdModels(int type) {
        return adAdapterDelegate.getAdModels(type, models);
    }

    @Override
    public void fillAds() {
        if (!showAds) {
            return;
        }
        // Cleared before the delegate runs, so any change notifications it sends through the
        // observer do not re-enter fillAds.
        adPositionsChanged = false;
        for (AdConsumerV2 consumer : getConsumers()) {
            if (models.isEmpty()) {
                continue;
            }

            adAdapterDelegate.fillAds(context, consumer, models);
        }
    }

    @Override
    public List<AdConsumerV2> getConsumers() {
        return consumers;
    }

    @Override
    public void setModels(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        // Replaces the list without notifying or setting the ad flag; the caller handles refresh.
        this.models = models;
    }


    public void onDestroy() {
        // The observer exists only in the ad-enabled setup, so the check avoids unregistering
        // null.
        if (observer != null) {
            this.unregisterAdapterDataObserver(observer);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        LogUtils.LOGD("onFailedViewHolder " + holder.getAdapterPosition());
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public long getItemId(int position) {
        return models.get(position).getItemId();
    }

}
