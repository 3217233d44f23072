/*
 * Works out the running app's ad setup by reading its own package name from the PackageManager and
 * matching it against fixed lists of package names. Every query method does the same two steps: it
 * fetches PackageInfo into the shared field pInfo, then walks an if/else chain of exact
 * String.equals checks. ID getters fall back to a default ID when nothing matches, and boolean
 * getters return false. getInstance lazily builds one shared object bound to the first Context it
 * receives. The two setters only log and store flags.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApplovinIntAndNative {
    /**
     * Every query method overwrites this with a fresh lookup, so it only ever holds the result of
     * the most recent call. Methods read it right after assigning it rather than relying on an
     * earlier value.
     */
    PackageInfo pInfo;
    /**
     * Holder for the lazily created shared object. It is set only inside getInstance.
     */
    private static ApplovinIntAndNative instance;
    /**
     * Used only for getPackageManager() and getPackageName(), so the lookups always describe the
     * app this object was created with.
     */
    private final Context context;
    private boolean isApplovinInt;
    private boolean isApplovinMREC;

    public ApplovinIntAndNative(Context context) {
        this.context = context;
    }

    /**
     * The first call decides which Context is kept, and later arguments are ignored. For example,
     * getInstance(a) followed by getInstance(b) returns the object bound to a. The public
     * constructor still lets callers build separate instances outside this holder.
     */
    public static ApplovinIntAndNative getInstance(Context context) {
        if(instance == null) {
            instance = new ApplovinIntAndNative(context);
        }
        return instance;
    }

    /**
     * Returns true for exactly three listed packages and false for every other app. A failed
     * lookup is rethrown unchecked instead of being treated as "not listed".
     */
    public boolean getTabHeaderChangeApps() {
        try {
            // Flag 0 asks for no optional PackageInfo sections. Only packageName is read
            // afterwards.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Asking for the app's own package should find it. Wrapping the checked exception lets
            // the method keep a plain boolean signature.
            throw new RuntimeException("Could not get package name: " + e);
        }
        // Matching is exact and case-sensitive. A package that differs by one character, or that
        // merely shares a prefix, falls through to false.
        if(pInfo.packageName.equals("com.sportfusion.loyal.usrugby")||
                pInfo.packageName.equals("com.sportfusion.asports.redsox")||
                pInfo.packageName.equals("com.sportfusion.asports.mlbtrades")
        ) {
            return true;
        }

        return false;
    }

    /**
     * Chooses the interstitial ad unit ID for the current app. Six packages get their own ID and
     * all others get the final default. Branch order does not change the result because each test
     * is a full equals. For example, a package ending in ".israelNews.tech" matches only its own
     * branch, never the shorter ".israelNews" one.
     */
    public String appsApplovinIntAdUnitId() {
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        if(pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar")){
            return "e55efa2d7968050e"; // BARCA_AR
        }else if(pInfo.packageName.equals("com.dravovex.riversip.android.general.finance")){
            return "b3aca1c2a1c9117a";
        }else if(pInfo.packageName.equals("com.sportfusion.arabsport.realmadrid_ar")){
            return "ce3b29312e622432"; // REAL_MADRID
        }else if(pInfo.packageName.equals("com.dravovex.riversip.israelNews.tech")){
            return "72cd7ec78b750cdd";
        }else if(pInfo.packageName.equals("com.dravovex.riversip.israelNews")){
            return "f6f1b368f7855228";
        }else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.sports")){
            return "28603256f2f316d1"; // TAPUZ_SPORT
        }else {
            // Default ID returned for any package not listed above, so callers always receive a
            // non-null string.
            return "2fbf4928d5cd8bd8";
        }
    }

    /**
     * Chooses the native ad unit ID. Twelve packages are listed, and anything else falls to the
     * final branch.
     */
    public String getHebApplovinNativeAdUnitID() {
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        if (pInfo.packageName.equals("com.dravovex.riversip.israelNews")) {
            return "8d60c1f16829cef4";
        } else if (pInfo.packageName.equals("com.dravovex.riversip.android.general.finance")) {
            return "84fd7b02012034d6";
        } else if (pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.sports")) {
            return "388465199396b041";
        } else if (pInfo.packageName.equals("com.dravovex.riversip.israelNews.tech")) {
            return "6ecdf8ed24b51ec4";
        } else if (pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.elections")) {
            return "83ffcff0db0c9ebb";
        } else if (pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.entertainment")) {
            return "3632f8918738f378";
        } else if (pInfo.packageName.equals("com.sportfusion.arabsport.football_ar")) {
            return "7066bffcb7895e25";
        } else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz_news.religious")){
            return "9dbb52a6d028b704";
        } else if(pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar")){
            return "cbe30a15312e21be";
        } else if(pInfo.packageName.equals("com.dravovex.riversip.android.arabsport.mena")){
            return "3ee4ebd0cd953c13";
        } else if(pInfo.packageName.equals("com.sportfusion.arabsport.realmadrid_ar")){
            return "9e5d9853c854f2c8";
        } else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.women")){
            return "3d4a3212fcdabe26";
        } else{
            // The fallback returns the same string as the ".israelNews.tech" branch. An unlisted
            // app therefore shares that app's native unit ID.
            return "6ecdf8ed24b51ec4";
        }
    }

    /**
     * Returns true for the same six packages that have dedicated IDs in appsApplovinIntAdUnitId.
     * For any other app it returns false, even though appsApplovinIntAdUnitId would still hand
     * back its default ID.
     */
    public boolean isApplovinIntAdsEnabled() {
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        if(pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar") ||
                pInfo.packageName.equals("com.dravovex.riversip.android.general.finance") ||
                pInfo.packageName.equals("com.sportfusion.arabsport.realmadrid_ar") ||
                pInfo.packageName.equals("com.dravovex.riversip.israelNews.tech") ||
                pInfo.packageName.equals("com.dravovex.riversip.israelNews") ||
                pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.sports")
        ){
            return true;
        }
        return false;
    }

    /**
     * Lists eleven packages. applovinAppOpenAdUnitId also has a dedicated branch for
     * ".tapuz.women", but that package is absent here, so this method reports false for it.
     */
    public boolean isApplovinAppOpenAdsEnabled() {
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.entertainment") ||
                pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.elections") ||
                pInfo.packageName.equals("com.sportfusion.arabsport.realmadrid_ar") ||
                pInfo.packageName.equals("com.dravovex.riversip.israelNews.tech") ||
                pInfo.packageName.equals("com.dravovex.riversip.israelNews") ||
                pInfo.packageName.equals("com.dravovex.riversip.android.general.finance") ||
                pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar") ||
                pInfo.packageName.equals("com.dravovex.riversip.android.tapuz_news.religious") ||
                pInfo.packageName.equals("com.dravovex.riversip.android.arabsport.mena") ||
                pInfo.packageName.equals("com.sportfusion.arabsport.football_ar") ||
                pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.sports")
        ){
            return true;
        }
        return false;
    }

    /**
     * Chooses the app-open ad unit ID. It has twelve dedicated branches and a final fallback.
     */
    public String applovinAppOpenAdUnitId() {
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.entertainment")){
            return "105cdab228bbd2e9"; // ent
        }
        else if(pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar")){
            return "3783e48e5c371431"; // barca_ar
        }
        else if(pInfo.packageName.equals("com.sportfusion.arabsport.realmadrid_ar")){
            return "c8e9342b9e7087fb"; // REAL_MADRID
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.android.general.finance")){
            return "35665669e053b37c"; // finance
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.israelNews.tech")){
            return "41d48fef843c0fde"; // tech
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.israelNews")){
            return "69344d31595e74ef"; // israel
        }
        else if(pInfo.packageName.equals("com.sportfusion.arabsport.football_ar")){
            return "59c3bdda6052b89d"; // football
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.elections")){
            return "1ae355be130e1704"; // elections
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz_news.religious")){
            return "bfad4cbd55c73cc3"; // religious
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.android.arabsport.mena")){
            return "889ab72d173446d9"; // mena
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.sports")){
            return "1e5ff17aff8e0667";  // sports
        }else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.women")){
            return "dae886d9e9c5adc4"; // women
        }
        else{
            // The fallback is the same ID as the ".tapuz.sports" branch, so unlisted apps share
            // that app's app-open unit.
            return  "1e5ff17aff8e0667";  // sports
        }
    }

    /**
     * Chooses the MREC ad unit ID. It uses the same package set and branch order as
     * applovinAppOpenAdUnitId, but with different IDs.
     */
    public String applovinMRECAdUnitID() {
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.entertainment")){
            return "803fca3bec186fd9"; // ent
        }
        else if(pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar")){
            return "0f2157153021826b"; // barca_ar
        }
        else if(pInfo.packageName.equals("com.sportfusion.arabsport.realmadrid_ar")){
            return "73a0f08517a4b48a"; // REAL_MADRID
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.android.general.finance")){
            return "13b24cfb36dd21bd"; // finance
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.israelNews.tech")){
            return "ecfc58c147d21c3e"; // tech
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.israelNews")){
            return "7a22dc07c74d4c3d"; // israel
        }
        else if(pInfo.packageName.equals("com.sportfusion.arabsport.football_ar")){
            return "8680f87e15ccb8c7"; // football
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.elections")){
            return "8fcec5ce34a73746"; // elections
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz_news.religious")){
            return "e18c691619c9bc67"; // religious
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.android.arabsport.mena")){
            return "592461f2a77d1b3c"; // mena
        }
        else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.sports")){
            return "75214475ea552d30";  // sports
        }else if(pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.women")){
            return "83afdf9fed0fcd53"; // women
        }
        else{
            // As in the app-open getter, the fallback repeats the ".tapuz.sports" ID.
            return  "75214475ea552d30";  // sports
        }
    }

    /**
     * Returns true for only one package. Every other app, including other ".arabsport" packages,
     * gets false.
     */
    public boolean hideCommunityTab() {
        try{
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        if(pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for four packages. All four also have dedicated entries in
     * getHebApplovinNativeAdUnitID.
     */
    public boolean getApplovinNativeApps() {
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        if(pInfo.packageName.equals("com.dravovex.riversip.israelNews") ||
                pInfo.packageName.equals("com.dravovex.riversip.android.general.finance") ||
                pInfo.packageName.equals("com.dravovex.riversip.android.tapuz.sports") ||
         pInfo.packageName.equals("com.dravovex.riversip.israelNews.tech")
        ) {
            return true;
        }
        return false;
    }

    /**
     * Logs the new value through LogUtils before storing it. Flipping the flag therefore always
     * leaves a debug trace.
     */
    public void setIsApplovinMREC(boolean value) {
        LogUtils.LOGD("VALUE","Setting isApplovinMREC =" + value);
        isApplovinMREC = value;
    }

    public void setIsApplovinInt(boolean value) {
        LogUtils.LOGD("VALUE","Setting isApplovinInt =" + value);
        isApplovinInt = value;
    }
}
