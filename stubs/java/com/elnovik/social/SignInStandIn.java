/*
 * Stand-in for the Facebook Login SDK and the Google Sign-In SDK, which this build does not use
 * (sign-in services). A plain sign-in: signIn() succeeds on the main looper with this device's
 * account for the network (an id derived from the network name and the device id), a new access
 * token each time and a plain profile name; signOut() ends the session. It shows no screen, so it
 * takes no activity result, and it has no picture service, so its accounts have no picture URL.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignInStandIn {

    public static class Account {
        public final String id;
        public final String name;
        public final String token;
        public final String pictureUrl;

        Account(String id, String name, String token, String pictureUrl) {
            this.id = id;
            this.name = name;
            this.token = token;
            this.pictureUrl = pictureUrl;
        }
    }

    public interface Callback {
        void onSignedIn(Account account);

        void onSignInFailed();
    }

    private static final Map<String, SignInStandIn> clients = new HashMap<>();

    private final String network;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Account account;

    private SignInStandIn(String network) {
        this.network = network;
    }

    public static synchronized SignInStandIn forNetwork(String network) {
        SignInStandIn client = clients.get(network);
        if (client == null) {
            client = new SignInStandIn(network);
            clients.put(network, client);
        }
        return client;
    }

    public void signIn(Activity activity, final Callback callback) {
        String deviceId = activity == null ? null
                : Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            deviceId = "device";
        }
        String id = UUID.nameUUIDFromBytes((network + ":" + deviceId).getBytes(StandardCharsets.UTF_8)).toString();
        final Account signedIn = new Account(id, network + " user", UUID.randomUUID().toString(), null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                account = signedIn;
                callback.onSignedIn(signedIn);
            }
        });
    }

    public void signOut() {
        account = null;
    }

    public Account getCurrentAccount() {
        return account;
    }

    /**
     * The stand-in starts no activity, so no result is ever its own.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
