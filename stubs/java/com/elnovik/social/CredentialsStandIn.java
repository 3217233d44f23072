/*
 * Stand-in for Google's Smart Lock for Passwords credentials API, which this build does not use
 * (a sign-in service). A plain store: save() keeps the credential for the running process,
 * replacing one with the same id and account type, and reports success on the main looper.
 */
package com.elnovik.social;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class CredentialsStandIn {

    public static class Credential {
        public final String id;
        public final String accountType;
        public final String name;

        public Credential(String id, String accountType, String name) {
            this.id = id;
            this.accountType = accountType;
            this.name = name;
        }
    }

    public interface SaveCallback {
        void onSaved(Credential credential);
    }

    private static final List<Credential> saved = new ArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void save(final Credential credential, final SaveCallback callback) {
        synchronized (saved) {
            for (int i = saved.size() - 1; i >= 0; i--) {
                Credential old = saved.get(i);
                if (old.id.equals(credential.id) && old.accountType.equals(credential.accountType)) {
                    saved.remove(i);
                }
            }
            saved.add(credential);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSaved(credential);
            }
        });
    }
}
