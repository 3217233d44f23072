/*
 * Stand-in for Facebook Audience Network's AdSettings (com.facebook.ads): the test devices the app
 * registers.
 */
package com.facebook.ads;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdSettings {

    private static final Set<String> testDevices = Collections.synchronizedSet(new HashSet<String>());

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
