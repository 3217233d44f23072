/*
 * Callbacks a comment row raises for user actions on a Comment: voting with a type and an up or
 * down flag, deleting, replying, blocking and reporting.
 */
package com.elnovik.viewadapters.v2;

import com.elnovik.model.Comment;

public interface CommentActionListener {
    void onCommentVotePressed(Comment comment, int type, boolean upvoted);
    void onCommentDeletePressed(Comment comment);
    void onCommentReplyPressed(Comment comment);
    void onCommentBlockPressed(Comment comment);
    void onCommentReportPressed(Comment comment);
}
