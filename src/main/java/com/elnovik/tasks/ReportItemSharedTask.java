/*
 * Sends a single background POST saying an item was shared, and yields true only when the server
 * answers with a 2xx status. Unlike the opened-item report, nothing here records which items were
 * already reported, so each execution sends a fresh request for its URI.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import okhttp3.Response;

/**
 * Reports to the server that the user shared an item: POST {"user":identity, "uri":item URI} to
 * {content host, https}api/{subsystem}/item_shared.json.
 */
public class ReportItemSharedTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "ReportItemSharedTask";

    private final Context mContext;

    public ReportItemSharedTask(Context context) {
        // Keeps the application context rather than the caller's, so a task still running after an
        // Activity closes holds no reference to that Activity.
        this.mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // With no URI given, the task returns false without building a URL or making a request.
        if (params == null || params.length == 0) {
            return false;
        }
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        String url = locale.getContentHost().replaceFirst("^http://", "https://")
                + "api/" + locale.getSubsystem() + "/item_shared.json";

        JsonObject body = new JsonObject();
        body.add("user", CommentsManager.getBaseJsonObject());
        body.addProperty("uri", params[0]);
        // try-with-resources closes the response; any failure, network or otherwise, is logged and
        // turned into false instead of crashing the background thread.
        try (Response response = new HTTPSConnection(mContext).post(url, body.toString())) {
            return response.isSuccessful();
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Could not report the shared item: " + e.getMessage());
            return false;
        }
    }
}
