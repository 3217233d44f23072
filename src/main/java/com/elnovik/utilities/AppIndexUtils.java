/*
 * The web address of an item, for opening it outside the app's own views: the item's HTML page
 * on the current locale's static content host (LocaleManager.getItemHTMLUrl).
 */
package com.elnovik.utilities;

import android.net.Uri;

import com.elnovik.locale.LocaleManager;

public class AppIndexUtils {

    private AppIndexUtils() {
    }

    public static Uri getUri(long itemId) {
        return Uri.parse(LocaleManager.getInstance().getItemHTMLUrl(itemId));
    }
}
