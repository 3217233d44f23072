package com.elnovik.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A news feed page as the server sends it: {"clusters":[…], "maxResults":n}. maxResults is the
 * number of clusters the feed holds in all; paging ends when that many have been fetched.
 */
public class LatestNewsResultModel {

    public List<Clusters> clusters;

    public int maxResults;

    /**
     * The page's clusters; an empty list when the answer holds none.
     */
    public List<Clusters> getClusters() {
        return clusters != null ? clusters : new ArrayList<Clusters>();
    }
}
