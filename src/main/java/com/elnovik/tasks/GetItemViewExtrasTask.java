package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.ItemMetadata;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

/**
 * {@link android.os.AsyncTask} that fetches what the item view shows below an item's header: the
 * item's extras (get_item: preview text or full content, unique topic) and the comments on its
 * cluster. The listener gets both; either may be null when its fetch failed, and onError is called
 * when both failed.
 */
public class GetItemViewExtrasTask extends RetryNetworkTask<Long, Void, ItemMetadata> {
    private static final String TAG = "GetItemViewExtrasTask";

    private final TaskListener2<ItemMetadata, ClusterComments> listener;
    private final boolean proprietaryContent;
    private final boolean fromNotification;
    private ClusterComments clusterComments;

    public GetItemViewExtrasTask(TaskListener2<ItemMetadata, ClusterComments> listener, Context context,
                                 boolean proprietaryContent, boolean fromNotification) {
        super(context);
        this.listener = listener;
        this.proprietaryContent = proprietaryContent;
        this.fromNotification = fromNotification;
    }

    @Override
    protected ItemMetadata doInBackground(Long... ids) {
        if (ids == null || ids.length == 0 || ids[0] == null) {
            LogUtils.LOGW(TAG, "Must provide an item id when using GetItemViewExtrasTask");
            return null;
        }
        long itemId = ids[0];

        // getItemUrl adds proprietaryContent=1 for a proprietary item
        String url = LocaleManager.getInstance().getItemUrl(itemId, proprietaryContent);
        if (fromNotification) {
            url = CommonUtilities.addURLParameter(url, "t", String.valueOf(System.currentTimeMillis()));
        }
        ItemMetadata itemMetadata = null;
        String json = execute(url);
        if (!TextUtils.isEmpty(json)) {
            try {
                itemMetadata = new Gson().fromJson(json, ItemMetadata.class);
            } catch (JsonSyntaxException e) {
                LogUtils.LOGW(TAG, "Could not read the item: " + e.getMessage());
            }
        }

        if (isCancelled()) {
            return null;
        }

        clusterComments = GetClustersCommentsTask.parseComments(context,
                execute(GetClustersCommentsTask.getCommentsUrl(itemId, fromNotification)));
        return itemMetadata;
    }

    @Override
    protected void onPostExecute(ItemMetadata itemMetadata) {
        if (listener == null || isCancelled()) {
            return;
        }
        if (itemMetadata == null && clusterComments == null) {
            listener.onError();
        } else {
            listener.onSuccess(itemMetadata, clusterComments);
        }
    }
}
