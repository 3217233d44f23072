/*
 * A tab of the user profile screen. The profile screen sends the profile it fetched as an
 * "EVENT_UP_DATA" broadcast ("bundle_up", with the engagements under "bundle_engagements");
 * while the tab is resumed it takes them in and calls onUserProfileDataReady. They are kept
 * across saved instance state.
 */
package com.elnovik.grow.userprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elnovik.R;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;

import java.util.ArrayList;

public abstract class BaseUserProfileFragment extends Fragment {

    protected UserProfile userProfile;
    protected ArrayList<UserEngagement> userEngagements;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded() || getView() == null) {
                return;
            }
            UserProfile profile = intent.getParcelableExtra("bundle_up");
            if (profile == null) {
                return;
            }
            userProfile = profile;
            if (intent.hasExtra("bundle_engagements")) {
                userEngagements = intent.getParcelableArrayListExtra("bundle_engagements");
            }
            onUserProfileDataReady();
        }
    };

    /**
     * Called when profile data arrived; the base hides the tab's progress view, if it has one.
     */
    void onUserProfileDataReady() {
        View progress = getView() == null ? null : getView().findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ContextCompat.registerReceiver(requireActivity(), receiver, new IntentFilter("EVENT_UP_DATA"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        requireActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("bundle_up", userProfile);
        outState.putParcelableArrayList("bundle_engagements", userEngagements);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getParcelable("bundle_up") != null) {
            userProfile = savedInstanceState.getParcelable("bundle_up");
            userEngagements = savedInstanceState.getParcelableArrayList("bundle_engagements");
            onUserProfileDataReady();
        }
    }
}
