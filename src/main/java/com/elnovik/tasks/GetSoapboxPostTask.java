/*
 * Takes the feed entry passed to execute, builds the post URL from its id and the current locale's
 * content host, and lets SoapboxManager parse the answer. The parsed post keeps the entry's
 * mailbox when the answer carries none. A null parse result reaches the listener as onError, and
 * nothing is reported once cancelled.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.elnovik.locale.LocaleManager;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.LogUtils;

/**
 * {@link android.os.AsyncTask} that fetches the full soapbox post (with its body) for an entry of
 * a feed: {content host}api/get_post/{id}.json.
 */
public class GetSoapboxPostTask extends RetryNetworkTask<SoapboxEntry, Void, SoapboxEntry> {
    private static final String TAG = GetSoapboxPostTask.class.getName();
    private final TaskListener<SoapboxEntry> listener;

    public GetSoapboxPostTask(TaskListener<SoapboxEntry> listener, Context context) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected SoapboxEntry doInBackground(SoapboxEntry... entries) {
        if (entries == null || entries.length == 0 || entries[0] == null) {
            LogUtils.LOGW(TAG, "Must provide SoapboxEntry when using GetSoapboxPostTask");
            return null;
        }
        SoapboxEntry entry = entries[0];
        // %2$d writes the id as a decimal number: id 42 gives "{host}api/get_post/42.json".
        String url = String.format("%1$sapi/get_post/%2$d.json",
                LocaleManager.getInstance().getCurrentLocale().getContentHost(), entry.getId());
        SoapboxEntry post = SoapboxManager.getInstance(context).parseGetPostResponse(execute(url));
        // Only fills a missing mailbox; a mailbox present in the answer is kept.
        if (post != null && post.mailbox == null) {
            post.mailbox = entry.mailbox;
        }
        return post;
    }

    @Override
    protected void onPostExecute(SoapboxEntry post) {
        if (isCancelled() || listener == null) {
            return;
        }
        if (post == null) {
            listener.onError();
        } else {
            listener.onSuccess(post);
        }
    }
}
