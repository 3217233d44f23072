/*
 * Stand-in for the AppLovin MAX MaxError (com.applovin.mediation): why an ad failed to load or
 * show. The stand-in runs no mediation waterfall, so an error has none.
 */
package com.applovin.mediation;

public class MaxError {

    public static final int INVALID_AD_UNIT_ID = -5603;
    public static final int AD_NOT_READY = -24;

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }
}
