/*
 * Collects the advertising id and the device location and keeps them in static fields shared by
 * every instance. fetchAdInfo starts the background id lookup only while no id is stored, and
 * otherwise replays the stored values to the listener. Location collection is handed to
 * LocationCollector, whose callback writes the static location. Only the application context is
 * kept, so no activity is held.
 */
package tv.teads.sdk.android.engine.web.playservices;

import android.content.Context;
import android.text.TextUtils;

import tv.teads.logger.ConsoleLog;

/**
 * This helper has to be used on the UIThread.
 */
public class PlayServicesManager implements LocationListener, AdvertisingInfoTask.Listener {
    public static String advertisingId;
    public static String location;
    public static Boolean limitAdTracking = false;

    private Context context;
    private OnAdvertisingIdAvailableListener adListener;

    public PlayServicesManager(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public void setAdListener(OnAdvertisingIdAvailableListener adListener) {
        this.adListener = adListener;
    }

    public void fetchAdInfo(boolean forceLocation) {
        // After the first lookup completes, the id is non-null, even when it is empty because of a
        // failure, so later calls reuse it instead of fetching again.
        if (advertisingId == null) {
            new AdvertisingInfoTask(this).execute(context);
        } else if (adListener != null) {
            adListener.onAdvertisingIdAvailable(advertisingId, limitAdTracking);
        }

        // Passing true clears the stored location and skips collection for this call.
        if (forceLocation) location = "";
        else if (TextUtils.isEmpty(location)) {
            collectLocation(context);
        }

    }

    private void collectLocation(Context context) {
        try {
            LocationCollector locationCollector = new LocationCollector(this);
            locationCollector.requestLocation(context);
        } catch (NoClassDefFoundError e) {
            onLocationReceived(false, "No play services");
        }
    }

    @Override
    public void onLocationReceived(boolean received, String location) {
        if (received) {
            PlayServicesManager.location = location;
            ConsoleLog.i(PlayServicesManager.class.getSimpleName(), "Location received : " + PlayServicesManager.location);
        } else {
            ConsoleLog.d(PlayServicesManager.class.getSimpleName(), "Fail to retrieve location");
            PlayServicesManager.location = "";
        }
    }

    @Override
    public void onAdvertisingIdReceived(final String advertisingId, final boolean limitAdTracking) {
        PlayServicesManager.advertisingId = advertisingId;
        PlayServicesManager.limitAdTracking = limitAdTracking;

        if (adListener != null) {
            adListener.onAdvertisingIdAvailable(advertisingId, limitAdTracking);
        }
    }

    public interface OnAdvertisingIdAvailableListener {
        void onAdvertisingIdAvailable(String advertisingId, boolean limitAdTracking);
    }
}
