/*
 * Looks up the device's last known location through Google Play Services and reports it to a
 * listener as "latitude,longitude", or reports a failure with a reason. The result is kept in a
 * static cache shared by all instances, and a non-empty cached value is returned at once without
 * connecting. requestLocation builds and connects a client, and the connection callbacks then read
 * the location, report it and disconnect. Every failure path stores an empty string, so a later
 * request tries again.
 */
package tv.teads.sdk.android.engine.web.playservices;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationCollector implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Empty or null both mean no usable location, since TextUtils.isEmpty treats them alike.
     */
    private static String cachedLocation;

    private GoogleApiClient apiClient;
    private LocationListener listener;

    public LocationCollector(final LocationListener listener) {
        this.listener = listener;
    }

    void requestLocation(Context context) {
        if (!TextUtils.isEmpty(cachedLocation)) {
            listener.onLocationReceived(true, cachedLocation);
            return;
        }
        // Either fine or coarse permission is enough; only when both are denied does it report
        // failure without connecting.
        if(context.getPackageManager().checkPermission(permission.ACCESS_FINE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED
                && context.getPackageManager().checkPermission(permission.ACCESS_COARSE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
        {
            cachedLocation = "";
            listener.onLocationReceived(false, "No permission");
            return;
        }
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (lastLocation != null) {

                // For example, latitude 48.85 and longitude 2.35 are stored as "48.85,2.35".
                cachedLocation = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
                listener.onLocationReceived(true, cachedLocation);
            } else {
                cachedLocation = "";
                listener.onLocationReceived(false, "Null location");
            }
        } catch (Throwable e) {
            cachedLocation = "";
            listener.onLocationReceived(false, "Exception " + e.toString());
        }
        // Disconnects after every outcome, so the client serves a single lookup.
        disconnectClient();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        cachedLocation = "";
        listener.onLocationReceived(false, "Connection failed");
        disconnectClient();
    }

    @Override
    public void onConnectionSuspended(int i) {
        cachedLocation = "";
        listener.onLocationReceived(false, "Connection suspended");
        disconnectClient();
    }

    private void disconnectClient() {
        if (apiClient != null) {
            // Unregistering first stops any further callbacks from reaching this instance after
            // the disconnect.
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);
            apiClient.disconnect();
        }
    }
}
