/*
 * Connectivity checks. isNetworkAvailable tells whether the device has a connected network;
 * hasInternet whether that network offers internet access, as reported in ad error events.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtil {

    private NetworkUtil() {
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context answers false without any system lookup.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // A missing active network, for example in airplane mode, or one that is only connecting,
        // counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasInternet(Context context) {
        if (!isNetworkAvailable(context)) {
            return false;
        }
        // getActiveNetwork and network capabilities are queried only on API 23 and above. cm is
        // not null-checked again because isNetworkAvailable has already obtained it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        // Below API 23, or when the capabilities cannot be read, a connected network is taken to
        // have internet access.
        return true;
    }
}
