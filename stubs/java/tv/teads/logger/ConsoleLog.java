/*
 * Stand-in for the in-read ad SDK's logger (tv.teads.logger.ConsoleLog), which no registry
 * serves: writes to the Android log.
 */
package tv.teads.logger;

import android.util.Log;

public class ConsoleLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
