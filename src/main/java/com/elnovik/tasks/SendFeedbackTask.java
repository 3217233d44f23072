/*
 * Posts the user's feedback on AsyncTask's background thread, then hands the outcome to the
 * callback from onPostExecute on the UI thread. doInBackground returns the raw answer text only
 * when the status is 2xx, a body is present and it parses as a JSON object whose "success" is
 * true. Any other outcome yields null, which the callback receives as onReceiveError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends the user's feedback text to the server: POST {"user":identity, "feedback":text} to
 * {content host, https}api/{subsystem}/send_feedback.json, answered {"success":true}. The
 * callback gets the answer's text, or onReceiveError when it failed.
 */
public class SendFeedbackTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "SendFeedbackTask";

    private final Context mContext;
    private final SendFeedbackResult mResult;

    public SendFeedbackTask(Context context, SendFeedbackResult callback) {
        this.mContext = context.getApplicationContext();
        this.mResult = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // No feedback text means no request is made; the null result still reaches onReceiveError.
        if (params == null || params.length == 0) {
            return null;
        }
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        String url = locale.getContentHost().replaceFirst("^http://", "https://")
                + "api/" + locale.getSubsystem() + "/send_feedback.json";

        JsonObject body = new JsonObject();
        body.add("user", CommentsManager.getBaseJsonObject());
        body.addProperty("feedback", params[0]);
        try (Response response = new HTTPSConnection(mContext).post(url, body.toString())) {
            ResponseBody responseBody = response.body();
            // A non-2xx status or a missing body is treated as failure without reading or parsing
            // anything.
            if (!response.isSuccessful() || responseBody == null) {
                return null;
            }
            String result = responseBody.string();
            // Malformed JSON, or JSON that is not an object, throws here and is caught below as a
            // failure. An answer like {"success":false}, or one with no "success" key, returns
            // null.
            JsonObject answer = JsonParser.parseString(result).getAsJsonObject();
            return answer.has("success") && answer.get("success").getAsBoolean() ? result : null;
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Could not send the feedback: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Without a callback the result is simply dropped.
        if (mResult == null) {
            return;
        }
        // A non-null result always means the server confirmed success, since doInBackground
        // returns null for every other case.
        if (result != null) {
            mResult.onReceiveResult(result);
        } else {
            mResult.onReceiveError();
        }
    }

    public interface SendFeedbackResult {
        void onReceiveResult(String result);

        void onReceiveError();
    }
}
