/*
 * Refreshes a poll SoapboxEntry from the server on a background thread and reports it to a
 * TaskListener. The request includes the locally stored readToken for the entry when one exists.
 * The response's votes and poll fields are copied onto the same entry object that was passed in,
 * and that object is returned.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.model.PollResult;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.LogUtils;

import java.util.HashMap;

public class GetPollResultsTask extends RetryNetworkTask<Object, Object, SoapboxEntry> {
    private static String TAG = GetPollResultsTask.class.getName();
    private final TaskListener<SoapboxEntry> listener;

    public GetPollResultsTask(TaskListener<SoapboxEntry> listener, Context context) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected SoapboxEntry doInBackground(Object... params) {
        // Without an entry the task returns null, which onPostExecute reports as onError.
        if (params == null || params.length == 0) {
            LogUtils.LOGW("Warning", "Must provide SoapboxEntry when using GetSoapboxPostTask");
            return null;
        }

        SoapboxEntry entry = (SoapboxEntry) params[0];
        SoapboxManager soapboxManager = SoapboxManager.getInstance(context);
        SoapboxMetadata metadata = soapboxManager.getMetadata(entry.getId());

        // Used only for logging: an unexpired poll with expiration data but no stored token is
        // logged, and the request still proceeds.
        boolean pollWillExpire = entry.hasExpirationData() && !entry.isPollExpired();

        if (pollWillExpire && (metadata == null || TextUtils.isEmpty(metadata.readToken))) {
            LogUtils.LOGI(TAG, "Calling get_poll_results api without a valid readToken");
        }

        String readToken = metadata == null ? "" : metadata.readToken;
        // With no metadata or an empty token, URL_GET_POLL_RESULTS is formatted with the ID alone;
        // otherwise the token format gets the ID and token.
        String url = TextUtils.isEmpty(readToken) ? String.format(SoapboxManager.URL_GET_POLL_RESULTS, entry.getId()) : String.format(SoapboxManager.URL_GET_POLL_RESULTS_WITH_TOKEN, entry.getId(), readToken);
        PollResultResponse pollResultResponse = soapboxManager.parsePollResultsResponse(execute(url));
        if (pollResultResponse == null || pollResultResponse.poll == null) {
            return null;
        }

        // Created only when absent, so an existing PollResult has just its votes replaced.
        if (entry.pollResult == null) {
            entry.pollResult = new PollResult();
        }
        entry.pollResult.votes = pollResultResponse.votes;
        entry.authorNetwork = pollResultResponse.poll.authorNetwork;
        entry.authorNetworkID = pollResultResponse.poll.authorNetworkID;
        entry.badges = pollResultResponse.poll.badges;
        entry.updateTime = pollResultResponse.poll.updateTime;
        entry.postTime = pollResultResponse.poll.postTime;
        entry.options = pollResultResponse.poll.options;
        entry.title = pollResultResponse.poll.title;
        entry.upVotes = pollResultResponse.poll.upVotes;
        entry.downVotes = pollResultResponse.poll.downVotes;
        entry.commentsCount = pollResultResponse.poll.commentsCount;
        entry.displayName = pollResultResponse.poll.displayName;
        entry.totalVotes = pollResultResponse.poll.totalVotes;
        entry.expirationDate = pollResultResponse.poll.expirationDate;
        return entry;
    }

    @Override
    protected void onPostExecute(SoapboxEntry soapboxEntry) {
        // Cancelled or listener-less tasks report nothing, not even an error.
        if (isCancelled() || listener == null) {
            return;
        }
        if (soapboxEntry == null) {
            listener.onError();
        } else {
            listener.onSuccess(soapboxEntry);
        }
    }

    public static class PollResultResponse {
        public boolean success;
        public HashMap<String, Integer> votes;
        public SoapboxEntry poll;
    }
}
