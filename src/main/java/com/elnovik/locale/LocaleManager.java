/*
 * Builds and holds the app's current content locale, which picks the host URLs and subsystem every
 * feed, cluster, item and notification URL is built from. A single lazily created instance
 * restores the saved language, or the one matching the app config, at construction. setLocale
 * switches it, records it in preferences and, on a real change, tells other managers and listeners
 * to refresh. The URL builders format a path from the current locale and timeFrame.
 * addRequiredParameters then appends query flags, and getTimePerspective maps timeFrame to the
 * hour window placed in the path.
 */
package com.elnovik.locale;

import android.content.Context;
import android.content.Intent;

import com.elnovik.connection.ServerKeyRecoveryInterceptor;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.DeleteRegistrationTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UrlEncoder;

import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

public class LocaleManager {
    public static final String TAG = "LocaleManager";

    private static LocaleManager mInstance;

    /**
     * Lazily creates the one shared instance on first call. The constructor reads preferences and
     * the application config, so these must be ready before the first call.
     */
    public static LocaleManager getInstance() {
        if (mInstance == null) {
            mInstance = new LocaleManager();
        }

        return mInstance;
    }

    private SourceLocale mCurrentLocale;

    /**
     * Matches the saved language against the available locales. If none matches, it builds a
     * locale from the config hosts under the saved or default language, so mCurrentLocale is never
     * left null.
     */
    private LocaleManager() {
        List<SourceLocale> locales = getAvailableLocales();

        String lang = SharedPreference.readString("current_locale", findDefaultLang());

        for (SourceLocale loc : locales) {
            if (lang.equals(loc.getLang())) {
                LogUtils.LOGI(TAG, "Found locale " + lang);
                mCurrentLocale = loc;

                break;
            }
        }

        if (mCurrentLocale == null) {
            LogUtils.LOGI(TAG, "No locale found using a default one");
            mCurrentLocale = new SourceLocale(lang, ElnoVikApplication.getinstance().config.staticContentHost,
                    ElnoVikApplication.getinstance().config.contentHost,
                    ElnoVikApplication.getinstance().config.subsystem);
        }
    }

    /**
     * Does nothing if lang is not among the available locales. oldLocale is captured before
     * reassignment so its backend can still be unregistered. isNewLocale compares against the
     * still-unwritten preference, so the preference write must stay after that check, or a change
     * would never be detected.
     */
    public void setLocale(String lang, Context context) {
        List<SourceLocale> locales = ElnoVikApplication.getinstance().getSourceLocales();

        final SourceLocale oldLocale = mCurrentLocale;

        for (SourceLocale loc : locales) {
            if (loc.getLang().equals(lang)) {
                mCurrentLocale = loc;

                if (isNewLocale(loc)) {
                    // Unregister from the previous locale's backend
                    new DeleteRegistrationTaskV7(context.getApplicationContext()).execute(oldLocale.getContentHost(), oldLocale.getSubsystem());
                    broadcastEvent(context);

                    // The managers re-read their URLs here, after mCurrentLocale has been
                    // switched.
                    CommentsManager.updateURLs();
                    SoapboxManager.updateURLs();
                    UserProfileManager.updateURLs();

                    TagsManager.updateURLs();
                    MassiveInviteManager.updateURLs();
                    ServerKeyRecoveryInterceptor.onLocaleChanged();
                    AnalyticsManager.log("User changed language", new EventParameter[]{EventParameter.from("Locale", lang)});
                    AnalyticsManager.setUserProperty("Feed locale", lang);
                }

                SharedPreference.writeString("current_locale", loc.getLang());
                break;
            }
        }
    }

    private void broadcastEvent(Context context) {
        Intent i = new Intent("event_language_changed");
        final Context appcontext = context.getApplicationContext();
        appcontext.sendBroadcast(i.setPackage(context.getPackageName()));
    }

    /**
     * Compares with the persisted language, not with mCurrentLocale, which setLocale has already
     * replaced by the time this runs.
     */
    private boolean isNewLocale(SourceLocale locale) {
        String savedLang = SharedPreference.readString("current_locale", findDefaultLang());

        return !savedLang.equals(locale.getLang());
    }

    /**
     * timeFrame 102 adds sortBy=newest and 103 adds sortBy=discussed; any other value, such as the
     * -1 passed for single items, adds no sort. With timeFrame 103 and isDirectUrlNeeded true, the
     * result ends in ?sortBy=discussed&proprietaryContent=1.
     */
    private String addRequiredParameters(String url, int timeFrame, boolean isDirectUrlNeeded) {
        HttpUrl parsedUrl = HttpUrl.parse(url);
        HttpUrl.Builder urlBuilder = parsedUrl.newBuilder();

        if (timeFrame == Constants.PERSPECTIVE_NEWEST) {

            urlBuilder.addQueryParameter("sortBy", "newest");

        } else if (timeFrame == Constants.PERSPECTIVE_DISCUSSED) {

            urlBuilder.addQueryParameter("sortBy", "discussed");

        }

        if (isDirectUrlNeeded) {

            urlBuilder.addQueryParameter("proprietaryContent", "1");

        }

        return urlBuilder.build().toString();
    }

    public String getAllNewsURL(int startFrom, int pageSize, int timeFrame) {
        String url = getCurrentLocale().getStaticContentHost();
        int timePerspective = getTimePerspective(timeFrame);
        // Positional arguments put timePerspective first in the path. Start 0, page 20 and
        // timeFrame 101 give get_mixed_summary_global/24/<encoded All Topics>/0/20.json before the
        // query is added.
        url += String.format("api6/%1$s/get_mixed_summary_global/%5$d/%2$s/%3$d/%4$d.json", getCurrentLocale().getSubsystem(), UrlEncoder.encode("All Topics"), startFrom, pageSize, timePerspective);
        url = addRequiredParameters(url, timeFrame, true);

        return url;
    }

    public String getMyTopicsURL(int startFrom, int pageSize, int timeFrame, List<Topic> topicList) {
        int timePerspective = getTimePerspective(timeFrame);
        String sTopicId = CommonUtilities.getMyTopicUrl(topicList);
        // Path order is timePerspective/startFrom/pageSize/topic ids. pageSize is an int printed
        // through %s, which gives the same digits.
        String url = getCurrentLocale().getStaticContentHost() + String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json"
                , getCurrentLocale().getSubsystem(), startFrom, pageSize, sTopicId, timePerspective);

        url = addRequiredParameters(url, timeFrame, true);

        return url;
    }

    public String getNotificationsURL(int startFrom, int pageSize) {
        // Unlike the feed URLs, this one gets no query parameters.
        String url = getCurrentLocale().getStaticContentHost() + String.format("api3/%1$s/get_notifications_summary/%2$d/%3$s.json", mCurrentLocale.getSubsystem(), startFrom, pageSize);
        return url;
    }

    public String getTopicURL(int startFrom, int pageSize, String topicName, int timeFrame) {
        int timePerspective = getTimePerspective(timeFrame);
        String sTopicName = UrlEncoder.encode(topicName);
        // Uses the same endpoint as getMyTopicsURL, with one encoded topic name in place of the id
        // list.
        String url = getCurrentLocale().getStaticContentHost() + String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json", mCurrentLocale.getSubsystem(), startFrom, pageSize, sTopicName, timePerspective);

        url = addRequiredParameters(url, timeFrame, true);

        return url;
    }

    public String getSingleClusterURL(long clusterId) {
        String url = String.format("%1$sapi6/%2$s/get_cluster_global/%3$d.json", getCurrentLocale().getStaticContentHost(), getCurrentLocale().getSubsystem(), clusterId);
        // -1 matches no sort code, so only proprietaryContent=1 is appended.
        url = addRequiredParameters(url, Constants.PERSPECTIVE_DISABLED, true);
        return url;
    }

    public SourceLocale getCurrentLocale() {
        return mCurrentLocale;
    }

    public List<SourceLocale> getAvailableLocales() {
        return ElnoVikApplication.getinstance().getSourceLocales();
    }

    /**
     * Returns false for an English device even when English is available, so it is true only for a
     * non-English device language that matches an available locale.
     */
    public boolean isDeviceForeignLocaleSupported() {
        Locale deviceLocale = Locale.getDefault();
        if (deviceLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            return false;
        }

        for (SourceLocale loc : getAvailableLocales()) {
            if(deviceLocale.getLanguage().equals(loc.getLang()))
                return  true;
        }
        return false;
    }

    /**
     * Returns the language of the first locale whose content host, static host and subsystem all
     * equal the config's. It returns an empty string when none matches.
     */
    public String findDefaultLang() {
        ElnovikConfig defaultConfig = ElnoVikApplication.getinstance().config;
        String lang = "";

        for (SourceLocale loc : getAvailableLocales()) {
            if (loc.getContentHost().equals(defaultConfig.contentHost) && loc.getStaticContentHost().equals(defaultConfig.staticContentHost) && loc.getSubsystem().equals(defaultConfig.subsystem)) {
                lang = loc.getLang();
                break;
            }
        }

        LogUtils.LOGI(TAG, "found default locale " + lang);

        return lang;
    }

    public boolean isMultiLanguage() {
        List<SourceLocale> locales = getAvailableLocales();
        return locales != null && locales.size() > 1;
    }

    /**
     * Falls back to the device default locale if reading the preview language or constructing the
     * Locale throws.
     */
    public Locale getAppLocale() {
        Locale wrappedContextLocale;
        try{
            String lang = ElnoVikApplication.getinstance().getPreviewLocale();
            wrappedContextLocale = new Locale(lang);
        }catch(Exception e){
            LogUtils.LOGI(TAG, "Cant return app locale, returning default one");
            wrappedContextLocale = Locale.getDefault();
        }
        return wrappedContextLocale;
    }

    /**
     * True only when more than one locale is available and the current language is not "en".
     */
    public boolean isForeignLanguage(){
        if(isMultiLanguage() && !mCurrentLocale.getLang().equals(Locale.ENGLISH.getLanguage())){
            return true;
        }
        return false;
    }

    public String getItemUrl(long pubId, boolean responsify) {
        String url = String.format("%1$sapi3/%2$s/get_item/%3$d.json", mCurrentLocale.getStaticContentHost(), mCurrentLocale.getSubsystem(), pubId);
        // responsify alone decides whether proprietaryContent=1 is added; no sort parameter is
        // ever added.
        url = addRequiredParameters(url, Constants.PERSPECTIVE_DISABLED, responsify);
        return url;
    }

    public String getItemHTMLUrl(long pubId) {
        String url = String.format("%1$sapi3/android/get_item/%2$d.html", mCurrentLocale.getStaticContentHost(), pubId);
        return url;
    }

    public String getRecommendationsURL() {
        return String.format("%1$sconfig/%2$s/recommendations.json", mCurrentLocale.getContentHost(), mCurrentLocale.getSubsystem());
    }

    /**
     * 101 maps to 24, 102 to 0, and every other value, including 103, to 168.
     */
    public int getTimePerspective(int timeFrame) {
        if (timeFrame == Constants.PERSPECTIVE_MAJOR) {
            return Constants.PERSPECTIVE_DAY;
        } else if (timeFrame == Constants.PERSPECTIVE_NEWEST) {
            return 0;
        } else {
            return Constants.PERSPECTIVE_WEEK;
        }
    }
}
