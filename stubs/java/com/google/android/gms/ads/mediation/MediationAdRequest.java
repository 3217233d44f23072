/*
 * Stand-in for Google Mobile Ads' MediationAdRequest (com.google.android.gms.ads.mediation). The
 * app's custom events are handed null for it, so it carries nothing.
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
