package com.elnovik.utilities.customtabs;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * Passes the Custom Tabs service connection events on to a ServiceConnectionCallback. The
 * callback is held weakly so a bound connection does not keep its activity helper alive.
 */
public class ServiceConnection extends CustomTabsServiceConnection {

    private final WeakReference<ServiceConnectionCallback> connectionCallback;

    public ServiceConnection(ServiceConnectionCallback connectionCallback) {
        this.connectionCallback = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        ServiceConnectionCallback callback = connectionCallback.get();
        if (callback != null) {
            callback.onServiceConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ServiceConnectionCallback callback = connectionCallback.get();
        if (callback != null) {
            callback.onServiceDisconnected();
        }
    }
}
