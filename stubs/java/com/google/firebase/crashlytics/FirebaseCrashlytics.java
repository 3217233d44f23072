/*
 * Stand-in for Google's Firebase Crashlytics SDK (com.google.firebase:firebase-crashlytics), which
 * is not served here. Only the members the app calls. Log lines and recorded exceptions are kept
 * in memory, in the order received, instead of being reported.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        logs.add(message);
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    /** The log lines so far, oldest first. */
    public List<String> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    /** The recorded exceptions so far, oldest first. */
    public List<Throwable> getRecordedExceptions() {
        synchronized (exceptions) {
            return new ArrayList<>(exceptions);
        }
    }
}
