/*
 * Stand-in for the AppLovin MAX MaxAdWaterfallInfo (com.applovin.mediation): the mediation
 * waterfall an ad went through. The stand-in mediates nothing, so none is ever given.
 */
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {

    String getName();

    String getTestName();

    long getLatencyMillis();

    List<MaxNetworkResponseInfo> getNetworkResponses();
}
