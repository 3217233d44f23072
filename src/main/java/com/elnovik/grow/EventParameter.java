/*
 * One named parameter of an analytics event (AnalyticsManager.log); the value is kept as given
 * and sent as its text.
 */
package com.elnovik.grow;

public class EventParameter {
    private final String name;
    private final Object value;

    private EventParameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public static EventParameter from(String name, Object value) {
        return new EventParameter(name, value);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
