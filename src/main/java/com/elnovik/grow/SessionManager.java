/*
 * Tracks whether the app is on screen: ElnoVikApplication registers it for every activity's
 * lifecycle, and it counts the activities started and not yet stopped. A push that arrives while
 * one is on screen is shown in the app (FCMMessagingService sends a broadcast) instead of as a
 * notification.
 */
package com.elnovik.grow;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class SessionManager implements Application.ActivityLifecycleCallbacks {
    private static int startedActivities;

    public static boolean isAppOnForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
