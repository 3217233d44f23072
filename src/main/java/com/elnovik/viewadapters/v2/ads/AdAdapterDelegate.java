/*
 * Keeps native ad slots inside a RecyclerView model list and fills them with ads, on behalf of the
 * adapter passed in. fillAds rebuilds the list: it takes out the ad slots of one consumer's type,
 * asks the consumer where slots belong, puts existing slots back or creates new ones, then pushes
 * the new list to the adapter through a DiffUtil diff. onAdConsumed later places newly downloaded
 * ads into unassigned slots in the current list and notifies each changed row. The adapter field
 * is shared by both paths.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdAdapterDelegate
{
    /**
     * Receives change notifications; fillAds casts it to AdAdapterV2, so any adapter used with
     * fillAds must implement that interface.
     */
    private RecyclerView.Adapter adapter;

    public AdAdapterDelegate(RecyclerView.Adapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * Each ad goes to the first unassigned slot of its type, found by models.indexOf. Example:
     * unassigned slots of type T at indices 2 and 7 and three ads of type T give [2, 7], and the
     * third ad is left unplaced. Returned indices follow the order of the ads.
     */
    public List<Integer> onAdConsumed(List<NativeAd> ads, List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models)
    {
        List<Integer> consumed = new ArrayList<>();
        List<RecyclerViewModel> availableItems;
        if (ads != null && !ads.isEmpty())
        {
            // Candidates are limited to the first ad's type, so an ad of any other type in the
            // same list never matches a slot.
            availableItems = getAdModels(ads.get(0).getType(), models);
            for (NativeAd ad : ads)
            {
                boolean foundPosition = false;
                for (RecyclerViewModel nativeViewModel : availableItems)
                {
                    // Once the ad is placed, foundPosition makes the rest of this inner loop skip,
                    // so one ad fills at most one reported slot.
                    if (!foundPosition && nativeViewModel.getModel() instanceof NativeAdItem)
                    {
                        NativeAdItem item = (NativeAdItem) nativeViewModel.getModel();
                        if (item.getAssignedAd() == null && item.getAdType() == ad.getType())
                        {
                            item.assignAd(ad);
                            int position = models.indexOf(nativeViewModel);
                            // If the slot is not in models, it keeps the ad but nothing is
                            // reported, and the search goes on, so the same ad can also be given
                            // to a later slot.
                            if (position != -1)
                            {
                                consumed.add(position);
                                adapter.notifyItemChanged(position);
                                foundPosition = true;
                            }
                        }
                    }
                }
            }
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Consumed at positions " + Arrays.toString(consumed.toArray()));
        }
        else LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "onAdConsumed with empty ads");
        return consumed;
    }

    /**
     * Keeps list order and takes only NativeAdItem models whose ad type equals type.
     */
    public ArrayList<RecyclerViewModel> getAdModels(int type, List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models)
    {
        ArrayList<RecyclerViewModel> adModels = new ArrayList<>();
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models)
        {
            if (model.getModel() instanceof NativeAdItem && ((NativeAdItem) model.getModel()).getAdType() == type)
                adModels.add(model);
        }
        return adModels;
    }

    /**
     * isLoaded is false both when no ad is assigned and when the assigned ad or its provider is
     * not ready, so both kinds of slot are returned.
     */
    public ArrayList<RecyclerViewModel> getEmptyAdModels(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models)
    {
        ArrayList<RecyclerViewModel> adModels = new ArrayList<>();
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models)
        {
            if (model.getModel() instanceof NativeAdItem)
            {
                NativeAdItem item = (NativeAdItem) model.getModel();
                if (item != null && !item.isLoaded())
                    adModels.add(model);
            }
        }
        return adModels;
    }

    /**
     * Example: models [A, ad1, B, C] with ad1 of the consumer's type become [A, B, C]; if
     * getPositions returns [1, 3], ad1 is reused at 1 giving [A, ad1, B, C], then a new slot at 3
     * gives [A, ad1, B, new, C].
     */
    public void fillAds(Context context, AdConsumerV2 adConsumer, List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models)
    {
        List<RecyclerViewModel<?, RecyclerView.ViewHolder>> newModels = new ArrayList<>(models);
        List<RecyclerViewModel> emptyAdModels = getAdModels(adConsumer.getAdType(), newModels);
        List<NativeAd> assignedAds = adConsumer.getNativeAds();
        int adIterator = 0;

        // Removing every slot of this type first means getPositions sees only the other rows, and
        // each slot is put back where the consumer says.
        for (RecyclerViewModel viewModel : emptyAdModels)
        {
            int oldIndex = newModels.indexOf(viewModel);
            newModels.remove(oldIndex);
        }
        List<Integer> freeIndices;
        // On any exception no indices are used, so the slots removed above are not put back.
        try { freeIndices = new ArrayList<>(adConsumer.getPositions(newModels, emptyAdModels));}
        catch (Exception e) { freeIndices = new ArrayList<>(); }

        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Filling ads in positions " + Arrays.toString(freeIndices.toArray()));
        // Each pass removes the head index, so the loop ends after one pass per index; each insert
        // shifts later rows, so indices act on the list as already grown.
        while (!freeIndices.isEmpty())
        {
            int freeIndex = freeIndices.get(0);
            if (!emptyAdModels.isEmpty())
            {
                // Reuse views in recycler view
                RecyclerViewModel itemViewModel = emptyAdModels.get(0);
                // An index equal to the size appends; a larger one only logs, and this slot is
                // dropped from the new list.
                if (freeIndex <= newModels.size())
                    newModels.add(freeIndex, itemViewModel);
                else LogUtils.LOGW(LogUtils.TAG_MONETIZATION, "Wrong ad position");

                freeIndices.remove(0);
                emptyAdModels.remove(itemViewModel);
            }
            else
            {
                // Create new native ad items and ad views
                NativeAdItem item = new NativeAdItem(adConsumer.getAdManager(), freeIndex, adConsumer.getAdType());
                RecyclerViewModel<NativeAdItem, RecyclerView.ViewHolder> itemViewModel = new NativeAdModel(context, item);
                // Ads are taken in order; a null or unloaded ad still uses up its turn, and a new
                // slot stays empty once the consumer's ads run out.
                if (adIterator < assignedAds.size())
                {
                    NativeAd ad = assignedAds.get(adIterator);
                    if (ad != null && ad.isLoaded())
                        item.assignAd(ad);
                    adIterator++;
                }

                if (freeIndex <= newModels.size())
                    newModels.add(freeIndex, itemViewModel);
                else LogUtils.LOGW(LogUtils.TAG_MONETIZATION, "Wrong ad position");
                freeIndices.remove(0);
            }
        }
        // Compares the caller's original list with the rebuilt one through isSameItem and
        // isSameContent so only the inserted, moved or removed rows are animated.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback()
        {
            @Override
            public int getOldListSize()
            {
                return models.size();
            }

            @Override
            public int getNewListSize()
            {
                return newModels.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
            {
                RecyclerViewModel<?, RecyclerView.ViewHolder> oldItem = models.get(oldItemPosition);
                RecyclerViewModel<?, RecyclerView.ViewHolder> newItem = newModels.get(newItemPosition);
                return oldItem.isSameItem(newItem);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
            {
                RecyclerViewModel<?, RecyclerView.ViewHolder> oldItem = models.get(oldItemPosition);
                RecyclerViewModel<?, RecyclerView.ViewHolder> newItem = newModels.get(newItemPosition);
                return oldItem.isSameContent(newItem);
            }
        });
        ((AdAdapterV2) adapter).setModels(newModels);
        diffResult.dispatchUpdatesTo(adapter);
        // The consumer is told to fill only after the slots are part of the adapter's list.
        adConsumer.fill();
    }
}
