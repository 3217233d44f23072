/*
 * Stand-in for the Airbridge SDK (co.ab180.airbridge), which no registry serves: the events and
 * push token the app reports are kept in this process and logged, not sent.
 */
package co.ab180.airbridge;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Airbridge {

    private static final String TAG = "Airbridge";
    private static final int MAX_EVENTS = 100;

    private static final List<String> trackedEvents = Collections.synchronizedList(new ArrayList<String>());
    private static volatile String pushToken;

    public static void trackEvent(String category, Map<String, Object> semanticAttributes) {
        trackEvent(category, semanticAttributes, null);
    }

    public static void trackEvent(String category, Map<String, Object> semanticAttributes, Map<String, Object> customAttributes) {
        String event = category + " " + semanticAttributes + (customAttributes != null ? " " + customAttributes : "");
        synchronized (trackedEvents) {
            if (trackedEvents.size() == MAX_EVENTS)
                trackedEvents.remove(0);
            trackedEvents.add(event);
        }
        Log.i(TAG, "trackEvent " + event);
    }

    public static void registerPushToken(String token) {
        pushToken = token;
        Log.i(TAG, "registerPushToken " + token);
    }
}
