/*
 * Recovers a commenting identity's server key that the content server no longer accepts. Server
 * keys are issued by a locale's content host, so after a change of content language the new host
 * may answer a request made with the old key with HTTP 401. For such an answer to a JSON POST
 * that carries a "serverKey" (at any depth, as in {"author": identity}), on the current locale's
 * content host, the interceptor asks the Recovery that the comments identity registered
 * (setRecovery) for a fresh key, puts it in place of the old one in the body and sends the request
 * once more. A host whose recovery failed is not
 * asked again until the locale changes (onLocaleChanged), which also moves the watched host.
 */
package com.elnovik.connection;

import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

public class ServerKeyRecoveryInterceptor implements Interceptor {
    private static final String TAG = "ServerKeyRecovery";
    private static final int HTTP_UNAUTHORIZED = 401;

    /**
     * Gets a server key for the current identity from the current locale's content host; null
     * when none could be had.
     */
    public interface Recovery {
        String recoverServerKey();
    }

    private static volatile Recovery sRecovery;
    private static volatile String sContentHost;
    private static volatile boolean sRecoveryFailed;

    public static void setRecovery(Recovery recovery) {
        sRecovery = recovery;
    }

    /**
     * Called by LocaleManager.setLocale after the content language changed.
     */
    public static void onLocaleChanged() {
        sContentHost = currentContentHost();
        sRecoveryFailed = false;
        LogUtils.LOGI(TAG, "Watching " + sContentHost);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (response.code() != HTTP_UNAUTHORIZED || sRecoveryFailed || sRecovery == null
                || !isOnContentHost(request.url())) {
            return response;
        }
        JsonObject body = jsonBody(request);
        String oldKey = body == null ? null : findServerKey(body);
        if (oldKey == null) {
            return response;
        }

        String newKey = sRecovery.recoverServerKey();
        if (newKey == null || newKey.equals(oldKey)) {
            LogUtils.LOGW(TAG, "Could not recover the server key for " + request.url().host());
            sRecoveryFailed = true;
            return response;
        }
        LogUtils.LOGI(TAG, "Recovered the server key, resending " + request.url().encodedPath());
        replaceServerKey(body, newKey);
        response.close();
        MediaType type = request.body().contentType();
        return chain.proceed(request.newBuilder()
                .method(request.method(), RequestBody.create(type, body.toString()))
                .build());
    }

    private static String findServerKey(JsonObject object) {
        JsonElement key = object.get("serverKey");
        if (key != null && key.isJsonPrimitive()) {
            return key.getAsString();
        }
        for (String name : object.keySet()) {
            JsonElement child = object.get(name);
            if (child.isJsonObject()) {
                String found = findServerKey(child.getAsJsonObject());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void replaceServerKey(JsonObject object, String newKey) {
        if (object.has("serverKey")) {
            object.addProperty("serverKey", newKey);
        }
        for (String name : object.keySet()) {
            JsonElement child = object.get(name);
            if (child.isJsonObject()) {
                replaceServerKey(child.getAsJsonObject(), newKey);
            }
        }
    }

    private static boolean isOnContentHost(HttpUrl url) {
        if (sContentHost == null) {
            sContentHost = currentContentHost();
        }
        HttpUrl host = sContentHost == null ? null : HttpUrl.parse(sContentHost);
        return host != null && host.host().equals(url.host());
    }

    private static String currentContentHost() {
        try {
            return LocaleManager.getInstance().getCurrentLocale().getContentHost();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject jsonBody(Request request) throws IOException {
        if (request.body() == null || !"POST".equals(request.method())) {
            return null;
        }
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        try {
            JsonElement element = JsonParser.parseString(buffer.readUtf8());
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
