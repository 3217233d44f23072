/*
 * Stand-in for the AppLovin MAX MaxAdRevenueListener (com.applovin.mediation): told the revenue of
 * each shown ad.
 */
package com.applovin.mediation;

public interface MaxAdRevenueListener {

    void onAdRevenuePaid(MaxAd ad);
}
