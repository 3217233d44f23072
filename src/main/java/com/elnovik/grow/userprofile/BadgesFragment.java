/*
 * The badges tab of the user profile: each badge with its image, name and level, and how far it
 * is from its next level or that it got dusty. The header counts the dusty badges.
 */
package com.elnovik.grow.userprofile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;

public class BadgesFragment extends BaseUserProfileFragment {

    private String displayName;
    private boolean isCurrentUser;
    private TextView title;
    private ViewGroup container;
    private View emptyView;

    /**
     * Options go in the arguments Bundle so they survive fragment recreation.
     */
    public BadgesFragment newInstance(String displayName, boolean isCurrentUser) {
        BadgesFragment fragment = new BadgesFragment();
        Bundle args = new Bundle();
        args.putString("displayName", displayName);
        args.putBoolean("isCurrentUser", isCurrentUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments displayName stays null and isCurrentUser false.
        if (getArguments() != null) {
            displayName = getArguments().getString("displayName");
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_porfile_badges, parent, false);
        title = rootView.findViewById(R.id.title);
        container = rootView.findViewById(R.id.container);
        emptyView = rootView.findViewById(R.id.empty_view);
        return rootView;
    }

    /**
     * Rebuilds all rows on every call; clearing the container first keeps repeated calls from
     * stacking duplicates. userProfile comes from the base fragment.
     */
    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();
        container.removeAllViews();
        if (userProfile == null || userProfile.badges == null || userProfile.badges.isEmpty()) {
            title.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        Context context = getContext();
        // The owner is the localized "your" string for the current user, otherwise the display
        // name.
        String owner = isCurrentUser ? getString(R.string.your) : displayName;
        int owned = 0;
        int dusty = 0;
        LayoutInflater inflater = LayoutInflater.from(context);
        UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
        for (Badge badge : userProfile.badges) {
            // Badges with no type get no row and are not counted.
            if (badge == null || badge.badgeType == null) {
                continue;
            }
            // Only badges with a level above 0 count as owned, and dusty is counted among owned
            // badges only.
            if (badge.ownedLevel > 0) {
                owned++;
                if (badge.dusty) {
                    dusty++;
                }
            }
            View row = inflater.inflate(R.layout.badge_view, container, false);
            ((TextView) row.findViewById(R.id.badge_text1)).setText(userProfileManager.getBadgeNameAndLevel(badge));
            ((TextView) row.findViewById(R.id.badge_text2)).setText(getBadgeState(badge));
            // Each row gets its own CreateBadgeTask on the shared thread pool, so badge images
            // load concurrently while rows are added at once.
            CreateBadgeTask task = new CreateBadgeTask();
            task.init((ImageView) row.findViewById(R.id.badge_image), userProfile, badge);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            container.addView(row);
        }
        // Example: 4 owned and 0 dusty uses the plain title with 4; 4 and 4 uses the all-dusty
        // title; 4 and 1 uses the dusty title with 1. No owned badges also falls into the first
        // branch.
        if (dusty == 0) {
            title.setText(getString(R.string.badges_fragment_title, owner, owned));
        } else if (dusty == owned) {
            title.setText(getString(R.string.badges_fragment_title_dusty_all, owner, dusty));
        } else {
            title.setText(getString(R.string.badges_fragment_title_dusty, owner, dusty));
        }
    }

    /**
     * Dusty is checked before points. Within dusty, superfan comes before level: level 3 is gold,
     * level 2 silver, and any other level bronze.
     */
    private String getBadgeState(Badge badge) {
        if (badge.dusty) {
            if (badge.isSuperFan()) {
                return getString(R.string.badge_superfan_dusty_desc);
            } else if (badge.ownedLevel == 3) {
                return getString(R.string.badge_gold_dusty_desc);
            } else if (badge.ownedLevel == 2) {
                return getString(R.string.badge_silver_dusty_desc);
            }
            return getString(R.string.badge_bronze_dusty_desc);
        }
        if (badge.canShowPoints()) {
            // Shows the points still needed, never below 0; for example, 500 needed with 420 held
            // shows 80, and 510 held shows 0.
            return getString(R.string.next_update_in, Math.max(0, badge.nextLevelPoints - badge.points));
        }
        // Without points to show, the text only tells whether the badge was earned.
        return badge.ownedLevel > 0 ? getString(R.string.earned_badge_title) : getString(R.string.no_badges_earned);
    }
}
