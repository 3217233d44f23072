package com.elnovik.model;

/**
 * The newest comment on a cluster, shown on its feed card, with the cluster's comment count:
 * {"clusterId", "itemId", "maxCommentsInCluster", "comment":{comment}}.
 */
public class LatestComment {

    private long clusterId;
    private long itemId;
    private int maxCommentsInCluster;
    private Comment comment;

    public LatestComment() {
    }

    public long getClusterId() {
        return clusterId;
    }

    public long getItemId() {
        return itemId;
    }

    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }

    public void setMaxCommentsInCluster(int maxCommentsInCluster) {
        this.maxCommentsInCluster = maxCommentsInCluster;
    }

    public Comment getComment() {
        return comment;
    }
}
