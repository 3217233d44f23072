/*
 * Notifications tab of a user profile: a RecyclerView of notification items with row dividers,
 * swapped for an empty view when no engagements are available. When onUserProfileDataReady runs it
 * checks the inherited userEngagements and only toggles the two views, while the adapter is
 * rebound on every resume.
 */
package com.elnovik.grow.userprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.NotificationsAdapter;
import com.elnovik.views.DividerItemDecoration;

public class UserProfileNotificationsFragment extends BaseUserProfileFragment {
    private NotificationsAdapter mUserProfileAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private View emptyView;
    private String displayName;
    private boolean isCurrentUser;


    /**
     * This is an instance method, so a caller builds one fragment just to get another; the
     * returned fragment carries displayName and isCurrentUser as arguments for onCreate to read.
     */
    public UserProfileNotificationsFragment newInstance(String displayName, boolean isCurrentUser) {
        UserProfileNotificationsFragment fragment = new UserProfileNotificationsFragment();
        Bundle args = new Bundle();
        args.putString("displayName", displayName);
        args.putBoolean("isCurrentUser", isCurrentUser);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the constructor is used alone, displayName stays null and
        // isCurrentUser stays false.
        if (getArguments() != null) {
            this.displayName = getArguments().getString("displayName");
            this.isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_user_porfile_notifications, container, false);
        emptyView = rootView.findViewById(R.id.empty_view);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mUserProfileAdapter = new NotificationsAdapter(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mUserProfileAdapter);
        // Dividers follow the vertical list orientation; 76 is passed through getSizeInDp before
        // it reaches the decoration.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL,
                CommonUtilities.getSizeInDp(getActivity(), 76), false));
        return rootView;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();
        // Null and empty both count as no data; this override only switches visibility and does
        // not hand the engagements to the adapter.
        if (userEngagements == null || userEngagements.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row on each resume, so the list shows whatever the adapter holds at that
        // moment.
        mUserProfileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
