/*
 * Binds a badge-related user engagement into a notification row. onBindViewHolder fills the
 * holder's container, text, badge image and timestamp from the UserEngagement model. It also wires
 * a click that marks the engagement as clicked and opens the profile screen with badges shown. The
 * row text depends on the engagement type, and the badge image is drawn by a CreateBadgeTask on
 * the thread-pool executor. setContainerBackground reads the clicked state from the same
 * UserProfileManager the click writes to, so a clicked row shows as seen the next time it is
 * bound.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.strings.IStringHelper;

public class BadgeNotificationModel
        extends NotificationRecyclerViewModel<UserEngagement, BadgeNotificationModel.BadgeEngagementViewHolder> {
    private final IStringHelper stringsHelper;
    private final UserProfileManager userProfileManager;
    private final UserProfile userProfile;

    public BadgeNotificationModel(Context context, UserEngagement model, IStringHelper stringsHelper, UserProfile userProfile) {
        super(context, model);
        this.stringsHelper = stringsHelper;
        this.userProfile = userProfile;
        userProfileManager = UserProfileManager.getInstance(context);
    }

    @Override
    public void onBindViewHolder(BadgeEngagementViewHolder holder, int position) {
        // Visibility is reset on every bind because RecyclerView reuses holders that may have been
        // hidden for another row.
        holder.container.setVisibility(View.VISIBLE);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The engagement is recorded as clicked before the profile opens, but nothing here
                // redraws the background; the seen drawable only appears after the row is bound
                // again.
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);
                // The cast needs the row's view context to be an Activity; any other context
                // throws ClassCastException on click.
                Intent intent = CommonUtilities.generateUserProfileIntent((Activity) v.getContext());
                intent.putExtra("showBadges", true);
                v.getContext().startActivity(intent);
            }
        });
        setContainerBackground(holder.container, model);
        // The Badge carries only level, type and subsystem from the engagement details, and the
        // same instance feeds both the text and the image task.
        Badge badge = new Badge();
        badge.ownedLevel = model.getDetails().ownedLevel;
        badge.badgeType = model.getDetails().badgeType;
        badge.subsystem = model.getDetails().subsystem;
        // Any engagement type other than these three literals leaves the text untouched, so a
        // recycled holder keeps the previous row's text.
        if ("BADGE-OBTAINED".equals(model.getEngagementType())) {
            holder.text.setText(stringsHelper.getBadgeObtainedString(badge));
        } else if ("BADGE-GOT-DUSTY".equals(model.getEngagementType())) {
            holder.text.setText(context.getString(R.string.badge_got_dusty));
        } else if ("BADGE-CLEAN-AGAIN".equals(model.getEngagementType())) {
            holder.text.setText(context.getString(R.string.badge_cleaned_title));
        }
        // A new task is created on every bind. THREAD_POOL_EXECUTOR lets several rows draw badges
        // in parallel instead of waiting in AsyncTask's default serial queue.
        CreateBadgeTask task = new CreateBadgeTask();
        task.init(holder.image, userProfile, badge, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        String formatedTime = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(formatedTime);
    }

    /**
     * High-priority engagements show the unseen drawable until isEngagementClicked reports them
     * clicked. Every other engagement shows the seen drawable right away.
     */
    private void setContainerBackground(View container, UserEngagement model) {
        if(UserProfileManager.isHighPriority(model)) {
            if (userProfileManager.isEngagementClicked(model)) {
                container.setBackgroundResource(R.drawable.engagement_container_seen);
            } else {
                container.setBackgroundResource(R.drawable.engagement_container_unseen);
            }
        } else {
            // if not important, just mark it seen
            container.setBackgroundResource(R.drawable.engagement_container_seen);
        }
    }

    @Override
    public int getItemType() {
        return 2;
    }

    /**
     * The four views are looked up by id once, when the holder is created.
     */
    public static class BadgeEngagementViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public ImageView image;
        public TextView text;
        public TextView metadata;

        public BadgeEngagementViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.engagement_text);
            metadata = itemView.findViewById(R.id.engagement_metadata);

        }

    }
}
