/*
 * Downloads clusters from the URL a URLProvider supplies and parses them with Gson. Each cluster
 * gets read and read-later state from the local database, and blocked topics and sources are
 * dropped. The task then requests the latest comments for the shown items and stores the clusters
 * under the selected topic. doInBackground expects params[0] to be the selected topic and
 * params[1] a boolean string for resetHistory. The result is packed into a Response and posted to
 * the TaskListener on the main looper.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link android.os.AsyncTask} for retrieving news clusters depending on user's selected Perspective
 */
public class GetClustersTask extends RetryNetworkTask<String, Void, GetClustersTask.Response> {
    /**
     * Shared by every instance and never reset. Once any task passes the empty-response check it
     * stays true, so later empty responses are no longer routed to onEmptyResponse.
     */
    private static volatile boolean succeededOnce;
    private final TaskListener<GetClustersTask.Response> listener;
    private final URLProvider provider;
    /**
     * Used for onEmptyResponse and the cancel log; the Response instead takes
     * provider.getCurrentPerspective() when the load finishes.
     */
    private final int perspective;
    List<Clusters> dataList;
    private Handler handler;
    private boolean isLazyLoad;
    private String selectedTopic;
    private int maxResults;
    int totalFetched;
    private String language;
    private boolean ignoreResponse;

    public GetClustersTask(Context context, boolean isLazyLoad, URLProvider provider, TaskListener<GetClustersTask.Response> listener, int perspective) {
        super(context);
        this.perspective = perspective;
        this.isLazyLoad = isLazyLoad;
        // Captured at construction; onPostExecute drops the result if the locale language differs
        // by then.
        language = LocaleManager.getInstance().getCurrentLocale().getLang();
        // Starts empty, so an empty server list skips storeClusters and yields a Response with an
        // empty list rather than null.
        dataList = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.provider = provider;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Sets topic name, read and read-later flags and selected topic on every input cluster in
     * place. It returns a new list holding only those that ClusterDBAdapter.isClusterBlocked does
     * not reject.
     */
    public static List<Clusters> getUpdatedClusterList(List<Clusters> topicClusters, Context context, String selectedTopic) {
        Map<Long, boolean[]> readMap = ItemMetaDataDbAdapter.getInstance(context).getReadClusterMap();
        List<Long> readLaterItems = ItemMetaDataDbAdapter.getInstance(context).getReadLaterItemsIds();
        Set<String> blockedTopics = null;
        List<Clusters> list = new ArrayList<Clusters>();

        if (!topicClusters.isEmpty()) {
            blockedTopics = new HashSet<String>(TopicDBAdapter.getInstance(context).getBlockedTopicName());
        }


        for (int i = 0; i < topicClusters.size(); i++) {
            Clusters cluster = topicClusters.get(i);
            List<Clusters.FileUnder> filedUnderList = cluster.getFiledUnder();
            if (filedUnderList != null && !filedUnderList.isEmpty()) {
                // The last filed-under entry supplies the topic name; for entries [A, B, C] it is
                // C's _1 value.
                cluster.setTopicName(filedUnderList.get(filedUnderList.size() - 1).get_1());
            }
            if (readMap.containsKey(cluster.getClusterID())) {
                // Index 0 of the stored pair is the read flag and index 1 the read-later flag;
                // clusters missing from the map are reset to false.
                cluster.setClusterRead(readMap.get(cluster.getClusterID())[0]);
                cluster.setReadLater(readMap.get(cluster.getClusterID())[1]);
            } else {
                cluster.setClusterRead(false);
                cluster.setReadLater(false);
            }

            cluster.setSelectedTopicName(selectedTopic);
            if (!ClusterDBAdapter.isClusterBlocked(cluster, blockedTopics)) {
                // Kept clusters refresh the photo of their first related item, which requires at
                // least one related item per kept cluster.
                cluster.getRelatedItems().get(0).updatePhoto();
                list.add(cluster);
            }

            // Runs for blocked clusters too. Any related item listed as read-later marks both
            // itself and its cluster, overriding a false from readMap.
            for (RelatedItems r : cluster.getRelatedItems()) {
                if (readLaterItems.contains(r.getItemID())) {
                    r.setReadLater(true);
                    cluster.setReadLater(true);
                }
            }

        }
        return list;
    }


    /**
     * Removes clusters through the iterator so the list can shrink while it is traversed. A
     * cluster is removed when no related items remain after filtering against the source names.
     */
    public static void filterBlockedSources(List<Clusters> list, Context context) {
        Set<String> blockedSources = new HashSet<String>(SourceDBAdapter.getInstance(context).getAllSourcesNames());

        for (Iterator<Clusters> iterator = list.iterator(); iterator.hasNext(); ) {
            Clusters clusters = iterator.next();
            clusters.filterBlockedSources(blockedSources);
            if (clusters.getRelatedItemsFiltered().isEmpty()) {
                iterator.remove();
            }
        }
    }

    @Override
    protected GetClustersTask.Response doInBackground(String... params) {
        // Reset on each run. When set, it makes onPostExecute silent after a deliberate null, so
        // the listener gets neither success nor error.
        ignoreResponse = false;
        long t = System.currentTimeMillis();

        GetClustersTask.Response r = new GetClustersTask.Response();

        selectedTopic = params[0];
        boolean resetHistory = Boolean.parseBoolean(params[1]);

        try {
            String json = execute(provider.provideURL());
            if (TextUtils.isEmpty(json)) {
                LogUtils.LOGD("TASK GetClustersTask got empty response");
                return null;
            }

            Gson gson = new Gson();
            LatestNewsResultModel latestNewsResultModel = gson.fromJson(json, LatestNewsResultModel.class);

            // Example: the first load with resetHistory "true" that returns a present but empty
            // clusters array goes to provider.onEmptyResponse instead of the listener. A missing
            // clusters field or resetHistory "false" falls through and sets succeededOnce.
            if (!succeededOnce && resetHistory && latestNewsResultModel.clusters != null && latestNewsResultModel.clusters.isEmpty()) {
                provider.onEmptyResponse(perspective);
                ignoreResponse = true;
                return null;
            } else {
                succeededOnce = true;
            }


            maxResults = latestNewsResultModel.maxResults;
            List<Clusters> data = latestNewsResultModel.getClusters();
            if (!data.isEmpty()) {
                // Counts clusters before topic and source filtering;
                // totalFilteredItemsFetchedInTask counts after. For example, 20 fetched with 3
                // removed gives 20 and 17.
                totalFetched = latestNewsResultModel.getClusters() == null ? 0 : latestNewsResultModel.getClusters().size();
                dataList = getUpdatedClusterList(data, context, selectedTopic);

                filterBlockedSources(dataList, context);

                CommentsManager commentsManager = CommentsManager.getInstance(context);
                long[] itemIDsForComments = new long[dataList.size()];
                for (int i = 0; i < dataList.size(); i++) {
                    // One ID per surviving cluster, taken from its shown item, so comments are
                    // requested only for the filtered list.
                    itemIDsForComments[i] = dataList.get(i).getShowedItem().getItemID();
                }
                commentsManager.fetchLatestComments(itemIDsForComments);
            }


            ClusterDBAdapter clusterDBAdapter = ClusterDBAdapter.getInstance(context);
            if (dataList.size() > 0) {
                clusterDBAdapter.storeClusters(dataList, selectedTopic);
            }

            t = System.currentTimeMillis() - t;
            AnalyticsManager.log("Summary loaded", EventParameter.from("Selected topic", selectedTopic), EventParameter.from("Load time", t));
        } catch (Exception e) {
            LogUtils.LOGW("TASK", "Error " + e.getMessage());
            // Network, parse or database failures all yield null, which onPostExecute reports
            // through onError.
            return null;
        }
        r.data = dataList;
        r.isLazyLoad = isLazyLoad;
        r.language = language;
        r.maxResults = maxResults;
        r.perspective = provider.getCurrentPerspective();
        r.totalItemsFetchedInTask = totalFetched;
        r.selectedTopic = selectedTopic;
        r.totalFilteredItemsFetchedInTask = r.data != null ? r.data.size() : 0;
        return r;
    }

    @Override
    protected void onPostExecute(final GetClustersTask.Response response) {
        super.onPostExecute(response);
        if (ignoreResponse) {
            return;
        }
        // Nothing is reported when the task is cancelled or the language changed. A null response
        // calls onError directly, while success is posted to the main looper and runs after the
        // current message.
        if (listener != null && !isCancelled() && language.equals(LocaleManager.getInstance().getCurrentLocale().getLang())) {
            if (response != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(response);
                    }
                });
            } else {
                listener.onError();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        LogUtils.LOGD("TASK", "Perspective " + perspective + " canceled");
    }

    public interface URLProvider {
        String provideURL();

        int getCurrentPerspective();

        void onEmptyResponse(int perspective);
    }

    /**
     * Non-static inner class, so each instance holds a reference to the task that created it.
     */
    public class Response {
        public List<Clusters> data;
        public String selectedTopic;
        public int maxResults;
        public boolean isLazyLoad;
        public int totalItemsFetchedInTask;
        public int totalFilteredItemsFetchedInTask;
        public String language;
        public int perspective;

        @Override
        public String toString() {
            return "Response{" +
                    "data=" + data +
                    ", selectedTopic='" + selectedTopic + '\'' +
                    ", maxResults=" + maxResults +
                    ", isLazyLoad=" + isLazyLoad +
                    ", totalItemsFetchedInTask=" + totalItemsFetchedInTask +
                    ", totalFilteredItemsFetchedInTask=" + totalFilteredItemsFetchedInTask +
                    ", language='" + language + '\'' +
                    ", perspective=" + perspective +
                    '}';
        }
    }
}
