/*
 * Reads the stored push token first, and builds and sends the delete request only when a token
 * exists and both execute arguments are present. The result is whether the server answered with a
 * success status. wasRegistered is set in the background step and read afterwards in
 * onPostExecute. Because of that, re-registration starts whenever a token was stored, even when
 * the delete failed or the arguments were missing.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import okhttp3.Response;

/**
 * Takes the device's push registration off the server of a content language the user left:
 * execute(contentHost, subsystem) of that language POSTs {"user":identity, "registrationId",
 * "deviceId"} to {contentHost, https}api/{subsystem}/delete_notification_id.json. Then the device
 * registers with the current language's server (RegisterNotificationIdTaskV7).
 */
public class DeleteRegistrationTaskV7 extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "GCM";

    private final Context mContext;
    private boolean wasRegistered;

    public DeleteRegistrationTaskV7(Context context) {
        this.mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String token = SharedPreference.readString("gcm_reg_id", "");
        // Set before the argument checks, so onPostExecute sees it whichever early return is
        // taken.
        wasRegistered = !TextUtils.isEmpty(token);
        if (!wasRegistered || params == null || params.length < 2 || params[0] == null) {
            return false;
        }
        String url = params[0].replaceFirst("^http://", "https://")
                + "api/" + params[1] + "/delete_notification_id.json";

        JsonObject body = new JsonObject();
        body.add("user", CommentsManager.getBaseJsonObject());
        body.addProperty("registrationId", token);
        body.addProperty("deviceId", CommonUtilities.getAndroidUniqueID(mContext));
        // try-with-resources closes the response, and any exception from building or sending the
        // request ends as false.
        try (Response response = new HTTPSConnection(mContext).post(url, body.toString())) {
            return response.isSuccessful();
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Could not delete the registration: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The delete outcome passed in is not consulted; only whether a token existed decides.
        if (wasRegistered) {
            new RegisterNotificationIdTaskV7(mContext).execute();
        }
    }
}
