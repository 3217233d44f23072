/*
 * Stand-in for the in-read ad SDK's LocationListener
 * (tv.teads.sdk.android.engine.web.playservices), which no registry serves: told the device's
 * location ("latitude,longitude") or why none was had.
 */
package tv.teads.sdk.android.engine.web.playservices;

public interface LocationListener {

    void onLocationReceived(boolean received, String location);
}
