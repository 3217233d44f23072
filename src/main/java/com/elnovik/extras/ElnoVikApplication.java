/*
 * The application. onCreate makes SharedPreference ready, loads the app config last saved in
 * preferences (under "app_config"), starts following which screens are open (SessionManager),
 * creates the notification channel for pushes and, while ads may be shown, the app-open ad shown
 * when the app comes back to the foreground (AppOpen). SplashActivity fetches the remote config
 * with AppConfigTask and hands its JSON to setAppConfig, which keeps and saves it when it parses.
 * Until a config is had, config is empty: no hosts, no locales, no ad units.
 *
 * The content locales, the default hosts and subsystem, the ad unit ids and the interstitial and
 * community switches all come from the config.
 */
package com.elnovik.extras;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.elnovik.FCMMessagingService;
import com.elnovik.grow.SessionManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.nfa.interstitial.AppOpen;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ElnoVikApplication extends Application {
    private static final String TAG = "ElnoVikApplication";
    private static final String PREF_APP_CONFIG = "app_config";

    private static ElnoVikApplication instance;

    public ElnovikConfig config = new ElnovikConfig();

    public static ElnoVikApplication getinstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPreference.init(this);

        ElnovikConfig saved = parseConfig(SharedPreference.readString(PREF_APP_CONFIG, ""));
        if (saved != null) {
            config = saved;
        }

        registerActivityLifecycleCallbacks(new SessionManager());
        FCMMessagingService.createNotificationChannel(this);
        if (AdsRemovalHelper.canShowAdsCached()) {
            new AppOpen(this);
        }
    }

    /**
     * Takes the app config JSON fetched by SplashActivity. A config that parses and names its
     * content hosts and subsystem replaces the current one and is saved for the next start;
     * anything else is ignored. Returns whether the config was taken.
     */
    public boolean setAppConfig(String json) {
        ElnovikConfig parsed = parseConfig(json);
        if (parsed == null) {
            LogUtils.LOGW(TAG, "Ignoring an app config that does not parse");
            return false;
        }
        config = parsed;
        SharedPreference.writeString(PREF_APP_CONFIG, json);
        return true;
    }

    private static ElnovikConfig parseConfig(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            ElnovikConfig parsed = new Gson().fromJson(json, ElnovikConfig.class);
            if (parsed == null || TextUtils.isEmpty(parsed.staticContentHost)
                    || TextUtils.isEmpty(parsed.contentHost) || TextUtils.isEmpty(parsed.subsystem)) {
                return null;
            }
            return parsed;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public ElnovikConfig getAppConfig() {
        return config;
    }

    private boolean hasAppConfig() {
        return !TextUtils.isEmpty(config.contentHost);
    }

    /**
     * The content locales the config offers; empty when it offers none.
     */
    public List<SourceLocale> getSourceLocales() {
        return config.locales == null ? new ArrayList<SourceLocale>() : config.locales;
    }

    /**
     * The language the content is shown in: the current content locale's, or the device's while
     * no config is had (LocaleManager needs one).
     */
    public String getPreviewLocale() {
        if (!hasAppConfig()) {
            return Locale.getDefault().getLanguage();
        }
        return LocaleManager.getInstance().getCurrentLocale().getLang();
    }

    /**
     * True while the content is shown in Hebrew, which lays the app's texts out right to left.
     */
    public static boolean isHebrewApp() {
        return instance != null && "he".equals(instance.getPreviewLocale());
    }

    public PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LOGE(TAG, "No package info for " + getPackageName());
            return null;
        }
    }

    public static String getappLovinAdUnitID() {
        return valueOf(currentConfig().appLovinAdUnitID);
    }

    public static String getDFPNativeUnitID() {
        return valueOf(currentConfig().dfpNativeUnitID);
    }

    public static String getDFPInterstitialUnitID() {
        return valueOf(currentConfig().dfpInterstitialUnitID);
    }

    public static String getDfpCommentsUnitID() {
        return valueOf(currentConfig().dfpCommentsUnitID);
    }

    public static boolean isInterstitialEnabled() {
        return currentConfig().interstitialEnabled;
    }

    public static boolean isSoapboxDisabled() {
        return currentConfig().soapboxDisabled;
    }

    private static ElnovikConfig currentConfig() {
        return instance == null ? new ElnovikConfig() : instance.config;
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }
}
