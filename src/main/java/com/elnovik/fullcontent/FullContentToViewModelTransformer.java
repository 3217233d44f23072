package com.elnovik.fullcontent;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentImageModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;
import com.elnovik.viewadapters.v2.recyclermodels.UnknownModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the parts of an item's full content into the item view's list models, one model per
 * part and in the same order, so a part's index is also its offset in the list (the full-content
 * ad positions rely on that). Parts of an unknown type keep their place with an empty model.
 */
public class FullContentToViewModelTransformer {

    private final Context context;
    private final ImageLoader imageLoader;

    public FullContentToViewModelTransformer(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @SuppressWarnings("unchecked")
    public List<RecyclerViewModel<?, RecyclerView.ViewHolder>> transform(List<FullContentItem> items, RelatedItems item) {
        List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models = new ArrayList<>();
        if (items == null) {
            return models;
        }
        for (final FullContentItem contentItem : items) {
            RecyclerViewModel model;
            if (contentItem == null) {
                model = new UnknownModel(context, null);
            } else if (contentItem.getType() == FullContentItem.TYPE_TEXT) {
                model = new SimpleTextModel(context, new TextProvider() {
                    @Override
                    public CharSequence provide() {
                        return contentItem.getText() == null ? "" : contentItem.getText();
                    }
                });
            } else if (contentItem.getType() == FullContentItem.TYPE_IMAGE && contentItem.getUrl() != null) {
                model = new FullContentImageModel(context, imageLoader, contentItem.getUrl(),
                        item != null ? item.getTitle() : null);
            } else if (contentItem.getType() == FullContentItem.TYPE_VIDEO && contentItem.getUrl() != null) {
                model = new FullContentVideoModel(context, contentItem.getUrl());
            } else {
                model = new UnknownModel(context, contentItem);
            }
            models.add(model);
        }
        return models;
    }
}
