/*
 * Builds the tabs of a user profile pager: reputation, badges, an optional posts tab and, for the
 * current user, a notifications tab. The constructor sizes and fills the title array, then
 * reverses it for right-to-left layouts. getItem maps each position back to a fragment by undoing
 * that mirroring and the gap left when posts is hidden, and getCount gives the number of pages.
 */
package com.elnovik.grow.userprofile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elnovik.R;
import com.elnovik.utilities.ApplovinIntAndNative;
import com.elnovik.utilities.CommonUtilities;

public class UserProfilePagerAdapter extends FragmentPagerAdapter {
    private final CharSequence[] titles;
    private Context mContext;
    private boolean isCurrentUser = false;
    private String displayName = "";
    PackageInfo pInfo;

    public UserProfilePagerAdapter(Context context, FragmentManager fm, String displayName, boolean isCurrentUser) {
        super(fm);
        mContext = context;
        // The size is 3 or 4 tabs, minus one when the community tab is hidden; for the current
        // user with it hidden, 4 - 1 = 3: reputation, badges, notifications.
        titles = new String[(isCurrentUser ? 4 : 3) - (ApplovinIntAndNative.getInstance(mContext).hideCommunityTab() ? 1 : 0)];
        titles[0] = context.getResources().getString(R.string.reputation);
        titles[1] = context.getResources().getString(R.string.badges);
        try {
            // If this app's own package cannot be looked up, the checked exception becomes a
            // RuntimeException and construction fails.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfExc) {
            throw new RuntimeException("Could not get package name: " + nnfExc);
        }
        if(!ApplovinIntAndNative.getInstance(mContext).hideCommunityTab()) {
            titles[2] = context.getResources().getString(R.string.posts);
        }
        if (isCurrentUser) {
            // Notifications takes the last slot, index 3 when posts is present and 2 when it is
            // hidden, so it never overwrites posts.
            titles[titles.length - 1] = context.getResources().getString(R.string.notifications);
        }
        // In right-to-left layouts reversing the array puts notifications first and reputation
        // last, and getItem relies on that order.
        if (CommonUtilities.isRTL()) {
            CommonUtilities.reverse(titles);
        }
        this.isCurrentUser = isCurrentUser;
        this.displayName = displayName;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // After reversal, notifications sits at index 0 in right-to-left layouts and at the last
        // index otherwise.
        if (isCurrentUser && position == (CommonUtilities.isRTL() ? 0 : titles.length - 1)) {
            return new UserProfileNotificationsFragment().newInstance(displayName, isCurrentUser);
        } else if (isCurrentUser && CommonUtilities.isRTL()) {
            position--;
        }
        // With posts hidden, index 0 would still mean posts, so one is added; for the current user
        // in RTL, [notifications, badges, reputation], position 1 becomes 0 and then 1, badges.
        if (CommonUtilities.isRTL() && ApplovinIntAndNative.getInstance(mContext).hideCommunityTab()) {
            position++;
        }
        if (CommonUtilities.isRTL()) {
            if (position == 0) {
                return new UserPostsFragment();
            } else if (position == 1) {
                return new BadgesFragment().newInstance(displayName, isCurrentUser);
            } else {
                return new PointsBreakDownFragment();
            }
        } else {
            if (position == 0) {
                return new PointsBreakDownFragment();
            } else if (position == 1) {
                return new BadgesFragment().newInstance(displayName, isCurrentUser);
            } else {
                return new UserPostsFragment();
            }
        }
    }

    @Override
    public int getCount() {
        if(ApplovinIntAndNative.getInstance(mContext).hideCommunityTab()){
            // These are the same values titles.length has when the community tab is hidden: 3 for
            // the current user, 2 otherwise.
            return isCurrentUser ? 3 : 2;

        } return titles.length;
    }
}
