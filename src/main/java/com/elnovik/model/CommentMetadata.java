/*
 * Holds one row per comment the user acted on. upVote, downVote and report each overwrite status,
 * so a row keeps only the latest action, and once a comment is reported it no longer counts as up-
 * or downvoted. BaseCommentsModel.filter reads isReported to hide the comment together with its
 * replies.
 */
package com.elnovik.model;

import com.elnovik.utilities.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A MODEL for db table "commentmetadata": how the user voted on or reported one comment. type is
 * the comment's Comment.TYPE_* (article, soapbox post or poll).
 */
@DatabaseTable(tableName = Constants.TableNames.COMMENTMETADATA)
public class CommentMetadata {
    /**
     * The is-methods compare the status with ==, so only one status holds at a time, and the
     * default of 0 means no vote and no report.
     */
    public static int STATUS_UPVOTED = 1;
    public static int STATUS_DOWNVOTED = 2;

    public static int STATUS_REPORTED = 4;

    @DatabaseField(generatedId = true) public int id;
    @DatabaseField public int type;
    @DatabaseField public int status;
    @DatabaseField public long commentId;

    public CommentMetadata() {

    }

    public CommentMetadata(long commentId, int type) {
        this.commentId = commentId;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public long getCommentId() {
        return commentId;
    }

    public boolean isUpVoted() {
        return status == STATUS_UPVOTED;
    }

    public boolean isDownVoted() {
        return status == STATUS_DOWNVOTED;
    }

    public boolean isReported() {
        return status == STATUS_REPORTED;
    }

    public void upVote() {
        status = STATUS_UPVOTED;
    }

    public void downVote() {
        status = STATUS_DOWNVOTED;
    }

    public void report() {
        status = STATUS_REPORTED;
    }
}
