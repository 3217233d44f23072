/*
 * Stand-in for the AppLovin MAX MaxNetworkResponseInfo (com.applovin.mediation): one network's
 * answer within a waterfall.
 */
package com.applovin.mediation;

public interface MaxNetworkResponseInfo {

    MaxError getError();
}
