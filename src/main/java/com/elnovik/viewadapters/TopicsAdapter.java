/*
 * Keeps its own copy of the topics, so removals change only this adapter's list. Each bind shows
 * which toggle is on from the topic's type and attaches click handlers that look up the row's
 * current position at click time. changeState then removes the row, tells the listener, logs
 * follows and blocks, broadcasts "event_topics_changed" within the app and starts
 * RegisterNotificationIdTaskV7.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Topic;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The followed or the blocked topics of the topics management screen. Each row has a follow and
 * a block toggle: following a blocked topic, blocking a followed one, or undoing the topic's
 * current state moves it out of this list. The row is removed before the listener hears of the
 * change, so the listener sees the list as it now is; the open feeds are then told that topics
 * changed.
 */
public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.ViewHolder> {

    private final Context context;
    private final List<Topic> topics;
    private final PopularTopicsAdapter.OnTopicStateChangeListener listener;

    public TopicsAdapter(Context context, List<Topic> topics, PopularTopicsAdapter.OnTopicStateChangeListener listener) {
        this.context = context;
        // A copy, so the caller's list is unchanged as rows are removed here.
        this.topics = new ArrayList<>(topics);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_topic, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Topic topic = topics.get(position);
        holder.name.setText(topic.getTopicName());
        // A topic whose type is neither FAVOURITE nor BLOCK shows both toggles off.
        holder.favorite.setSelected(topic.getTopicType() == Constants.FAVOURITE);
        holder.block.setSelected(topic.getTopicType() == Constants.BLOCK);
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Earlier removals shift rows after they are bound, so the position is read at
                // click time; NO_POSITION means the row is being removed or is not laid out yet,
                // and that click is dropped.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                Topic clicked = topics.get(pos);
                // A followed topic gives -1 (unfollowed); a blocked one gives FAVOURITE. In both
                // cases the row leaves this list.
                changeState(pos, clicked.getTopicType() == Constants.FAVOURITE ? -1 : Constants.FAVOURITE);
            }
        });
        holder.block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                Topic clicked = topics.get(pos);
                changeState(pos, clicked.getTopicType() == Constants.BLOCK ? -1 : Constants.BLOCK);
            }
        });
    }

    private void changeState(int position, int newType) {
        // Removed before notifying, so the item count already matches when RecyclerView animates
        // the removal.
        Topic topic = topics.remove(position);
        notifyItemRemoved(position);
        if (listener != null) {
            listener.onTopicStateChanged(topic, newType);
        }
        // A change to -1 is not logged.
        if (newType == Constants.FAVOURITE) {
            AnalyticsManager.log("Topic followed", EventParameter.from("topic", topic.getTopicName()));
        } else if (newType == Constants.BLOCK) {
            AnalyticsManager.log("Topic blocked", EventParameter.from("topic", topic.getTopicName()));
        }

        Intent intent = new Intent("event_topics_changed");
        // True only for a block; undoing a follow or a block, or following, sends false.
        intent.putExtra("topic_block", newType == Constants.BLOCK);
        // setPackage limits delivery to this app's receivers.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
        // Started after every change, including a change to -1.
        new RegisterNotificationIdTaskV7(context).execute();
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder and reused on each bind.
         */
        public TextView name;
        public ImageView favorite;
        public ImageView block;

        public ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.txtTopicName);
            favorite = v.findViewById(R.id.imgFavoriteTopic);
            block = v.findViewById(R.id.imgBlockTopic);
        }
    }
}
