/*
 * Picks the logged-in identity, or the silent one when not logged in, and builds one JSON identity
 * used for two POSTs in order: the profile, then the engagements. The second call runs only when
 * the profile parsed and the task was not cancelled. The engagements answer is parsed twice, for
 * engagements and for in-feeds, and only a null engagement list fails the task. On success
 * onPostExecute broadcasts within this app's package and then reports to the optional listener.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;

/**
 * {@link android.os.AsyncTask} that fetches the user's profile, engagements and in-feed cards for
 * the current (or silent) identity, and broadcasts them as "EVENT_UP_DATA" ("bundle_up",
 * "bundle_engagements" and, when the server asked for cards, "bundle_infeeds"), on which the news
 * feeds add their grow cards.
 */
public class GetUserProfileTask extends RetryNetworkTask<Void, Void, GetUserProfileTask.Response> {

    private final TaskListener<Response> listener;

    public GetUserProfileTask(Context context, TaskListener<Response> listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Void... params) {
        String networkName, serverKey, userName;
        // All three values come from the same branch, so the identity never mixes logged-in and
        // silent fields.
        if (CommentsManager.isLoggedIn()) {
            networkName = CommentsManager.getNetworkName();
            serverKey = CommentsManager.getServerKey();
            userName = CommentsManager.getUserName();
        } else {
            networkName = CommentsManager.getSilentNetworkName();
            serverKey = CommentsManager.getSilentServerKey();
            userName = CommentsManager.getSilentUserName();
        }

        UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
        JsonObject identity = userProfileManager.getUserProfileJsonObject(networkName, serverKey, userName);
        UserProfile userProfile = userProfileManager.parseUserProfileResponse(
                execute(UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM, identity));
        if (userProfile == null || isCancelled()) {
            return null;
        }

        // Mutates the same identity after the profile call, so only the engagements request
        // carries time zone and locale.
        CommentsManager.addTZAndLocale(identity);
        String json = execute(UserProfileManager.URL_PERSONAL_ENG, identity);
        ArrayList<UserEngagement> engagements = userProfileManager.parseUserEngagementResponse(json);
        if (engagements == null) {
            return null;
        }

        Response response = new Response();
        response.userProfile = userProfile;
        response.engagements = engagements;
        // In-feeds come from the engagements answer. A null or empty list is still a success; it
        // only leaves the extra out of the broadcast.
        response.inFeeds = userProfileManager.parseInFeedsResponse(json);
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        // A cancelled task neither broadcasts nor calls the listener.
        if (isCancelled()) {
            return;
        }
        if (response != null) {
            Intent intent = new Intent("EVENT_UP_DATA");
            intent.putExtra("bundle_up", response.userProfile);
            intent.putParcelableArrayListExtra("bundle_engagements", response.engagements);
            if (response.inFeeds != null && !response.inFeeds.isEmpty()) {
                intent.putParcelableArrayListExtra("bundle_infeeds", response.inFeeds);
            }
            // setPackage limits delivery to receivers inside this app.
            context.sendBroadcast(intent.setPackage(context.getPackageName()));
        }
        // The listener may be null because the broadcast alone delivers the data.
        if (listener != null) {
            if (response == null) {
                listener.onError();
            } else {
                listener.onSuccess(response);
            }
        }
    }

    public static class Response {
        public UserProfile userProfile;
        public ArrayList<UserEngagement> engagements;
        public ArrayList<InFeed> inFeeds;
    }
}
