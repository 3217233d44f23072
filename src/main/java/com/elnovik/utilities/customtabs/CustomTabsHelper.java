package com.elnovik.utilities.customtabs;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Finds the browser package to open Custom Tabs with.
 */
public class CustomTabsHelper {

    private static String packageNameToUse;

    private CustomTabsHelper() {
    }

    /**
     * The default browser when it supports Custom Tabs, otherwise the first installed browser
     * that does. Returns null when none supports them. The answer is kept after the first lookup
     * that finds a package.
     */
    public static String getPackageNameToUse(Context context) {
        if (packageNameToUse != null) {
            return packageNameToUse;
        }
        packageNameToUse = CustomTabsClient.getPackageName(context, null);
        return packageNameToUse;
    }
}
