/*
 * Stand-in for the Flurry Analytics Android SDK (com.flurry.android), which is not served here.
 * Only the members the app calls. Logged events are kept in memory, in the order received,
 * instead of being sent anywhere.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One logged event: its name and a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private FlurryAgent() {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        events.add(new Event(eventName, parameters == null
                ? new HashMap<String, String>() : new HashMap<>(parameters)));
    }

    /** The events logged so far, oldest first. */
    public static List<Event> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
