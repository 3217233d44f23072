package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

/**
 * A native ad slot of a list. Until an ad is loaded into its item, and its provider names one of
 * the ad layouts, it shows nothing (unknown view type); then it takes the provider's view type.
 */
public class NativeAdModel extends RecyclerViewModel<NativeAdItem, RecyclerView.ViewHolder> {

    public NativeAdModel(Context context, NativeAdItem item) {
        super(context, item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        model.bindView(holder, position);
    }

    @Override
    public int getItemType() {
        if (model.isLoaded()) {
            NativeAdCarrier.RealAdViewProvider provider = model.getAssignedAd().getProvider();
            int viewType = provider.getItemViewType();
            if (CommonUtilities.isAdType(viewType))
                return viewType;
        }
        return Constants.ViewTypes.UNKNOWN;
    }

    @Override
    public long getItemId() {
        return model.getId();
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        return other instanceof NativeAdModel && other.getModel() == model;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        return isSameItem(other) && other.getItemType() == getItemType();
    }
}
