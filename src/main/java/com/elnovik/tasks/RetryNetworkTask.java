/*
 * Base of the app's AsyncTasks that read from the servers. execute(url) GETs and execute(url,
 * body) POSTs a JSON body through the shared HTTPSConnection client. A request that gets no
 * answer or a 5xx status is tried again, up to MAX_ATTEMPTS in all, with a growing pause, unless
 * the task has been cancelled; another error status ends it at once. Each returns the answer's
 * text, or null when it failed.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class RetryNetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = "RetryNetworkTask";
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_PAUSE_MS = 500;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    protected final Context context;
    private final OkHttpClient client;

    public RetryNetworkTask(Context context) {
        this.context = context;
        this.client = HTTPSConnection.getClient(context);
    }

    protected String execute(String url) {
        return executeWithRetries(new Request.Builder().url(url).get().build());
    }

    protected String execute(String url, JsonObject body) {
        return executeWithRetries(new Request.Builder().url(url)
                .post(RequestBody.create(JSON, body.toString())).build());
    }

    private String executeWithRetries(Request request) {
        for (int attempt = 1; attempt <= MAX_ATTEMPTS && !isCancelled(); attempt++) {
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null) {
                    return body.string();
                }
                LogUtils.LOGW(TAG, String.format("%s %s answered %d (attempt %d)",
                        request.method(), request.url(), response.code(), attempt));
                if (response.code() < 500) {
                    return null;
                }
            } catch (IOException e) {
                LogUtils.LOGW(TAG, String.format("%s %s failed: %s (attempt %d)",
                        request.method(), request.url(), e.getMessage(), attempt));
            }
            if (attempt < MAX_ATTEMPTS) {
                try {
                    Thread.sleep(RETRY_PAUSE_MS * attempt);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }
}
