/*
 * Stand-in for the AppLovin SDK's AppLovinSdk (com.applovin.sdk), which is not used from its
 * registry here: one SDK instance per process, ready at once (the stand-in needs no set-up), with
 * its settings.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null)
            instance = new AppLovinSdk();
        return instance;
    }

    public boolean isInitialized() {
        return true;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
