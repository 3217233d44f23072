/*
 * Loads the user's profile, engagements and in-feed items, then the first page of notification
 * clusters. A caller-supplied Mapper combines them into the type T delivered to a TaskListener.
 * Credentials come from the logged-in account when there is one, otherwise from CommentsManager's
 * silent account, and are fixed at construction. All requests run in sequence on the background
 * thread, with cancellation checked between the steps.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.elnovik.R;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.InFeed;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class GetNotificationDataTask<T> extends RetryNetworkTask<Void, Void, T> {
    protected final String networkName;
    protected final String serverKey;
    protected final String userName;
    private Mapper<T> mapper;
    private TaskListener<T> listener;

    public GetNotificationDataTask(Context context, TaskListener<T> listener, Mapper<T> mapper) {
        super(context);
        this.mapper = mapper;
        this.listener = listener;

        if (CommentsManager.isLoggedIn()) {
            networkName = CommentsManager.getNetworkName();
            serverKey = CommentsManager.getServerKey();
            userName = CommentsManager.getUserName();
        } else {
            networkName = CommentsManager.getSilentNetworkName();
            serverKey = CommentsManager.getSilentServerKey();
            userName = CommentsManager.getSilentUserName();
        }
    }

    @Override
    protected T doInBackground(Void... params) {

        // A null profile response is not fatal; it is passed to the mapper as is.
        GetUserProfileTask.Response userProfileResponse = getUserProfileResponse();


        if (isCancelled()) {
            return null;
        }

        // Built from the same call as the request so that the parse-error event can report its
        // path.
        String url = LocaleManager.getInstance().getNotificationsURL(0, 10);
        List<Clusters> clusters = new ArrayList<Clusters>();
        try {
            String json = execute(LocaleManager.getInstance().getNotificationsURL(0, 10));
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                LatestNewsResultModel latestNewsResultModel = gson.fromJson(json, LatestNewsResultModel.class);
                // Notification clusters get R.string.notifications as the selected topic and go
                // through the same read-state and blocking filters as the feed.
                clusters = GetClustersTask.getUpdatedClusterList(latestNewsResultModel.getClusters(), context, context.getString(R.string.notifications));
                GetClustersTask.filterBlockedSources(clusters, context);
            }
        } catch (JsonSyntaxException e) {
            // Only JSON syntax errors are caught; they are logged to Flurry with the request path
            // and message. clusters then stays an empty list, so the mapper still runs.
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("URLPath", HttpUrl.parse(url).encodedPath());
            eventParams.put("ErrorMessage", e.getMessage());
            FlurryAgent.logEvent("Server response parsing error", eventParams);
        }

        return mapper.map(userProfileResponse, clusters);
    }

    @Override
    protected void onPostExecute(T t) {
        if (listener != null) {
            // A null mapping result or a cancelled task is reported as an error.
            if (t == null || isCancelled()) {
                listener.onError();
            } else {
                listener.onSuccess(t);
            }
        }
    }

    /**
     * Sends the profile request, then the engagement request with the same JsonObject.
     * addTZAndLocale mutates params in between, so only the second request carries those fields.
     * Returns null if the task is cancelled between the calls, or if the profile or engagements
     * fail to parse; a null inFeeds is kept.
     */
    protected GetUserProfileTask.Response getUserProfileResponse() {
        GetUserProfileTask.Response response;
        UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
        String url = UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM;
        JsonObject params = userProfileManager.getUserProfileJsonObject(networkName, serverKey, userName);
        String responseJson = execute(url, params);
        UserProfile userProfile = userProfileManager.parseUserProfileResponse(responseJson);

        if (isCancelled()) {
            return null;
        }

        url = UserProfileManager.URL_PERSONAL_ENG;
        CommentsManager.addTZAndLocale(params);
        responseJson = execute(url, params);
        ArrayList<UserEngagement> userEngagements = userProfileManager.parseUserEngagementResponse(responseJson);
        ArrayList<InFeed> inFeeds = userProfileManager.parseInFeedsResponse(responseJson);

        if (userEngagements == null || userProfile == null) {
            return null;
        }

        response = new GetUserProfileTask.Response();

        response.engagements = userEngagements;
        response.userProfile = userProfile;
        response.inFeeds = inFeeds;

        return response;
    }

    public interface Mapper<T> {
        T map(GetUserProfileTask.Response response, List<Clusters> clusters);
    }

    public static class NotificationsResponse extends GetUserProfileTask.Response {
        public List<Clusters> clusters;
    }
}
