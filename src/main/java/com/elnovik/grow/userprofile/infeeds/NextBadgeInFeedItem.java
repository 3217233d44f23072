/*
 * The card that shows the badge nearest to its next level and how many points it still needs.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;

/**
 * InFeedItem.create builds this card only when getNextUpdateBadge finds a badge with a next level,
 * so the card names the badge closest to its upgrade.
 */
public class NextBadgeInFeedItem extends InFeedItem {

    private final Badge badge;

    public NextBadgeInFeedItem(UserProfile userProfile, InFeed inFeed, Badge badge) {
        super(userProfile, inFeed);
        this.badge = badge;
    }

    @Override
    public int getType() {
        return TYPE_NEXT_BADGE;
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_infeed_general;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        Context context = view.getContext();
        // For the counts, the profile's own badge of the same type and subsystem comes first, as
        // in Badge.getProgress, and the stored badge is the fallback.
        Badge source = userProfile.getBadge(badge.badgeType, badge.subsystem);
        if (source == null) {
            source = badge;
        }
        // The result is clamped at zero so that a badge already at or past its threshold reads 0
        // points left. For example, nextLevelPoints 500 with points 320 gives 180, and points 520
        // gives 0.
        int pointsLeft = Math.max(0, source.nextLevelPoints - source.points);
        String badgeName = UserProfileManager.getInstance(context).getBadgeNameAndLevel(badge);
        ((TextView) view.findViewById(R.id.title)).setText(context.getString(R.string.infeed_next_upgrade_title));
        ((TextView) view.findViewById(R.id.description)).setText(
                context.getString(R.string.infeed_next_upgrade_desc, pointsLeft, badgeName));
        // The badge image is drawn off the main thread on the shared pool, and every bind starts a
        // new task.
        CreateBadgeTask task = new CreateBadgeTask();
        task.init((ImageView) view.findViewById(R.id.image), userProfile, badge);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
