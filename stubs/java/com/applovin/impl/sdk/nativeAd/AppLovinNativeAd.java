/*
 * Stand-in for the AppLovin SDK's AppLovinNativeAd (com.applovin.impl.sdk.nativeAd). The app only
 * names it as a field type, so it carries nothing.
 */
package com.applovin.impl.sdk.nativeAd;

public class AppLovinNativeAd {
}
