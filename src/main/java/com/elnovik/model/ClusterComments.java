package com.elnovik.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The comments on a news cluster, as the article comments API sends them:
 * {"clusterId":n, "comments":[comment]}, newest first.
 */
public class ClusterComments extends BaseCommentsModel {
    long clusterId;
    List<Comment> comments;

    public ClusterComments() {
        this.comments = new ArrayList<>();
        this.filtered = new ArrayList<>();
    }

    /**
     * The cluster's id; when the answer leaves it out, the cluster id its comments carry.
     */
    public long getClusterId() {
        if (clusterId == 0 && comments != null) {
            for (Comment comment : comments) {
                if (comment != null && comment.getClusterId() != 0) {
                    return comment.getClusterId();
                }
            }
        }
        return clusterId;
    }

    @Override
    protected List<Comment> flatten() {
        flatted = new ArrayList<>();
        ArrayList<Comment> comments = new ArrayList<>();
        if (this.comments != null) {
            comments.addAll(this.comments);
        }
        Collections.sort(comments);
        for (Comment comment : comments) {
            flatted.addAll(comment.flatten());
        }

        return flatted;
    }
}
