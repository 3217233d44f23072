/*
 * Stand-in for the AppLovin MAX MaxAdViewAdListener (com.applovin.mediation): the events of a
 * banner or MREC view.
 */
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {

    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
