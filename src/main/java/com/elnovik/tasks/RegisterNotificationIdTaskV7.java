/*
 * Waits on Firebase for the token, falling back to the stored one, then gathers the current
 * locale's host and subsystem, the app version and both topic lists from TopicDBAdapter. There are
 * three outcomes. An HTTP failure or missing body writes nothing. An answer without success true
 * or without deviceHash writes only dev_hash. A full answer writes the token, version and hash.
 * Exceptions, including an answer that is not a JSON object, return false without writing.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Registers the device's push token with the current content language's server, with the topics
 * the user follows and blocks, so that pushes follow them: POST {"user":identity,
 * "registrationId", "deviceId", "appVersion", "followedTopics":[…], "blockedTopics":[…], time zone
 * and locale} to {content host, https}api/{subsystem}/register_notification_id.json, answered
 * {"success":true, "deviceHash":n}. It is run again whenever those topics change.
 * On success it stores gcm_reg_id, registered_app_ver and dev_hash, which
 * CommonUtilities.shouldRegisterForGCM and getRegistrationId read; a refused registration stores
 * dev_hash -1, so the next check registers again.
 */
public class RegisterNotificationIdTaskV7 extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "GCM";
    /**
     * Upper bound on the wait for Firebase; when it passes, Tasks.await throws and the stored
     * token is used instead.
     */
    private static final long TOKEN_TIMEOUT_SECONDS = 30;

    private final Context mContext;

    public RegisterNotificationIdTaskV7(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * The push token from Firebase Messaging; the stored one when Firebase cannot give it.
     */
    private static String getToken() {
        try {
            // Tasks.await blocks the calling thread, which is acceptable only because getToken is
            // called from doInBackground.
            return Tasks.await(FirebaseMessaging.getInstance().getToken(), TOKEN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Could not get the push token: " + e.getMessage());
            // Yields "" when nothing was stored, and doInBackground then stops before any request.
            return SharedPreference.readString("gcm_reg_id", "");
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String token = getToken();
        if (TextUtils.isEmpty(token)) {
            LogUtils.LOGW(TAG, "No push token to register");
            return false;
        }

        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        // Same URL rule as the delete request: an http host is switched to https, other hosts are
        // used as they are, and "api/" follows with no separator added.
        String url = locale.getContentHost().replaceFirst("^http://", "https://")
                + "api/" + locale.getSubsystem() + "/register_notification_id.json";
        int appVersion = CommonUtilities.getAppVersion(mContext);

        TopicDBAdapter topicDBAdapter = TopicDBAdapter.getInstance(mContext);
        // Topics of both favourite types count as followed; topics of any other type are not sent
        // as followed.
        List<Integer> followedTypes = new ArrayList<>();
        followedTypes.add(Constants.FAVOURITE);
        followedTypes.add(Constants.FAVOURITE_AND_READ_LATER);
        JsonArray followedTopics = new JsonArray();
        for (Topic topic : topicDBAdapter.getTopicsByTypeIn(followedTypes)) {
            followedTopics.add(topic.getTopicName());
        }
        JsonArray blockedTopics = new JsonArray();
        for (String name : topicDBAdapter.getBlockedTopicName()) {
            blockedTopics.add(name);
        }

        JsonObject body = new JsonObject();
        body.add("user", CommentsManager.getBaseJsonObject());
        body.addProperty("registrationId", token);
        body.addProperty("deviceId", CommonUtilities.getAndroidUniqueID(mContext));
        body.addProperty("appVersion", appVersion);
        body.add("followedTopics", followedTopics);
        body.add("blockedTopics", blockedTopics);
        // Time zone and locale are added at the top level of the body, beside registrationId and
        // the topic lists.
        CommentsManager.addTZAndLocale(body);

        try (Response response = new HTTPSConnection(mContext).post(url, body.toString())) {
            ResponseBody responseBody = response.body();
            // Nothing is written on an HTTP error, so values from an earlier registration stay in
            // place.
            if (!response.isSuccessful() || responseBody == null) {
                LogUtils.LOGW(TAG, "Registration answered " + response.code());
                return false;
            }
            JsonObject answer = JsonParser.parseString(responseBody.string()).getAsJsonObject();
            // Missing success, success false, or a missing deviceHash all count as a refusal.
            if (!answer.has("success") || !answer.get("success").getAsBoolean() || !answer.has("deviceHash")) {
                LogUtils.LOGW(TAG, "Registration refused");
                // Only dev_hash is reset here; gcm_reg_id and registered_app_ver keep their
                // earlier values.
                SharedPreference.writeLong("dev_hash", -1L);
                return false;
            }
            // Token and app version are stored only after a full success, next to the hash the
            // server returned.
            SharedPreference.writeString("gcm_reg_id", token);
            SharedPreference.writeInteger("registered_app_ver", appVersion);
            SharedPreference.writeLong("dev_hash", answer.get("deviceHash").getAsLong());
            LogUtils.LOGI(TAG, "Registered for push messages");
            return true;
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Could not register for push messages: " + e.getMessage());
            return false;
        }
    }
}
