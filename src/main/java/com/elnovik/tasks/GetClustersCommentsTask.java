package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

/**
 * {@link android.os.AsyncTask} that fetches the comments on the cluster of an item (given the
 * item's id), leaves out the blocked and reported ones and hands them to CommentsManager.
 */
public class GetClustersCommentsTask extends RetryNetworkTask<Long, Void, ClusterComments> {
    private static final String TAG = "GetClustersCommentsTask";

    private final TaskListener<ClusterComments> listener;

    public GetClustersCommentsTask(Context context, TaskListener<ClusterComments> listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * The comments API of an item: {content host}api/article_get_comments/{itemId}.json, with
     * t={now} added to get past caches when the item was opened from a notification.
     */
    static String getCommentsUrl(long itemId, boolean fromNotification) {
        String url = String.format("%1$sapi/article_get_comments/%2$d.json",
                LocaleManager.getInstance().getCurrentLocale().getContentHost(), itemId);
        if (fromNotification) {
            url = CommonUtilities.addURLParameter(url, "t", String.valueOf(System.currentTimeMillis()));
        }
        return url;
    }

    /**
     * Reads the comments answer and filters it for display; null when there is no answer or it
     * cannot be read.
     */
    static ClusterComments parseComments(Context context, String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            ClusterComments clusterComments = new Gson().fromJson(json, ClusterComments.class);
            if (clusterComments == null) {
                return null;
            }
            clusterComments.assureFlatten();
            clusterComments.filter(CommentsManager.getInstance(context), Comment.TYPE_ARTICLE);
            return clusterComments;
        } catch (JsonSyntaxException e) {
            LogUtils.LOGW(TAG, "Could not read the comments: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected ClusterComments doInBackground(Long... ids) {
        if (ids == null || ids.length == 0 || ids[0] == null) {
            LogUtils.LOGW(TAG, "Must provide an item id when using GetClustersCommentsTask");
            return null;
        }
        ClusterComments clusterComments = parseComments(context, execute(getCommentsUrl(ids[0], false)));
        if (clusterComments != null) {
            CommentsManager.getInstance(context).addClusterComments(clusterComments);
        }
        return clusterComments;
    }

    @Override
    protected void onPostExecute(ClusterComments clusterComments) {
        if (listener == null || isCancelled()) {
            return;
        }
        if (clusterComments == null) {
            listener.onError();
        } else {
            listener.onSuccess(clusterComments);
        }
    }
}
