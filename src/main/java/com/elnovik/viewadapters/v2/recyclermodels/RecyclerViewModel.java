/*
 * Base class for the rows of a RecyclerView list: each subclass pairs a Context with one model
 * object, reports a view type, binds its holder and answers the identity checks used for diffing.
 * The static createViewHolder maps a view type to a layout and its holder class, so its branches
 * must match what each subclass returns from getItemType. By default, two rows count as the same
 * item and the same content whenever they hold the same class of model object.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;

import java.util.List;

/**
 * T is the wrapped model type and S the holder type that onBindViewHolder receives.
 */
public abstract class RecyclerViewModel<T, S extends RecyclerView.ViewHolder> {

    protected final Context context;

    protected final T model;

    public T getModel() {
        return model;
    }

    public RecyclerViewModel(Context context, T model) {
        this.context = context;
        this.model = model;
    }

    /**
     * Uses isInstance, so the check is one-way: it passes when the other model is this model's
     * class or a subclass of it, but not the reverse. It returns false when the other row or its
     * model is null.
     */
    protected boolean isSameModelClass(RecyclerViewModel model) {
        if (model == null || model.getModel() == null) {
            return false;
        }
        return getModel().getClass().isInstance(model.getModel());
    }

    /**
     * The default treats any two rows with the same model class as the same item; subclasses
     * narrow this to ids or text.
     */
    public boolean isSameItem(RecyclerViewModel model) {
        return isSameModelClass(model);
    }

    public boolean isSameContent(RecyclerViewModel model) {
        return isSameModelClass(model);
    }

    /**
     * Checks the view types in order. ITEMVIEW_HEADER_BOTTOM and SIMPLE_TEXT inflate different
     * layouts but both get a SimpleTextModel.ViewHolder. Ad view types are passed to
     * NativeAdCarrier.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == Constants.ViewTypes.ITEMVIEW_HEADER) {
            final View view = inflater.inflate(R.layout.header_itemview, parent, false);
            holder = new ItemViewHeaderModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.COMMENT) {
            final View view = inflater.inflate(R.layout.list_item_comment, parent, false);
            holder = new CommentModel.CommentViewHolder(view);
        } else if (viewType == Constants.ViewTypes.ITEMVIEW_HEADER_BOTTOM) {
            final View view = inflater.inflate(R.layout.header_itemview_bottom, parent, false);
            holder = new SimpleTextModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.ITEMVIEW_SIMPLE_PREVIEW_TEXT) {
            final View view = inflater.inflate(R.layout.item_view_simple_preview_text, parent, false);
            holder = new SimplePreviewTextModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.ITEMVIEW_METADATA) {
            final View view = inflater.inflate(R.layout.item_view_metadata, parent, false);
            holder = new ItemMetadataModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.ITEMVIEW_TAGS) {
            final View view = inflater.inflate(R.layout.item_view_tags_layout, parent, false);
            holder = new ItemViewTagsModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.FULL_CONTENT_IMAGE) {
            final View view = inflater.inflate(R.layout.list_item_full_content_image, parent, false);
            holder = new FullContentImageModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.SIMPLE_TEXT) {
            final View view = inflater.inflate(R.layout.list_item_full_content_text, parent, false);
            holder = new SimpleTextModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.FULL_CONTENT_VIDEO) {
            final View view = inflater.inflate(R.layout.list_item_full_content_video, parent, false);
            holder = new FullContentVideoModel.ViewHolder(view);
        } else if (CommonUtilities.isAdType(viewType)) {
            holder = NativeAdCarrier.createViewHolder(inflater, parent, viewType);
        } else {
            // Unknown view types get an empty plain View wrapped in an UnknownModel holder, so the
            // adapter still receives a holder.
            return new UnknownModel.ViewHolder(new View(parent.getContext()));
        }

        return holder;
    }

    /**
     * -1 is the default id for rows that do not supply one.
     */
    public long getItemId() {
        return -1;
    }

    public abstract void onBindViewHolder(S holder, int position);

    /**
     * The payload variant ignores payloads in the base class and leaves the view as it is.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Do nothing
    }

    public abstract int getItemType();

}
