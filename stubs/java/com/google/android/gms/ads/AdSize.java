/*
 * Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads). The app only passes it
 * around (null) in its custom-event banners, so it carries nothing.
 */
package com.google.android.gms.ads;

public final class AdSize {
}
