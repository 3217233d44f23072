/*
 * Builds the cluster URL from the id, adding a time parameter when opened from a notification, and
 * parses the answer with Gson. An answer without related items is rejected. Before storing, the
 * topic name is taken from the last filed-under entry. The listener then gets the database's copy
 * of the cluster, read back by its cluster id, not the parsed object. An empty answer,
 * cancellation, a cluster with no items or any exception gives null. onPostExecute turns that null
 * into onError unless the task was cancelled or has no listener.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.util.List;

/**
 * {@link android.os.AsyncTask} that fetches one cluster (get_cluster_global, given the id the item
 * view holds) when an item to show is not stored yet, stores it, and hands on the stored cluster,
 * whose items then come from the database.
 */
public class GetSingleClusterTask extends RetryNetworkTask<Long, Void, Clusters> {
    private static final String TAG = "GetSingleClusterTask";

    private final GetSingleClusterTaskListener listener;
    private final boolean fromNotification;

    public GetSingleClusterTask(GetSingleClusterTaskListener listener, Context context, boolean fromNotification) {
        super(context);
        this.listener = listener;
        this.fromNotification = fromNotification;
    }

    @Override
    protected Clusters doInBackground(Long... ids) {
        if (ids == null || ids.length == 0 || ids[0] == null) {
            LogUtils.LOGW(TAG, "Must provide an id when using GetSingleClusterTask");
            return null;
        }

        String url = LocaleManager.getInstance().getSingleClusterURL(ids[0]);
        if (fromNotification) {
            // The current time in milliseconds makes each notification request a distinct URL.
            url = CommonUtilities.addURLParameter(url, "t", String.valueOf(System.currentTimeMillis()));
        }

        String json = execute(url);
        // Checking for cancellation here skips parsing and the database write once the caller has
        // given up.
        if (TextUtils.isEmpty(json) || isCancelled()) {
            return null;
        }

        try {
            Clusters cluster = new Gson().fromJson(json, Clusters.class);
            // A cluster without related items counts as a failure, so nothing is written to the
            // database.
            if (cluster == null || cluster.getRelatedItems().isEmpty()) {
                return null;
            }
            List<Clusters.FileUnder> filedUnder = cluster.getFiledUnder();
            // With filed-under entries [A, B] the topic name becomes B's get_1(). A null last
            // entry leaves the parsed topic name unchanged.
            if (filedUnder != null && !filedUnder.isEmpty() && filedUnder.get(filedUnder.size() - 1) != null) {
                cluster.setTopicName(filedUnder.get(filedUnder.size() - 1).get_1());
            }

            ClusterDBAdapter clusterDBAdapter = ClusterDBAdapter.getInstance(context);
            clusterDBAdapter.storeCluster(cluster);
            return clusterDBAdapter.getCluster(cluster.getClusterID());
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Error " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Clusters cluster) {
        if (listener == null || isCancelled()) {
            return;
        }
        if (cluster == null) {
            listener.onError();
        } else {
            listener.onSuccess(cluster);
        }
    }

    /**
     * Called from onPostExecute on the main thread; neither method is called once the task is
     * cancelled.
     */
    public interface GetSingleClusterTaskListener {
        void onSuccess(Clusters result);

        void onError();
    }
}
