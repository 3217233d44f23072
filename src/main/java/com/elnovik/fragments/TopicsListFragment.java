/*
 * Lists the stored topics of one type and switches between the list and an empty view. The type
 * comes from the arguments set by newInstance, and the empty-state text is the favourite one for
 * Constants.FAVOURITE and the blocked one for any other value. The list is reloaded in
 * onViewCreated, in onResume and whenever the fragment becomes visible to the user. When a row
 * reports a new state, the topic's type and followed flag are updated and saved, and the empty
 * view is shown if the adapter has no rows left.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.PopularTopicsAdapter;
import com.elnovik.viewadapters.TopicsAdapter;

import java.util.List;

public class TopicsListFragment extends Fragment implements PopularTopicsAdapter.OnTopicStateChangeListener {

    private static final String TAG = "com.elnovik.fragments.TopicsListFragment";

    /**
     * The key must stay the same in newInstance and onCreateView; both use this constant, so its
     * spelling does not matter.
     */
    private static final String BUNDLE_ARGUMENT_TOPICS_TYPE = "toipcs_type";
    private RecyclerView recyclerView;
    private View emptyView;
    private int type;
    private TopicDBAdapter topicDbAdapter;

    public static TopicsListFragment newInstance(int type) {
        TopicsListFragment fragment = new TopicsListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_ARGUMENT_TOPICS_TYPE, type);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //get type
        this.type = getArguments().getInt(BUNDLE_ARGUMENT_TOPICS_TYPE, 0);
        this.topicDbAdapter = TopicDBAdapter.getInstance(getActivity());

        View view = inflater.inflate(R.layout.fragment_topics_list, container, false);

        emptyView = view.findViewById(R.id.empty_view);
        ((TextView) emptyView.findViewById(R.id.text_empty_title)).setText(type == Constants.FAVOURITE ? R.string.empty_state_my_topics_list_favorite : R.string.empty_state_my_topics_list_blocked);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onResume runs right after this, so the first display queries the database twice.
        fillFromDatabase(type);
    }

    @Override
    public void onResume() {
        super.onResume();
        fillFromDatabase(type);
    }

    private void fillFromDatabase(int type) {
        List<Topic> topics = topicDbAdapter.getTopicsByType(type);
        // A null result is handled the same as an empty list.
        if (topics == null || topics.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // Each reload builds a new adapter that replaces the previous one, rather than
            // updating it in place.
            TopicsAdapter adapter = new TopicsAdapter(getContext(), topics, this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onTopicStateChanged(Topic topic, int newType) {

        topic.setTopicType(newType);
        // A topic counts as followed only when its new type is FAVOURITE; moving to any other type
        // unfollows it.
        if (topic.getTopicType() != Constants.FAVOURITE) {
            topic.setFollowed(false);
        } else {
            topic.setFollowed(true);
        }

        topicDbAdapter.updateTopic(topic);

        // The list is not reloaded here. Only the adapter's own row count is checked, so the empty
        // view appears only if the adapter has already dropped the changed topic.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility can change before onCreateView has run; the null check skips loading until
        // the views exist.
        if (isVisibleToUser && recyclerView != null) {
            fillFromDatabase(type);
        }
    }

}
