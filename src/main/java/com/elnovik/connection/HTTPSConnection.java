/*
 * The app's HTTP(S) access over OkHttp. Every instance shares one OkHttpClient (getClient), which
 * also serves Glide's image loads; it uses the JVM's default proxy selector and the platform's
 * default trust, and carries the ServerKeyRecoveryInterceptor. GET answers come back as text
 * (null on any failure), POST bodies are JSON strings; the async forms call back on OkHttp's
 * threads.
 */
package com.elnovik.connection;

import android.content.Context;

import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HTTPSConnection {
    private static final String TAG = "HTTPSConnection";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient sClient;

    private final OkHttpClient client;

    public HTTPSConnection(Context context) {
        this.client = getClient(context);
    }

    public static synchronized OkHttpClient getClient(Context context) {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new ServerKeyRecoveryInterceptor())
                    .build();
        }
        return sClient;
    }

    /**
     * GETs url and returns the body of a successful answer; null when the request fails or the
     * server answers with an error status.
     */
    public String getDataFromServer(String url) {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                LogUtils.LOGW(TAG, "GET " + url + " answered " + response.code());
                return null;
            }
            return body.string();
        } catch (IOException | IllegalArgumentException e) {
            LogUtils.LOGW(TAG, "GET " + url + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * POSTs the JSON body to url and returns the open response; the caller reads and closes it.
     */
    public Response post(String url, String json) throws IOException {
        return client.newCall(postRequest(url, json)).execute();
    }

    public void getDataAsync(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(callback);
    }

    public void postDataAsync(String url, String json, Callback callback) {
        client.newCall(postRequest(url, json)).enqueue(callback);
    }

    private static Request postRequest(String url, String json) {
        return new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
    }
}
