/*
 * Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads): the error an ad load
 * fails with. The response info the real SDK attaches is not kept.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain, AdError cause, Object responseInfo) {
        super(code, message, domain, cause);
    }
}
