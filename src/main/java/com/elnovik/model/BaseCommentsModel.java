package com.elnovik.model;

import com.elnovik.social.CommentsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread of comments as the server sends it. flatten() lays the comments and their replies out
 * in display order; filter() then leaves out the comments of blocked users and the ones the user
 * reported, with their replies.
 */
public abstract class BaseCommentsModel {

    /**
     * All comments in display order, replies after their parent; null until flattened.
     */
    protected transient List<Comment> flatted;

    /**
     * The flattened comments left by filter().
     */
    protected transient List<Comment> filtered;

    private transient boolean isFiltered;

    /**
     * Builds, stores in flatted and returns the display-order list.
     */
    protected abstract List<Comment> flatten();

    public void assureFlatten() {
        if (flatted == null) {
            flatten();
        }
    }

    /**
     * Keeps the comments that are shown: a comment whose author the user blocked, or that the user
     * reported, is left out together with its replies.
     *
     * @param commentType the Comment.TYPE_* the comments belong to
     */
    public void filter(CommentsManager commentsManager, int commentType) {
        assureFlatten();
        List<Comment> result = new ArrayList<>();
        List<Comment> removed = new ArrayList<>();
        for (Comment comment : flatted) {
            Comment parent = comment.getParent();
            if ((parent != null && removed.contains(parent)) || isHidden(commentsManager, comment, commentType)) {
                removed.add(comment);
            } else {
                result.add(comment);
            }
        }
        filtered = result;
        isFiltered = true;
    }

    private static boolean isHidden(CommentsManager commentsManager, Comment comment, int commentType) {
        if (commentsManager.isCommentingUserBlocked(comment.getAuthorNetworkID())) {
            return true;
        }
        CommentMetadata metadata = commentsManager.getMetadata(commentType, comment.getId());
        return metadata != null && metadata.isReported();
    }

    /**
     * The comments to show, in display order: the filtered ones once filter() ran, else all of
     * them.
     */
    public List<Comment> getAllCommentsFiltered() {
        if (isFiltered) {
            return filtered;
        }
        assureFlatten();
        return flatted;
    }
}
