/*
 * The reputation tab of the user profile: the user's points, and the points gathered toward each
 * badge.
 */
package com.elnovik.grow.userprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.social.UserProfileManager;

/**
 * Fills the reputation tab from the profile that BaseUserProfileFragment hands over, either from
 * the broadcast or from saved state; both paths run after onCreateView, so points and breakdown
 * are already looked up when onUserProfileDataReady runs.
 */
public class PointsBreakDownFragment extends BaseUserProfileFragment {

    private TextView points;
    private ViewGroup breakdown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_porfile_points, parent, false);
        points = rootView.findViewById(R.id.points);
        breakdown = rootView.findViewById(R.id.points_breakdown);
        return rootView;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();
        // The rows are cleared first so that a second delivery of the profile replaces the badge
        // rows instead of adding another set; when the profile is null the tab is left with no
        // rows and the points text keeps whatever it showed before.
        breakdown.removeAllViews();
        if (userProfile == null) {
            return;
        }
        points.setText(getString(R.string.reputation_pts, userProfile.points));
        if (userProfile.badges == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        UserProfileManager userProfileManager = UserProfileManager.getInstance(getContext());
        for (Badge badge : userProfile.badges) {
            // Null badges and badges without a type get no row, so there can be fewer rows than
            // badges.
            if (badge == null || badge.badgeType == null) {
                continue;
            }
            // The row is inflated with attachToRoot false so the parent's layout params apply,
            // then added by hand below.
            View row = inflater.inflate(R.layout.points_breakdown, breakdown, false);
            ((TextView) row.findViewById(R.id.text)).setText(userProfileManager.getBadgeNameAndLevel(badge));
            ((TextView) row.findViewById(R.id.points)).setText(
                    getString(R.string.rep_points_earned, badge.points));
            breakdown.addView(row);
        }
    }
}
