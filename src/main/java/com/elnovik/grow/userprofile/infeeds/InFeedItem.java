/*
 * A grow item shown among the news feed's stories: the profile cards made from the engagement
 * API's in-feeds (next badge, total points) and the massive invite cards. The feed adapter
 * inflates getLayoutId() and hands the view to bindView(); getType() tells the kinds apart for
 * removal. A card tells GrowManager when it is first shown, and a tap on it opens the user's
 * profile unless the card does something else.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.elnovik.grow.GrowManager;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.CommonUtilities;

public abstract class InFeedItem {

    public static final int TYPE_NEXT_BADGE = 3000;
    public static final int TYPE_TOTAL_POINTS = 3001;
    public static final int TYPE_MASSIVE_INVITE_PROMOTER = 3002;
    public static final int TYPE_MASSIVE_INVITE_PROGRESS = 3003;

    protected final UserProfile userProfile;
    protected final InFeed inFeed;
    private boolean shown;

    protected InFeedItem(UserProfile userProfile, InFeed inFeed) {
        this.userProfile = userProfile;
        this.inFeed = inFeed;
    }

    /**
     * The card for an in-feed of the engagement API; null for a kind this app has no card for,
     * or a next-badge in-feed when no badge is in progress.
     */
    public static InFeedItem create(UserProfile userProfile, InFeed inFeed) {
        if (userProfile == null || inFeed == null) {
            return null;
        }
        if (InFeed.TYPE_NEXT_BADGE.equals(inFeed.type)) {
            Badge nextBadge = getNextUpdateBadge(userProfile);
            return nextBadge == null ? null : new NextBadgeInFeedItem(userProfile, inFeed, nextBadge);
        }
        if (InFeed.TYPE_TOTAL_POINTS.equals(inFeed.type)) {
            return new TotalPointInFeedItem(userProfile, inFeed);
        }
        return null;
    }

    /**
     * The badge closest to its next level among those that have one and are not dusty; null when
     * there is none.
     */
    public static Badge getNextUpdateBadge(UserProfile userProfile) {
        if (userProfile == null || userProfile.badges == null) {
            return null;
        }
        Badge next = null;
        float nextProgress = -1f;
        for (Badge badge : userProfile.badges) {
            if (badge == null || badge.dusty || !badge.canShowPoints()) {
                continue;
            }
            float progress = badge.getProgress(userProfile);
            if (progress > nextProgress) {
                next = badge;
                nextProgress = progress;
            }
        }
        return next;
    }

    public abstract int getType();

    public abstract int getLayoutId();

    public void bindView(View view) {
        final Context context = view.getContext();
        if (!shown) {
            shown = true;
            GrowManager.onItemShown(context, this);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InFeedItem.this.onClick(v.getContext());
            }
        });
    }

    protected void onClick(Context context) {
        if (context instanceof Activity) {
            context.startActivity(CommonUtilities.generateUserProfileIntent((Activity) context));
        }
    }
}
