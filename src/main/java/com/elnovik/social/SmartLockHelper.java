/*
 * Saves the credential of the identity the user comments with, so the network's account can sign
 * in again as that identity.
 */
package com.elnovik.social;

import android.app.Activity;

import static com.elnovik.utilities.LogUtils.LOGI;

public class SmartLockHelper {

    public static final String TAG = SmartLockHelper.class.getName();

    public static void saveCredential(Activity activity, CredentialsStandIn.Credential credential) {
        if (activity == null || credential == null) {
            return;
        }
        CredentialsStandIn.save(credential, new CredentialsStandIn.SaveCallback() {
            @Override
            public void onSaved(CredentialsStandIn.Credential saved) {
                LOGI(TAG, "Credential saved for " + saved.accountType);
            }
        });
    }
}
