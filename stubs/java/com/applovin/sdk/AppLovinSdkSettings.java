/*
 * Stand-in for the AppLovin SDK's AppLovinSdkSettings (com.applovin.sdk): whether the ads play
 * muted.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {

    private boolean muted;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
