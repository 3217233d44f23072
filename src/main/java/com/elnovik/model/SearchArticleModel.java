package com.elnovik.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the search API, shaped like a feed page: {"clusters":[…], "maxResults":n}.
 */
public class SearchArticleModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<Clusters> clusters;

    public int maxResults;

    /**
     * The clusters found; an empty list when the answer holds none.
     */
    public List<Clusters> getClusters() {
        return clusters != null ? clusters : new ArrayList<Clusters>();
    }
}
