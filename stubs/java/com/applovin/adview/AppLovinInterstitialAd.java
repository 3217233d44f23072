/*
 * Stand-in for the AppLovin SDK's AppLovinInterstitialAd (com.applovin.adview). The app only names
 * it as a type (InterstitialMoPubAdapter shows through MaxInterstitialAd), so it carries nothing.
 */
package com.applovin.adview;

public class AppLovinInterstitialAd {
}
