/*
 * Stand-in for the AppLovin MAX MaxAdPlacerSettings (com.applovin.mediation.nativeAds.adPlacer):
 * where an ad placer would put native ads of a unit in a list.
 */
package com.applovin.mediation.nativeAds.adPlacer;

public class MaxAdPlacerSettings {

    private final String adUnitId;
    private int repeatingInterval;

    public MaxAdPlacerSettings(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRepeatingInterval(int repeatingInterval) {
        this.repeatingInterval = repeatingInterval;
    }
}
