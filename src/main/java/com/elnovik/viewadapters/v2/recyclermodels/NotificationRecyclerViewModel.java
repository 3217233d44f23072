/*
 * Gives the notification row models one static factory that turns a view type into an inflated
 * holder, with an empty fallback for any other type.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;

/**
 * A row of the user profile's notifications list: an engagement (type 1) or a badge event
 * (type 2).
 */
public abstract class NotificationRecyclerViewModel<T, S extends RecyclerView.ViewHolder> extends RecyclerViewModel<T, S> {

    public NotificationRecyclerViewModel(Context context, T model) {
        super(context, model);
    }

    /**
     * Static so the adapter can create holders knowing only the view type, before any model
     * instance exists.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
        if (viewType == 2) {
            View view = inflater.inflate(R.layout.list_item_engagement_badge, parent, false);
            return new BadgeNotificationModel.BadgeEngagementViewHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.list_item_engagement, parent, false);
            return new EngagementNotificationModel.EngagementViewHolder(view);
        }
        // Any other type gets a bare View inside an UnknownModel holder, whose 0×0 layout params
        // keep it from taking room, rather than failing.
        return new UnknownModel.ViewHolder(new View(parent.getContext()));
    }
}
