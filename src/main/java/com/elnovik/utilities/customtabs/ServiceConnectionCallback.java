package com.elnovik.utilities.customtabs;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Receives the connection state of the Custom Tabs service bound through ServiceConnection.
 */
public interface ServiceConnectionCallback {
    /**
     * Called when the service is connected.
     *
     * @param client a CustomTabsClient
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected.
     */
    void onServiceDisconnected();
}
