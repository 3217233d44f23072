/*
 * Rows are rebuilt whole from each broadcast: setData maps every engagement to a badge or an
 * engagement model, and those models then supply the view type, create the holders through
 * NotificationRecyclerViewModel and bind themselves. The receiver is registered only while the
 * RecyclerView is attached to a window, driven by the attach listener added in
 * onAttachedToRecyclerView. The receiverRegistered flag keeps registering and unregistering
 * paired. Detaching the adapter from its list removes the listener and unregisters the receiver.
 */
package com.elnovik.viewadapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.strings.DefaultStringsHelper;
import com.elnovik.utilities.strings.IStringHelper;
import com.elnovik.viewadapters.v2.recyclermodels.BadgeNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.EngagementNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.NotificationRecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The user profile's notifications: one row per engagement, a badge row for badge events. The
 * rows come from the profile data the profile screen sends with the "EVENT_UP_DATA" broadcast
 * ("bundle_up" and "bundle_engagements"), which the adapter listens to while its list is on
 * screen.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    private final IStringHelper stringsHelper;
    private final List<NotificationRecyclerViewModel> models = new ArrayList<>();
    /**
     * Guards both calls: unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UserProfile userProfile = intent.getParcelableExtra("bundle_up");
            // A broadcast with no profile or no engagements extra is ignored and the current rows
            // stay; an engagements extra that holds null still clears the list through setData.
            if (userProfile == null || !intent.hasExtra("bundle_engagements")) {
                return;
            }
            ArrayList<UserEngagement> engagements = intent.getParcelableArrayListExtra("bundle_engagements");
            setData(userProfile, engagements);
        }
    };

    public NotificationsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.stringsHelper = DefaultStringsHelper.create(context);
    }

    private void setData(UserProfile userProfile, List<UserEngagement> engagements) {
        // Rows are replaced, not merged: a broadcast with 3 engagements after one with 5 leaves 3
        // rows.
        models.clear();
        if (engagements != null) {
            for (UserEngagement engagement : engagements) {
                // Null entries are skipped, so there can be fewer rows than engagements.
                if (engagement == null) {
                    continue;
                }
                String type = engagement.getEngagementType();
                // The constants are on the left, so a null type goes to an engagement row; only
                // the badge rows also get the profile.
                if (UserEngagement.TYPE_OBTAINED_BADGE.equals(type)
                        || UserEngagement.TYPE_DUSTY_BADGE.equals(type)
                        || UserEngagement.TYPE_CLEANED_AGAIN_BADGE.equals(type)) {
                    models.add(new BadgeNotificationModel(context, engagement, stringsHelper, userProfile));
                } else {
                    models.add(new EngagementNotificationModel(context, engagement, stringsHelper));
                }
            }
        }
        // The whole list is redrawn, since any row may have changed.
        notifyDataSetChanged();
    }

    private final View.OnAttachStateChangeListener attachListener =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    registerReceiver();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    unregisterReceiver();
                }
            };

    private void registerReceiver() {
        if (!receiverRegistered) {
            // Not exported, so only broadcasts sent from within the app reach it.
            ContextCompat.registerReceiver(context, receiver, new IntentFilter("EVENT_UP_DATA"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Follows later attaches and detaches of the list's window, so listening stops while the
        // list is off screen and resumes when it returns.
        recyclerView.addOnAttachStateChangeListener(attachListener);
        // the list is usually set up before its view is attached; a list already on screen
        // listens at once
        if (recyclerView.isAttachedToWindow()) {
            registerReceiver();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnAttachStateChangeListener(attachListener);
        // Removing the listener alone would leave the receiver registered if the list is still on
        // screen.
        unregisterReceiver();
    }

    @Override
    public int getItemViewType(int position) {
        // Each model decides its row type; onCreateViewHolder gets that type back and builds the
        // matching holder.
        return models.get(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return NotificationRecyclerViewModel.createViewHolder(parent, viewType, inflater);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The row's own model binds the holder created for its type.
        models.get(position).onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }
}
