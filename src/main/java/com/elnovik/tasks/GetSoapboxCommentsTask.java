/*
 * Fetches the comments of one soapbox post or poll, then flattens and filters them. The comments
 * are cached in CommentsManager under the entry's ID and comment type, then passed to a
 * TaskListener. An empty response or any exception leads to onError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.SoapboxComments;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;

public class GetSoapboxCommentsTask extends RetryNetworkTask<SoapboxEntry, Void, SoapboxComments> {
    private final boolean fromNotification;

    private TaskListener<SoapboxComments> listener;

    public GetSoapboxCommentsTask(Context context, TaskListener<SoapboxComments> listener, boolean fromNotification) {
        super(context);
        this.listener = listener;
        this.fromNotification = fromNotification;
    }

    @Override
    protected SoapboxComments doInBackground(SoapboxEntry... soapboxEntries) {
        SoapboxEntry soapboxEntry = soapboxEntries[0];
        // %1$s takes the content host and %2$d the entry ID; for ID 42 on host H this yields
        // "Hapi/post_get_comments/42.json".
        String request = "%1$sapi/post_get_comments/%2$d.json";
        if (soapboxEntry.isPoll()) {
            request = "%1$sapi/poll_get_comments/%2$d.json";
        }

        String url = String.format(request, LocaleManager.getInstance().getCurrentLocale().getContentHost(), soapboxEntry.getId());
        if (fromNotification) {
            // From notifications, a "t" parameter with the current milliseconds is appended,
            // making each request URL distinct.
            url = CommonUtilities.addURLParameter(url, "t", String.valueOf(System.currentTimeMillis()));
        }

        String json = execute(url);

        SoapboxComments soapboxComments;
        try {
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                soapboxComments = gson.fromJson(json, SoapboxComments.class);

                CommentsManager commentsManager = CommentsManager.getInstance(context);
                // Flattening and filtering happen before addSoapboxComments, so the manager stores
                // the filtered comments.
                soapboxComments.assureFlatten();
                soapboxComments.filter(commentsManager, soapboxEntry.getCommentType());

                commentsManager.addSoapboxComments(soapboxComments, soapboxEntry.getId(), soapboxEntry.getCommentType());
                return soapboxComments;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(SoapboxComments soapboxComments) {
        if (listener != null && !isCancelled()) {
            if (soapboxComments == null) {
                listener.onError();
                return;
            }
            listener.onSuccess(soapboxComments);
        }
    }
}
