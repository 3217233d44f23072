/*
 * Stand-in for Facebook Audience Network's Ad (com.facebook.ads), which is not used from its
 * registry here: an ad that can be (re)loaded.
 */
package com.facebook.ads;

public interface Ad {

    /**
     * Loads the ad again with the listener of its last load.
     */
    void loadAd();
}
