package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.data.DataManager;
import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;

import java.util.List;

/**
 * {@link android.os.AsyncTask} that fetches the community feed, of one mailbox when a mailbox name
 * is passed to execute (as ?mailbox=), else the whole feed. The entries are cached in DataManager
 * under the mailbox name ("" for the whole feed); the response also carries the mailboxes the
 * server lists.
 */
public class GetUserGeneratedContentTask extends RetryNetworkTask<String, Void, GetUserGeneratedContentTask.Response> {

    private final TaskListener<Response> listener;

    public GetUserGeneratedContentTask(TaskListener<Response> listener, Context context) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(String... params) {
        String mailbox = params != null && params.length > 0 && params[0] != null ? params[0] : "";

        String url = String.format(SoapboxManager.URL_GET_USER_GENERATED_CONTENT,
                LocaleManager.getInstance().getCurrentLocale().getSubsystem());
        if (!TextUtils.isEmpty(mailbox)) {
            url = CommonUtilities.addURLParameter(url, "mailbox", mailbox);
        }

        String json = execute(url);
        SoapboxManager soapboxManager = SoapboxManager.getInstance(context);
        List<SoapboxEntry> entries = soapboxManager.parseGetUserGeneratedContentResponseV2(json);
        if (entries == null || isCancelled()) {
            return null;
        }

        DataManager dataManager = DataManager.getInstance();
        dataManager.storeSoapboxEntries(mailbox, entries);

        Response response = new Response();
        response.entries = dataManager.getSoapboxFeedEntries(mailbox);
        response.mailboxes = soapboxManager.parseMailboxes(json);
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (listener == null || isCancelled()) {
            return;
        }
        if (response == null) {
            listener.onError();
        } else {
            listener.onSuccess(response);
        }
    }

    public static class Response {
        public CachedDataWrapper<List<SoapboxEntry>> entries;
        public List<String> mailboxes;
    }
}
