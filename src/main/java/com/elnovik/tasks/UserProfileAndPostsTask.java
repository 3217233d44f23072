/*
 * Fetches a user's profile and that user's posts in one background run, then hands both to a
 * listener. One request body is built from the network name, server key and user name and is
 * posted first to the profile endpoint, then to a content endpoint chosen by the current locale's
 * subsystem. Posts are stored in DataManager only when both replies parse. The one-argument
 * constructor takes the identity from CommentsManager, while the other constructor receives it
 * directly.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.JsonObject;
import com.elnovik.data.DataManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;

import java.util.List;

public class UserProfileAndPostsTask extends RetryNetworkTask<Void, Void, UserProfileAndPostsTask.Response> {

    private TaskListener<Response> listener;
    protected final String networkName;
    protected final String serverKey;
    protected final String userName;

    public UserProfileAndPostsTask(Context context) {
        super(context);

        // Use the logged-in identity when there is one, or the silent identity otherwise; all
        // three final fields must be set in each branch.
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

    /**
     * With no listener set, onPostExecute does nothing and the result is dropped.
     */
    public void setListener(TaskListener<Response> listener) {
        this.listener = listener;
    }

    public UserProfileAndPostsTask(Context context, String networkName, String serverKey,
                                   String userName, TaskListener<Response> listener) {
        super(context);
        this.networkName = networkName;
        this.serverKey = serverKey;
        this.userName = userName;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return getResponse();
    }

    protected Response getResponse() {
        final UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
        final String url = UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM;
        final JsonObject postObject = userProfileManager.getUserProfileJsonObject(networkName, serverKey, userName);
        String jsonResponse = execute(url, postObject);
        final UserProfile userProfile = userProfileManager.parseUserProfileResponse(jsonResponse);

        // A cancellation seen here skips the second network request.
        if (isCancelled()) {
            return null;
        }

        final SoapboxManager soapboxManager = SoapboxManager.getInstance(context);
        final String url2 = String.format(SoapboxManager.URL_GET_USER_GENERATED_CONTENT_UP,
                LocaleManager.getInstance().getCurrentLocale().getSubsystem());
        // The same request body is reused, so both requests describe the same user.
        jsonResponse = execute(url2, postObject);
        List<SoapboxEntry> posts = soapboxManager.parseGetUserGeneratedContentResponse(jsonResponse);

        // If either parse gave null, the task returns null and no posts are stored; onPostExecute
        // then reports an error.
        if (posts == null || userProfile == null) {
            return null;
        }

        for (SoapboxEntry soapboxEntry : posts) {
            DataManager.getInstance().storeSoapboxEntry(soapboxEntry.mailbox, soapboxEntry);
        }

        Response response = new Response();
        response.userProfile = userProfile;
        response.posts = posts;

        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (listener != null) {
            // A cancelled task reports an error even if a response was built.
            if (response == null || isCancelled()) {
                listener.onError();
            } else {
                listener.onSuccess(response);
            }
        }
    }

    public static class Response {
        public UserProfile userProfile;
        public List<SoapboxEntry> posts;
    }
}
