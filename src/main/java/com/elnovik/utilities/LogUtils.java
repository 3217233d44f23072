/*
 * The app's logging front over android.util.Log. LOGx(tag, message) logs one message under a tag.
 * LOGD(format, args...) formats its message with String.format under the app's default tag.
 * LOG_MONETIZATION(tag, format, args...) logs an ad (monetization) message under TAG_MONETIZATION
 * with the caller's tag in front of the message. TAG_UPDATE_PROMPT prefixes the in-app update
 * prompt's messages.
 */
package com.elnovik.utilities;

import android.util.Log;

import java.util.IllegalFormatException;

public class LogUtils {
    public static final String TAG = "Elnovik";
    public static final String TAG_MONETIZATION = "Monetization";
    public static final String TAG_UPDATE_PROMPT = "UpdatePrompt: ";

    private LogUtils() {
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * Formats the message with args and logs it under the default tag; a single argument logs
     * the text as it is.
     */
    public static void LOGD(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void LOG_MONETIZATION(String tag, String format, Object... args) {
        Log.i(TAG_MONETIZATION, tag + " - " + format(format, args));
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + java.util.Arrays.toString(args);
        }
    }
}
