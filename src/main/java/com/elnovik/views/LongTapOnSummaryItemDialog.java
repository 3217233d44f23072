/*
 * The menu of a long press on a story in a feed: the topics the story is filed under, each of
 * which can be followed or blocked, and the story's source, which can be blocked. Changes are
 * written to the topic and source tables at once; when the dialog is dismissed its owner asks
 * hasChangedTopics / hasBlockedTopics and hasChangedSource / hasBlockedSource to tell the feeds.
 */
package com.elnovik.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;

import java.util.ArrayList;

/**
 * The four flags start false for each dialog instance and only record taps made in it. They are
 * plain fields, so a recreated fragment starts with them false again.
 */
public class LongTapOnSummaryItemDialog extends DialogFragment {

    private static final String ARG_TOPICS = "topics";
    private static final String ARG_SOURCE = "source";

    private DialogInterface.OnDismissListener onDismissListener;
    private boolean changedTopics;
    /**
     * Set to true on a topic block and never set back, so it stays true even if that topic is
     * unblocked again before dismissal.
     */
    private boolean blockedTopics;
    private boolean changedSource;
    /**
     * Holds the state after the last source tap, so blocking and then unblocking leaves it false
     * while changedSource stays true.
     */
    private boolean blockedSource;

    /**
     * Topic names are collected in order without duplicates, skipping null entries and empty
     * names. For example, A, A, "", B becomes A, B. They go into the arguments so a recreated
     * fragment can rebuild the rows.
     */
    public static LongTapOnSummaryItemDialog newInstance(Clusters cluster) {
        ArrayList<String> topics = new ArrayList<>();
        if (cluster.getFiledUnder() != null) {
            for (Clusters.FileUnder fileUnder : cluster.getFiledUnder()) {
                String topic = fileUnder != null ? fileUnder.get_1() : null;
                if (!TextUtils.isEmpty(topic) && !topics.contains(topic)) {
                    topics.add(topic);
                }
            }
        }
        RelatedItems item = cluster.getShowedItem();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_TOPICS, topics);
        // With no shown item the source is null, and onCreateDialog then hides both source views.
        args.putString(ARG_SOURCE, item != null ? item.getAssociatedSource() : null);
        LongTapOnSummaryItemDialog dialog = new LongTapOnSummaryItemDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Kept in a plain field rather than the arguments, so it must be set again on a recreated
     * fragment.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public boolean hasChangedTopics() {
        return changedTopics;
    }

    public boolean hasBlockedTopics() {
        return blockedTopics;
    }

    public boolean hasChangedSource() {
        return changedSource;
    }

    public boolean hasBlockedSource() {
        return blockedSource;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.long_tap_dialog_layout, null, false);
        ViewGroup topicsContainer = view.findViewById(R.id.linearLayoutTopics);
        // Assumes the dialog was made through newInstance; otherwise there are no arguments to
        // read.
        ArrayList<String> topics = getArguments().getStringArrayList(ARG_TOPICS);
        TopicDBAdapter topicDBAdapter = TopicDBAdapter.getInstance(getActivity());
        if (topics != null) {
            for (String topic : topics) {
                View row = inflater.inflate(R.layout.topic_row_view, topicsContainer, false);
                bindTopicRow(row, topic, topicDBAdapter);
                topicsContainer.addView(row);
            }
        }

        final String source = getArguments().getString(ARG_SOURCE);
        final TextView blockSource = view.findViewById(R.id.block_source);
        TextView sourceName = view.findViewById(R.id.source_name);
        if (TextUtils.isEmpty(source)) {
            blockSource.setVisibility(View.GONE);
            sourceName.setVisibility(View.GONE);
        } else {
            sourceName.setText(source);
            final SourceDBAdapter sourceDBAdapter = SourceDBAdapter.getInstance(getActivity());
            // The button starts selected, meaning blocked, when the source's name is already among
            // getAllSourcesNames.
            blockSource.setSelected(sourceDBAdapter.getAllSourcesNames().contains(source));
            blockSource.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap flips the state: unselected means block now, selected means unblock.
                    // The table is written before the view is updated.
                    boolean block = !v.isSelected();
                    if (block) {
                        sourceDBAdapter.addBlockedSource(source);
                    } else {
                        sourceDBAdapter.removeBlockedSource(source);
                    }
                    v.setSelected(block);
                    changedSource = true;
                    blockedSource = block;
                    AnalyticsManager.log(block ? "block_source" : "unblock_source",
                            EventParameter.from("Source name", source),
                            EventParameter.from(block ? "Blocked from" : "Unblocked from", "Long tap"));
                }
            });
        }

        view.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // No dialog buttons are set; the close image and the usual dismiss paths end the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    private void bindTopicRow(View row, final String topicName, final TopicDBAdapter topicDBAdapter) {
        ((TextView) row.findViewById(R.id.txtTopicName)).setText(topicName);
        final View follow = row.findViewById(R.id.imgFavoriteTopic);
        final View block = row.findViewById(R.id.imgBlockTopic);
        // A topic missing from the table gets type -1, which matches neither constant, so both
        // buttons start unselected.
        Topic topic = topicDBAdapter.getTopicsByName(topicName);
        int type = topic != null ? topic.getTopicType() : -1;
        follow.setSelected(type == Constants.FAVOURITE);
        block.setSelected(type == Constants.BLOCK);

        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following writes FAVOURITE and unfollowing writes -1. Since a topic stores one
                // type, the block button is cleared in the view as well.
                boolean followed = !follow.isSelected();
                topicDBAdapter.updateOrCreate(topicName, followed, followed ? Constants.FAVOURITE : -1);
                follow.setSelected(followed);
                block.setSelected(false);
                changedTopics = true;
                AnalyticsManager.log(followed ? "Topic followed from long tap" : "Topic unfollowed from long tap",
                        EventParameter.from("topic", topicName));
            }
        });
        block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean blocked = !block.isSelected();
                // Blocking always passes false for the follow flag, and unblocking writes -1. The
                // follow button is cleared, mirroring the follow handler.
                topicDBAdapter.updateOrCreate(topicName, false, blocked ? Constants.BLOCK : -1);
                block.setSelected(blocked);
                follow.setSelected(false);
                changedTopics = true;
                if (blocked) {
                    blockedTopics = true;
                }
                AnalyticsManager.log(blocked ? "Topic blocked from long tap" : "Topic unblocked from long tap",
                        EventParameter.from("topic", topicName));
            }
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The base dismissal runs first, then the owner is told, so it reads the has… flags after
        // the dialog is gone.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
