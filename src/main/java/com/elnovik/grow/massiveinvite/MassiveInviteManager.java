/*
 * The massive invite challenge: the user invites friends and wins when enough of them install the
 * app before the challenge ends. The status comes from the content server for the identity the
 * user has (login or silent account) and is kept in the preferences; MainActivity fetches it when
 * made, after each login and on an invite push. Fetching it tells the feeds
 * ("massive_invite_active") when a challenge is going, so they add the promoter or, once the user
 * started, the progress card. Starting the challenge shares the user's invite link.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGW;

public class MassiveInviteManager {

    public static final String TAG = MassiveInviteManager.class.getName();

    /**
     * Preference key for the raw JSON of the last "status" object the server returned. readStatus
     * parses it again on every call, so each getter sees the latest write.
     */
    private static final String KEY_STATUS = "mi_status";

    private static MassiveInviteManager instance;

    /**
     * These are static and set by updateURLs, which the constructor calls; they stay null until
     * the first instance is made.
     */
    private static String URL_STATUS;
    private static String URL_START;

    /**
     * The challenge as the server describes it.
     */
    public static class Status {
        public boolean supported;
        public boolean active;
        public boolean started;
        public boolean won;
        public int installsObtained;
        public int installsLeft;
        public int givenDays;
        public long endDate;
        public String inviteLink;
    }

    private final Context context;
    private final HTTPSConnection client;

    private MassiveInviteManager(Context context) {
        // The application context is kept so the singleton holds no activity; it is also used
        // later to send the broadcast.
        this.context = context.getApplicationContext();
        client = new HTTPSConnection(this.context);
        updateURLs();
    }

    /**
     * Synchronized so concurrent callers share one instance; only the first caller's context is
     * used.
     */
    public static synchronized MassiveInviteManager getInstance(Context context) {
        if (instance == null) {
            instance = new MassiveInviteManager(context);
        }
        return instance;
    }

    public static void updateURLs() {
        String host = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        if (host != null && host.startsWith("http://")) {
            host = "https://" + host.substring("http://".length());
        }
        String subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
        URL_STATUS = host + "api/" + subsystem + "/massive_invite_status.json";
        URL_START = host + "api/" + subsystem + "/start_massive_invite.json";
    }

    /**
     * The server offers the challenge for the current content language.
     */
    public static boolean isSupported() {
        // Returns false until a status has been fetched and stored.
        Status status = readStatus();
        return status != null && status.supported;
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed as a Status, since
     * Gson reports bad JSON with a RuntimeException; every caller treats null as no challenge.
     */
    private static Status readStatus() {
        String json = SharedPreference.readString(KEY_STATUS, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, Status.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Status getStatus() {
        return readStatus();
    }

    public boolean isChallengeGoing() {
        Status status = readStatus();
        // An active status whose endDate, in milliseconds, is not after the device clock does not
        // count as going.
        return status != null && status.active && status.endDate > System.currentTimeMillis();
    }

    public boolean hasUserStartedChallenge() {
        Status status = readStatus();
        return status != null && status.started;
    }

    public boolean hasWonChallenge() {
        Status status = readStatus();
        return status != null && status.won;
    }

    /**
     * Asks the server for the challenge of the user's identity.
     */
    public void fetchStatus() {
        // With no activity passed, nothing is shared when the answer arrives.
        post(URL_STATUS, null);
    }

    /**
     * Starts the challenge, or invites more friends once it is started: shares the invite link.
     */
    public void startChallenge(final Activity activity) {
        // A stored link is shared at once. If the challenge has not started, the start request is
        // also posted. Example: on the first tap with no stored link only the post runs, and the
        // link is shared from the response; once started, a tap only shares.
        Status status = readStatus();
        if (status != null && !TextUtils.isEmpty(status.inviteLink)) {
            share(activity, status.inviteLink);
        }
        if (status == null || !status.started) {
            AnalyticsManager.log("User started invite challenge");
            post(URL_START, activity);
        }
    }

    private void share(Activity activity, String inviteLink) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + inviteLink);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.invite_my_friends)));
    }

    private void post(String url, final Activity shareFrom) {
        // Requests need a non-empty userName in the base JSON. Without one the call is skipped
        // with only a log line, so callers get no answer.
        JsonObject body = CommentsManager.getBaseJsonObject();
        if (!body.has("userName") || body.get("userName").isJsonNull()
                || TextUtils.isEmpty(body.get("userName").getAsString())) {
            LOGW(TAG, "No identity for the invite challenge yet");
            return;
        }
        client.postDataAsync(url, body.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't reach the invite challenge");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success HTTP code leaves body null, which the check below logs and
                // ignores.
                String body = response.isSuccessful() ? response.body().string() : null;
                try {
                    JsonElement element = TextUtils.isEmpty(body) ? null : JsonParser.parseString(body);
                    JsonObject json = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
                    // The stored status is replaced only when "success" is true and a "status"
                    // object is present.
                    if (json == null || !json.has("success") || !json.get("success").getAsBoolean()
                            || !json.has("status")) {
                        LOGW(TAG, "No invite challenge status in " + body);
                        return;
                    }
                    // The old status is read before the overwrite so the share check compares
                    // against the previous link. The share then runs only when this answer brings
                    // the first link, which stops a second chooser after startChallenge already
                    // shared.
                    final Status oldStatus = readStatus();
                    final Status status = new Gson().fromJson(json.get("status"), Status.class);
                    // The status is stored as the server's own JSON, not re-serialized from the
                    // Status object.
                    SharedPreference.writeString(KEY_STATUS, json.get("status").toString());
                    if (shareFrom != null && (oldStatus == null || TextUtils.isEmpty(oldStatus.inviteLink))
                            && !TextUtils.isEmpty(status.inviteLink)) {
                        // share starts an activity, so it is moved to the activity's UI thread.
                        shareFrom.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                share(shareFrom, status.inviteLink);
                            }
                        });
                    }
                    // isChallengeGoing reads the status just written. The broadcast is limited to
                    // this app's package.
                    if (status.supported && isChallengeGoing()) {
                        context.sendBroadcast(new Intent("massive_invite_active").setPackage(context.getPackageName()));
                    }
                } catch (RuntimeException e) {
                    LOGE(TAG, "Couldn't parse the invite challenge status");
                }
            }
        });
    }
}
