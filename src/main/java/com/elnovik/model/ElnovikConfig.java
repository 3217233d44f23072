/*
 * The app config, read with Gson from the JSON that SplashActivity fetches with AppConfigTask and
 * ElnoVikApplication keeps. The hosts and subsystem are the default content locale; "locales"
 * lists every content language offered. The ad unit ids and switches are read through
 * ElnoVikApplication's getters, and appURL is the landing page CommonUtilities shares.
 */
package com.elnovik.model;

import com.elnovik.locale.SourceLocale;

import java.util.List;

public class ElnovikConfig {
    public String staticContentHost;
    public String contentHost;
    public String subsystem;
    public List<SourceLocale> locales;

    public String appURL;

    public String appLovinAdUnitID;
    public String dfpNativeUnitID;
    public String dfpInterstitialUnitID;
    public String dfpCommentsUnitID;
    public boolean interstitialEnabled;
    public boolean soapboxDisabled;

    public String getAppURL() {
        return appURL;
    }
}
