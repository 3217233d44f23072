/*
 * Binds a Comment into a comment row and hands user actions to a CommentActionListener. The row
 * shows metadata text, body and net vote count, and tints the vote icons from CommentMetadata kept
 * by CommentsManager, keyed by the type field and the comment id. Ownership flags from
 * CommentsManager decide whether the end action deletes or reports, whether it is shown, and
 * whether voting and replying are enabled. isSameItem, isSameContent and getItemId expose the
 * comment id and body so the list can match rows across updates.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.ApplovinIntAndNative;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.CommentActionListener;

public class CommentModel extends RecyclerViewModel<Comment, CommentModel.CommentViewHolder> {

    private final ImageLoader imageLoader;
    private final CommentActionListener listener;
    private final CommentsManager commentsManager;
    /**
     * The type selects which metadata CommentsManager returns and is passed back unchanged in
     * every vote callback.
     */
    private int type;

    public CommentModel(Context context, Comment model, CommentActionListener listener, ImageLoader imageLoader, int type) {
        super(context, model);
        commentsManager = CommentsManager.getInstance(context);
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.type = type;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        // Binding stops with a RuntimeException if the package manager cannot resolve this app's
        // own package.
        try {
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new RuntimeException("Could not get package name: " + exception);
        }
        // Only metadata, body, vote icons and reply are hidden. The avatar, vote count and action
        // view are still shown and bound below.
        if (ApplovinIntAndNative.getInstance(context).hideCommunityTab()) {
            holder.metadata.setVisibility(View.GONE);
            holder.comment.setVisibility(View.GONE);
            holder.upVote.setVisibility(View.GONE);
            holder.downVote.setVisibility(View.GONE);
            holder.reply.setVisibility(View.GONE);
        }
        // A null result means no vote is stored locally, and the icons are then tinted as not
        // voted.
        CommentMetadata commentMetadata = commentsManager.getMetadata(type, model.getId());
        holder.metadata.setText(CommonUtilities.getCommentMetadataText(model, context));
        // LinkMovementMethod makes links inside the metadata text respond to taps.
        holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());

        holder.comment.setText(model.getBody());
        int downvoteColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_downvoted);
        int upVoteColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_upvoted);
        int defaultColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default);
        // The count is the net score and can be negative; for example, 2 up-votes and 7 down-votes
        // show "-5".
        holder.voteCount.setText(String.valueOf(model.getUpVotes() - model.getDownVotes()));

        // Both icons are tinted on every path so a recycled holder never keeps another comment's
        // colours. If both flags were set, the up-vote branch wins because it is checked first.
        if (commentMetadata != null && (commentMetadata.isUpVoted() || commentMetadata.isDownVoted())) {
            if (commentMetadata.isUpVoted()) {
                UIUtils.tintImageView(holder.downVote, defaultColor);
                UIUtils.tintImageView(holder.upVote, upVoteColor);
            } else if (commentMetadata.isDownVoted()) {
                UIUtils.tintImageView(holder.upVote, defaultColor);
                UIUtils.tintImageView(holder.downVote, downvoteColor);
            }
        } else {
            UIUtils.tintImageView(holder.upVote, defaultColor);
            UIUtils.tintImageView(holder.downVote, defaultColor);
        }
        holder.upVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean tells the listener the direction: true for up, false for down.
                listener.onCommentVotePressed(model, type, true);
            }
        });
        holder.downVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentVotePressed(model, type, false);
            }
        });
        UIUtils.tintDrawables(holder.reply, defaultColor);
        holder.reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommentReplyPressed(model);
                }
            }
        });

        // hasEndActionView is true only when the comment belongs to the user on some network but
        // isCommentOwner is false; in that case the action view is hidden below.
        final boolean isCommentOwner = CommentsManager.isCommentOwner(model);
        final boolean isCommentOwnerOfAnyNetwork = CommentsManager.isCommentOwnerOfAnyNetwork(model);
        final boolean hasEndActionView = isCommentOwnerOfAnyNetwork && !isCommentOwner;

        // Owners on any network cannot vote on or reply to their own comment.
        holder.upVote.setEnabled(!isCommentOwnerOfAnyNetwork);
        holder.downVote.setEnabled(!isCommentOwnerOfAnyNetwork);
        holder.reply.setEnabled(!isCommentOwnerOfAnyNetwork);



        // Owners see Delete and everyone else sees Report. The click uses the ownership captured
        // at bind time to pick the dialog.
        holder.action.setText(isCommentOwner ? context.getString(R.string.delete) : context.getString(R.string.report));
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCommentOwner) {
                    showDeleteDialog();
                } else {
                    showReportDialog();
                }
            }
        });
        holder.action.setVisibility(hasEndActionView ? View.GONE : View.VISIBLE);


        holder.upVote.setEnabled(!isCommentOwnerOfAnyNetwork);
        holder.downVote.setEnabled(!isCommentOwnerOfAnyNetwork);
        holder.reply.setEnabled(!isCommentOwnerOfAnyNetwork);

        imageLoader.loadAvatar(holder.avatar, model, true);
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when profiles are unsupported. Commenters without a reader badge
                // get an explanatory dialog instead of a profile screen.
                if (!UserProfileManager.isSupported()) {
                    return;
                }
                if (!UserProfileManager.hasBadgeOfType(model.badges, Badge.TYPE_READER)) {
                    new AlertDialog.Builder(context)
                            .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setMessage(R.string.no_profile)
                            .show();
                    return;
                }
                Intent intent = CommonUtilities.generateUserProfileIntent(context, model);
                context.startActivity(intent);
            }
        });

        if (model.isReply()) {
            // Replies get a start margin of 42 and top-level comments get 0, which also clears any
            // indent left on a recycled holder.
            UIUtils.setStartMargin(context, holder.container, 42);
        } else {
            UIUtils.setStartMargin(context, holder.container, 0);
        }
    }

    /**
     * Deletion needs confirmation: the listener is called only from the positive button, and
     * Cancel just dismisses.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_title);
        builder.setMessage(R.string.delete_body);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCommentDeletePressed(model);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The dialog offers three outcomes: neutral Cancel dismisses, positive Report and negative
     * Block each call the matching listener method.
     */
    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.block_or_report);
        builder.setMessage(R.string.report_abuse_body);
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCommentReportPressed(model);
                }
            }
        });
        builder.setNegativeButton(R.string.block, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCommentBlockPressed(model);
            }
        });
        builder.show();
    }

    /**
     * Two rows count as the same item when their comment ids match. isSameModelClass is checked
     * first so the cast to Comment cannot fail.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelClass(other)) {
            return false;
        }
        Comment otherComment = (Comment) other.getModel();
        return this.getModel().getId() == otherComment.getId();
    }

    /**
     * Content is compared by body text only, so a change in vote counts alone does not count as a
     * content change.
     */
    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelClass(other)) {
            return false;
        }
        Comment otherComment = (Comment) other.getModel();
        return this.getModel().getBody().equals(otherComment.getBody());
    }

    /**
     * The comment id doubles as the row's stable id.
     */
    @Override
    public long getItemId() {
        return model.getId();
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.COMMENT;
    }

    /**
     * The holder looks up each view by id once at construction. upvote, down_vote and extra_action
     * feed the vote and action handling in onBindViewHolder.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public ImageView upVote, downVote;
        public TextView voteCount, metadata, comment, reply, action;
        public ViewGroup container;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            metadata = itemView.findViewById(R.id.metadata);
            comment = itemView.findViewById(R.id.comment);
            upVote = itemView.findViewById(R.id.upvote);
            downVote = itemView.findViewById(R.id.down_vote);
            voteCount = itemView.findViewById(R.id.action_vote_count);
            reply = itemView.findViewById(R.id.reply);
            action = itemView.findViewById(R.id.extra_action);
            container = itemView.findViewById(R.id.container);
        }

    }
}
